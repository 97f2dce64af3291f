/*
 * Connects the phone to one Wi-Fi access point on a background run and reports the result once
 * through callback. run asks WifiController to join the network, then waits for one of three
 * outcomes: stateListener sees the target SSID connected, wifiReceiver sees a supplicant
 * disconnect that carries an error, or timeout message 1 arrives through onHandlerMessage. Each
 * outcome cancels the others by removing the timeout message, unregistering the receiver and
 * removing the listener. The connecting flag gates both listeners, so events before the connection
 * attempt is set up are ignored.
 */
package com.branoro.iot.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

public final class WifiConnectTask extends Finder {
    private String ssid;
    private WifiController.Security security;
    public volatile MSmartCallback callback;

    private Context context;

    /**
     * True for the SSID-and-security constructor and false for the ScanResult constructor; it
     * decides which WifiController.connectNetwork overload run calls.
     */
    protected final boolean useSsid;
    /**
     * Set inside the synchronized block in run; both the receiver and stateListener ignore events
     * while it is false.
     */
    protected volatile boolean connecting;

    private Bundle connectParams;
    private ScanResult scanResult;

    /**
     * Delay of timeout message 1: 20 s when built from an SSID, 30 s when built from a ScanResult;
     * a value of 0 or less would schedule no timeout.
     */
    private final int timeoutMs;

    /**
     * When false and the phone is already on the target SSID, run completes at once without
     * reconnecting. Both constructors set it to true.
     */
    public boolean forceConnect;

    private int networkId;


    public WifiConnectTask(Context context, String ssid, WifiController.Security security, Bundle extras) {
        this.context = context.getApplicationContext();
        this.ssid = ssid;
        this.security = security;
        this.connectParams = extras;
        this.timeoutMs = 20 * 1000;
        this.useSsid = true;
        this.forceConnect = true;
        
    }

    public WifiConnectTask(Context context, ScanResult scanResult, Bundle extras) {
        this.context = context.getApplicationContext();
        this.timeoutMs = 30 * 1000;
        this.scanResult = scanResult;
        this.ssid = DeviceUtils.stripQuotes(this.scanResult.SSID);
        this.connectParams = extras;
        this.useSsid = false;
        this.forceConnect = true;
    }

