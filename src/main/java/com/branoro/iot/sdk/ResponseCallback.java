/*
 * Subclasses must handle success; failure handling is optional and empty by default.
 */
package com.branoro.iot.sdk;

public abstract class ResponseCallback<T> {

    protected abstract void onSuccess(HttpResponse<T> response);

    protected void onFailure(HttpResponse<T> response) {

    }

}
