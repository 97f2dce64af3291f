package com.branoro.iot.sdk;

public abstract class ResultCallback<T> {
    public abstract void handle(TransportResult<T> transportResult);

    /**
     * Does nothing unless overridden. Only handle must be implemented.
     */
    public void onError(int errCode, String errMsg) {
    }
}
