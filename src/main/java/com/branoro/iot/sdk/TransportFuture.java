/*
 * Wraps an AsyncTask so a caller can block for its TransportResult; get waits on the task, turns
 * interruption or task failure into a result with code -100 and the exception's message, and marks
 * done either way.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;

public final class TransportFuture<Result> {

    AsyncTask<Void, Bundle, TransportResult<Result>> task;
    ResultCallback<Result> callback;
    volatile boolean done;

    TransportFuture() {
    }

    public final TransportResult<Result> get() {
        try {
            final TransportResult<Result> result = task.get();
            done = true;
            return result;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            final TransportResult<Result> result
                    = new TransportResult<Result>(-100, e.getMessage(), null);
            done = true;
            return result;
        }
    }
}
