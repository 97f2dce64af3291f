package com.branoro.iot.sdk;

import java.util.concurrent.Callable;

/**
 * Work run on an executor whose result is the TaskResult of doInBackground.
 */
abstract class BackgroundTask implements Callable<Object> {

    /**
     * Cancels the task; subclasses stop their loop here.
     */
    protected void cancel() {
    }

    public abstract TaskResult<Void> doInBackground();
}
