/*
 * Wraps one WifiManager for the configuration flows. State queries pass straight through, while
 * connectNetwork builds a WifiConfiguration for an open, WEP or WPA-PSK network, adds it and
 * enables it. The ScanResult overload first reduces the result to its unquoted SSID and a Security
 * read from its capabilities text.
 */
package com.branoro.iot.sdk;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

/**
 * Turns Wi-Fi on and joins networks through the WifiManager. connectNetwork returns the network
 * id, or -2 when the network could not be added or enabled, -3 for an unsupported security.
 * The password is read from the extras under "password".
 */
@SuppressWarnings("deprecation")
public final class WifiController {

    public enum Security {
        NONE, WEP, WPA, EAP
    }

    private final WifiManager wifiManager;

    public WifiController(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean enableWifi() {
        return wifiManager.setWifiEnabled(true);
    }

    public boolean isWifiConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means no network is joined, so a missing info and an id of -1 both
        // count as not connected.
        return info != null && info.getNetworkId() != -1;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public int connectNetwork(ScanResult scanResult, Bundle extras) {
        return connectNetwork(DeviceUtils.stripQuotes(scanResult.SSID), securityOf(scanResult.capabilities), extras);
    }

    /** The security a scan result's capabilities text names. */
    static Security securityOf(String capabilities) {
        String caps = capabilities == null ? "" : capabilities;
        // EAP is tested before PSK, and PSK before WEP. So [WPA2-EAP-CCMP] gives EAP,
        // [WPA2-PSK-CCMP][ESS] gives WPA, and [ESS] or null gives NONE.
        return caps.contains("EAP") ? Security.EAP
                : caps.contains("PSK") ? Security.WPA
                : caps.contains("WEP") ? Security.WEP : Security.NONE;
    }

    public int connectNetwork(String ssid, Security security, Bundle extras) {
        String password = extras == null ? null : extras.getString("password");
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a quoted SSID, so Home is stored with surrounding double
        // quotes.
        config.SSID = "\"" + ssid + "\"";
        switch (security) {
            case NONE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                break;
            case WPA:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = "\"" + password + "\"";
                break;
            // EAP is not configured here, so it returns -3 before anything is added.
            default:
                return -3;
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork gives a negative id on failure. enableNetwork with true also disables the
        // other saved networks, so the device moves to this one.
        if (networkId < 0 || !wifiManager.enableNetwork(networkId, true)) {
            return -2;
        }
        return networkId;
    }
}
