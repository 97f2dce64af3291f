/*
 * One-method callback interface; implementations receive the WifiInfo of each new connection
 * state.
 */
package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

/**
 * Told each time the Wi-Fi connection changes.
 */
public interface WifiStateListener {

    void onWifiStateChanged(WifiInfo info);
}
