package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

public final class ErrorConverter {
    /**
     * Transport codes -100 to -104 map to 8192 to 8196, and any other code also maps to 8192. Only
     * 8196 carries the server's error code.
     */
    public static MSmartErrorMessage toErrorMessage(HttpResponse response) {
        int code = 8192;
        switch (response.code) {
            case -104:
                code = 8196;
                break;
            case -103:
                code = 8195;
                break;
            case -102:
                code = 8194;
                break;
            case -101:
                code = 8193;
                break;
            case -100:
                code = 8192;
                break;
        }
        if (8196 == code) {
            return new MSmartErrorMessage(code, response.serverErrorCode, response.message, null);
        }
        return new MSmartErrorMessage(code, response.message, null);
    }
}
