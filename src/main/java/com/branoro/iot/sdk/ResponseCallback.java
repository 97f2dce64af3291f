package com.branoro.iot.sdk;

/**
 * Subclasses must implement onSuccess. onFailure does nothing unless overridden.
 */
public abstract class ResponseCallback<T> {

    public abstract void onSuccess(HttpResponse<T> response);

    public void onFailure(HttpResponse<T> response) {

    }

}
