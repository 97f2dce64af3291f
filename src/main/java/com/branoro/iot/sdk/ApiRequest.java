/*
 * Base for turning a raw response string into a typed result; subclasses implement parseResult and
 * isSuccess and fill the protected code and message that the final getters return.
 */
package com.branoro.iot.sdk;

import org.json.JSONException;

public abstract class ApiRequest<Result> {

    protected final Class<Result> resultType;
    protected String message;
    protected int code;

    public ApiRequest(Class<Result> type) {
        this.resultType = type;
    }

    protected abstract Result parseResult(final String rawData) throws JSONException;

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    public abstract boolean isSuccess();
}
