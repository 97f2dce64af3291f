/*
 * Converts a failed HttpResponse into an MSmartErrorMessage, choosing the error code from the
 * response's transport code and always keeping its message.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

public final class ErrorConverter {
    /**
     * Transport codes -100 to -104 map to 8192 to 8196, and any other code also maps to 8192. Only
     * 8196 carries the server's error code.
     */
    public static MSmartErrorMessage toErrorMessage(HttpResponse response) {
        int code = MSmartErrorCode.CODE_HTTP_FAILED;
        switch (response.code) {
            case -104:
                code = MSmartErrorCode.CODE_HTTP_SERVER_CODE;
                break;
            case -103:
                code = MSmartErrorCode.CODE_HTTP_ERROR;
                break;
            case -102:
                code = MSmartErrorCode.CODE_HTTP_RESOLVER_FAILED;
                break;
            case -101:
                code = MSmartErrorCode.CODE_HTTP_TIMEOUT;
                break;
            case -100:
                code = MSmartErrorCode.CODE_HTTP_FAILED;
                break;
        }
        if (MSmartErrorCode.CODE_HTTP_SERVER_CODE == code) {
            // The four-argument constructor places serverErrorCode between the code and the
            // message; the other branch leaves it out.
            return new MSmartErrorMessage(code, response.serverErrorCode, response.message, null);
        }
        return new MSmartErrorMessage(code, response.message, null);
    }
}
