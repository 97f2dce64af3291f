/*
 * Parses a server reply of the form errorCode/msg/result into a typed result, and keeps the code
 * and message in fields inherited from ApiRequest. A missing errorCode, or a missing result or msg
 * for the branch taken, raises JSONException instead of returning.
 */
package com.branoro.iot.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json接口 请求类
 * <pre>
 * Json请求通用格式:{"errorCode": 0,"msg":"success","result":<Json Object>}
 * </pre>
 */

public final class JsonApiRequest<Result> extends ApiRequest<Result> {

    public JsonApiRequest(Class<Result> resultClass) {
        super(resultClass);
    }

    @Override
    protected Result parseResult(String json) throws JSONException {

        // Throws JSONException if the text is not a JSON object.
        JSONObject jsonObject = new JSONObject(json);

        if (jsonObject.has("errorCode")) {

            // getInt throws if errorCode is present but not numeric.
            code = jsonObject.getInt("errorCode");

            if (code == 0) {

                // With no result type, or Void, success carries no data, so "result" is not
                // required.
                if (resultType == null || resultType.equals(Void.class)) {
                    return null;
                }

                if (jsonObject.has("result")) {
                    // getJSONObject throws if "result" is not an object, for example an array or
                    // null.
                    return JsonParse.fromJson(jsonObject.getJSONObject("result"), resultType, null);
                } else {
                    throw new JSONException("Server response illegal,result not found");
                }

            } else {
                // Error path: the message is stored and null is returned. For example
                // {"errorCode":1,"msg":"x"} leaves code 1 and message "x", and isSuccess then
                // reports false.
                if (jsonObject.has("msg")) {
                    message = jsonObject.getString("msg");
                } else {
                    throw new JSONException("Server response illegal,msg not found");
                }
            }
        } else {
            throw new JSONException("Server response illegal,errorCode not found");
        }

        return null;
    }

    @Override
    public boolean isSuccess() {
        // Reflects the code stored by the last parseResult call.
        return code == 0;
    }
}
