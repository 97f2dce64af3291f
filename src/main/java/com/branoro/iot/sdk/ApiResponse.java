/*
 * Handle for an asynchronous HTTP call. getResult blocks on the AsyncTask until it completes and
 * then sets finished. Interruption or task failure becomes a response with code -100 and the
 * exception's message.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;

public final class ApiResponse<T> {

    volatile boolean finished;
    ResponseCallback<T> listener;
    AsyncTask<Void, Bundle, HttpResponse<T>> task;

    ApiResponse() {}

    public final HttpResponse<T> getResult() {
        HttpResponse<T> resp;

        try {
            resp = task.get();
            finished = true;
            return resp;

        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            resp = new HttpResponse<>(-100, e.getMessage(), null);
            finished = true;
            return resp;
        }
    }
}
