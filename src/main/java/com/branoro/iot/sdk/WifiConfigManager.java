/*
 * A lazily created singleton that holds a DeviceManager reference, plus a static setter that
 * stores Wi-Fi credentials in KeyManager. EncryptedDatagramSocket reads those credentials when it
 * agrees a key with a device that is not yet authenticated.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

public class WifiConfigManager {
    public DeviceManager deviceStore = DeviceManager.getInstance();

    private static volatile WifiConfigManager instance = null;

    private WifiConfigManager() {
    }

    public static WifiConfigManager getInstance() {
        if (instance == null) {
            synchronized (WifiConfigManager.class) {
                if (instance == null) {
                    instance = new WifiConfigManager();
                }
            }
        }
        return instance;
    }

    public static void setWifiCredentials(String ssid, String password) {
        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("Invalid ssid");
        }

        // Only the ssid is required; a null or empty password is stored as an empty string.
        if (TextUtils.isEmpty(password)) {
            password = "";
        }

        KeyManager keyManager = KeyManager.getInstance();
        // Each call replaces the previous credentials. They are used only for devices that have no
        // key yet, so sessions that already hold a key are unaffected.
        keyManager.wifiCredentials = new WifiCredentials(ssid, password);
    }
}
