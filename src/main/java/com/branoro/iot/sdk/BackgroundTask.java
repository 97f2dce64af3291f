package com.branoro.iot.sdk;

import java.util.concurrent.Callable;

/**
 * Work run on an executor whose result is the TaskResult of doInBackground.
 */
abstract class BackgroundTask implements Callable<Object> {

    protected volatile boolean cancelRequested;

    /**
     * Marks the task cancelled; subclasses stop their loop on it.
     */
    protected void cancel() {
        cancelRequested = true;
    }

    public abstract TaskResult<Void> doInBackground();
}
