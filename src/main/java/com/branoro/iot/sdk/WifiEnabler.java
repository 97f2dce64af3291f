/*
 * Turns Wi-Fi on if needed and reports the outcome once to callback. run completes at once when
 * Wi-Fi is already on. Otherwise it asks for Wi-Fi to be enabled, queues a timeout message and
 * registers a receiver for Wi-Fi state broadcasts, or it sends the timeout message at once when
 * the request is refused. Whichever comes first, the enabled broadcast or the timeout, unregisters
 * the receiver and reports, with waiting as the guard.
 */
package com.branoro.iot.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * 打开WiFi开关
 */
public final class WifiEnabler extends Finder {

    /**
     * Read once into a local before use, so a concurrent change cannot switch it between the null
     * check and the call.
     */
    public volatile MSmartCallback callback;
    /**
     * True only between registering the receiver and the first of the timeout or the enabled
     * broadcast.
     */
    protected volatile boolean waiting;
    private Context context;
    /**
     * Timeout in milliseconds for sendEmptyMessageDelayed: 5 * 1000 = 5000.
     */
    private final int timeoutMillis;

    public WifiEnabler(Context context) {
        // The application context is kept, so the receiver is registered and unregistered on the
        // same long-lived context.
        this.context = context.getApplicationContext();
        this.timeoutMillis = 5 * 1000;
    }

    /**
     * Calls onComplete directly on the main thread; otherwise it posts the call through handler.
     */
    protected final void notifyComplete() {
        final MSmartCallback cb = this.callback;
        if (cb != null) {
            if (this.isMainThread()) {
                cb.onComplete();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        cb.onComplete();
                    }
                });
            }
        }
    }

    @Override
    protected final boolean onHandlerMessage(Message msg) {
        // Message 1 is the timeout queued in run, or sent at once when Wi-Fi cannot be turned on.
        if (msg.what == 1) {
            // While waiting the receiver is registered: it is unregistered and waiting cleared, so
            // that a late WIFI_STATE_ENABLED broadcast cannot also report completion.
            if (this.waiting) {
                context.unregisterReceiver(wifiStateReceiver);
            }
            this.waiting = false;
            final MSmartErrorMessage error = new MSmartErrorMessage();
            // Error code -1 covers both the timeout and a refused enable request.
            error.setErrorCode(-1);
            error.setErrorMessage("Enable wifi timeout!");
            final MSmartCallback cb = this.callback;
            if (cb != null) {
                if (this.isMainThread()) {
                    cb.onError(error);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            cb.onError(error);
                        }
                    });
                }
            }
            return true;
        } else {
            // Other messages go to the base class.
            return super.onHandlerMessage(msg);
        }
    }

    @Override
    public final void run() {
        if (AppContextHolder.getInstance().getWifiController().isWifiEnabled()) {
            // Wi-Fi is already on, so nothing is registered and completion is reported at once.
            this.waiting = false;
            notifyComplete();
        } else if (AppContextHolder.getInstance().getWifiController().enableWifi()) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            if (timeoutMillis > 0) {
                handler.sendEmptyMessageDelayed(1, timeoutMillis);
            }
            // waiting is set before registering so that a broadcast arriving right away passes the
            // check in onReceive.
            this.waiting = true;
            context.registerReceiver(wifiStateReceiver, filter);
        } else {
            // The system refused to turn Wi-Fi on: reported as the timeout is, at once.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * 接收WiFi开启广播，处理逻辑
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (WifiEnabler.this.waiting) {
                final String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
                        // The timeout is removed so that it cannot also report an error after this
                        // completion.
                        WifiEnabler.this.handler.removeMessages(1);
                        WifiEnabler.this.waiting = false;
                        WifiEnabler.this.context.unregisterReceiver(this);
                        WifiEnabler.this.notifyComplete();
                    }
                }
            }
        }
    };
}
