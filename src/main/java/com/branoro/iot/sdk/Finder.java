package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base for finders run on an executor. handler is bound to the main looper, so onHandlerMessage and
 * posted callbacks run on the main thread.
 */
public abstract class Finder implements Runnable {

    protected final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return onHandlerMessage(msg);
        }
    });

    /**
     * By default every message is consumed.
     */
    protected boolean onHandlerMessage(Message msg) {
        return true;
    }

    public boolean stop() {
        return false;
    }

    /**
     * 判断是否在主线程
     */
    public static boolean isMainThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        }
        return false;
    }
}
