/*
 * Both fields are public and mutable, and the constructor stores its arguments as given, so either
 * may be null.
 */
package com.branoro.iot.sdk;

/**
 * Holds the router's SSID and password as strings. The constructor takes the SSID first, then the password.
 */
public final class WifiCredentials {
    public String password;
    public String ssid;

    public WifiCredentials(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }
}
