/*
 * Holds an update URL and a wifiUpdateInfo string.
 */
package com.branoro.iot.sdk;

public class UpdateInfo {
    public String url;
    public String wifiUpdateInfo;
}