    /**
     * Reads the volatile callback once, so the same object gets the call even if the field changes
     * meanwhile. Off the main thread the call is posted through handler, otherwise it is made
     * directly.
     */
    protected final void notifyComplete() {
        final MSmartCallback cb = callback;
        if (cb != null) {
            if (isMainThread()) {
                cb.onComplete();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onComplete();
                    }
                });
            }
        }
    }

    protected final void notifyError(final MSmartErrorMessage error) {
        final MSmartCallback cb = callback;
        if (cb != null) {
            if (isMainThread()) {
                cb.onError(error);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError(error);
                    }
                });
            }
        }
    }

    @Override
    public void run() {
        if (AppContextHolder.getInstance().getWifiController().isWifiEnabled()) {

            // Quotes are stripped here and from every SSID compared later, so a quoted and an
            // unquoted form of the same name match.
            ssid = DeviceUtils.stripQuotes(useSsid ? ssid : scanResult.SSID);
            if (AppContextHolder.getInstance().getWifiController().isWifiConnected() && !forceConnect) {
                String connectedSsid = DeviceUtils.stripQuotes(AppContextHolder.getInstance().getWifiController().getConnectionInfo().getSSID());
                if (ssid.equals(connectedSsid)) {
                    notifyComplete();
                    return;
                }
            }

            // Registered before connectNetwork, but it acts only after connecting is set in the
            // synchronized block below.
            AppContextHolder.getInstance().wifiListeners.add(stateListener);

            if (useSsid) {
                networkId = AppContextHolder.getInstance().getWifiController().connectNetwork(ssid, security, connectParams);
            } else {
                networkId = AppContextHolder.getInstance().getWifiController().connectNetwork(scanResult, connectParams);
            }
            // A negative id means no network was added. -2 maps to error -4, -3 maps to error -2
            // with a "not supported" message, and any other negative value maps to error -2.
            if (networkId < 0) {
                AppContextHolder.getInstance().removeWifiListener(stateListener);
                if (-2 == networkId) {
                    MSmartErrorMessage msg = new MSmartErrorMessage();
                    msg.setErrorCode(-4);
                    msg.setErrorMessage("Network id is invalid!");
                    notifyError(msg);
                    return;
                } else if (-3 == networkId) {

                    MSmartErrorMessage msg = new MSmartErrorMessage();
                    msg.setErrorCode(-2);
                    msg.setErrorMessage("Network type is not support!");
                    notifyError(msg);
                    return;
                } else {
                    MSmartErrorMessage msg = new MSmartErrorMessage();
                    msg.setErrorCode(-2);
                    msg.setErrorMessage("Network id is invalid!");
                    notifyError(msg);
                    return;
                }
            }

            // stateListener takes the same lock before unregistering wifiReceiver, so it cannot
            // try to unregister the receiver before this block has registered it.
            synchronized (this) {
                connecting = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                context.registerReceiver(wifiReceiver, intentFilter);

                if (timeoutMs > 0) {
                    handler.sendEmptyMessageDelayed(1, timeoutMs);
                }
            }
        } else {
            MSmartErrorMessage msg = new MSmartErrorMessage();
            msg.setErrorCode(-3);
            msg.setErrorMessage("Wifi not enabled!");
            notifyError(msg);
        }
    }

    @Override
    protected final boolean onHandlerMessage(Message message) {
        switch (message.what) {
            case 1:
                context.unregisterReceiver(wifiReceiver);
                AppContextHolder.getInstance().removeWifiListener(stateListener);
                connecting = false;
                MSmartErrorMessage msg = new MSmartErrorMessage();
                msg.setErrorCode(-1);
                msg.setErrorMessage("Connect ap timeout!");
                notifyError(msg);
                return true;
            default:
                break;
        }
        return super.onHandlerMessage(message);
    }

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a DISCONNECTED supplicant state that carries an error extra ends the attempt.
            // An authentication error becomes -4, and any other error becomes -2.
            if (!connecting)
                return;
            String action = intent.getAction();
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (SupplicantState.DISCONNECTED == (supplicantState)) {
                    if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                        if (WifiManager.ERROR_AUTHENTICATING == intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0)) {
                            MSmartErrorMessage msg = new MSmartErrorMessage();
                            msg.setErrorCode(-4);
                            msg.setErrorMessage("Password wrong!");
                            handler.removeMessages(1);
                            WifiConnectTask.this.context.unregisterReceiver(wifiReceiver);

                            AppContextHolder.getInstance().removeWifiListener(stateListener);
                            notifyError(msg);
                        } else {
                            MSmartErrorMessage msg = new MSmartErrorMessage();
                            msg.setErrorCode(-2);
                            msg.setErrorMessage("Connect wifi access point failed!");
                            handler.removeMessages(1);
                            WifiConnectTask.this.context.unregisterReceiver(wifiReceiver);

                            AppContextHolder.getInstance().removeWifiListener(stateListener);
                            notifyError(msg);
                        }
                    }
                }
            }
        }
    };

    /**
     * Completes when the reported SSID, with quotes stripped, equals the target. Other networks
     * and null info are ignored, so the attempt keeps waiting until the timeout.
     */
    private WifiStateListener stateListener = new WifiStateListener() {
        @Override
        public void onWifiStateChanged(WifiInfo info) {
            if (info == null || !connecting)
                return;
            synchronized (WifiConnectTask.this) {
                String connectedSsid = DeviceUtils.stripQuotes(info.getSSID());
                if (ssid.equals(connectedSsid)) {
                    handler.removeMessages(1);
                    context.unregisterReceiver(wifiReceiver);

                    AppContextHolder.getInstance().removeWifiListener(stateListener);
                    notifyComplete();
                }
            }
        }
    };
}
