package com.branoro.iot.sdk;

/**
 * Holds a key and IV as strings. The constructor takes the key first, then the IV.
 */
public final class KeyPair {
    public String iv;
    public String key;

    public KeyPair(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }
}
