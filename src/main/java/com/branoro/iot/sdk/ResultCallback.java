/*
 * Subclasses must implement handle; onError does nothing unless overridden.
 */
package com.branoro.iot.sdk;

public abstract class ResultCallback<T> {
    protected abstract void handle(TransportResult<T> transportResult);

    protected void onError(int errCode, String errMsg) {
    }
}
