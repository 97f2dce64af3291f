/*
 * Keeps one shared dispatcher that delivers SDK events to listeners on the Android main thread and
 * lets interceptors veto an event. Callers add listeners straight to the public set.
 * interceptEvent returns the first interceptor error, and dispatchEvent posts delivery so
 * listeners run after the caller returns.
 */
package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Looper;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class EventDispatcher {

    private static final EventDispatcher instance = new EventDispatcher();

    /**
     * Copy-on-write sets let listeners or interceptors be added while a dispatch iterates, without
     * a ConcurrentModificationException.
     */
    public final Set<MSmartEventListener> listeners = new CopyOnWriteArraySet<MSmartEventListener>();

    private final Set<EventInterceptor> interceptors = new CopyOnWriteArraySet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventDispatcher getInstance() {
        return instance;
    }

    private EventDispatcher() {

    }

    public final void addInterceptor(EventInterceptor interceptor) {
        if (interceptor != null) {
            this.interceptors.add(interceptor);
        }
    }

    public final void dispatchEvent(final MSmartEvent event) {
        // Each listener is called in the posted Runnable, on the main looper, whatever thread
        // dispatchEvent was called from.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<MSmartEventListener> iterator = EventDispatcher.this.listeners.iterator();
                while (iterator.hasNext()) {
                    MSmartEventListener listener = iterator.next();
                    listener.onSDKEventNotify(event);
                }
            }
        });
    }

    /**
     * Returns null if no interceptor objects to the event, including when none are registered.
     */
    public final MSmartErrorMessage interceptEvent(MSmartEvent event) {
        for (EventInterceptor i : interceptors) {

            MSmartErrorMessage error = i.checkEvent(event);

            if (error != null) {
                return error;
            }
        }
        return null;
    }
}
