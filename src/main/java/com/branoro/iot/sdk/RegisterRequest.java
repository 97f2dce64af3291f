/*
 * Serializes registration data into one byte array: a 16-byte key, then a length-prefixed name,
 * SSID and MAC. The fields are given to the constructor and read only by toBytes.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class RegisterRequest extends BaseMessage {
    private static final String TAG = RegisterRequest.class.getSimpleName();
    private byte[] key;
    private String mac;
    private String name;
    private String ssid;

    public RegisterRequest(String name, String ssid, String mac, byte[] key) {
        this.name = name;
        this.ssid = ssid;
        this.mac = mac;
        this.key = key;
    }

    /**
     * Layout: 16 key bytes, name length, UTF-8 name, SSID length, UTF-8 SSID, MAC length (0 or 6),
     * MAC.
     * For example, name "ab", SSID "x" and a MAC give 16+1+2+1+1+1+6 = 28 bytes.
     */
    public final byte[] toBytes() {
        int nameLen = 0;
        byte[] nameBytes = null;
        if (!TextUtils.isEmpty(this.name)) {
            try {
                // Every Java platform supports UTF-8, so the catch that returns null is not
                // expected to run.
                nameBytes = this.name.getBytes("UTF-8");
                nameLen = nameBytes.length;
            } catch (UnsupportedEncodingException e) {
                Logger.logError(TAG, e.getMessage());
                return null;
            }
        }
        int ssidLen = 0;
        byte[] ssidBytes = null;
        if (!TextUtils.isEmpty(this.ssid)) {
            ssidBytes = this.ssid.getBytes(StandardCharsets.UTF_8);
            ssidLen = ssidBytes.length;
        }
        int macLen = 0;
        // Any non-empty MAC claims 6 bytes, so macStringToBytes must then give at least 6.
        if (!TextUtils.isEmpty(this.mac)) {
            macLen = 6;
        }
        // The three length bytes and the 16-byte key are added to the data lengths.
        byte[] temp = new byte[nameLen + 1 + 1 + ssidLen + 1 + macLen + 16];
        // key must hold at least 16 bytes; a shorter or null key makes arraycopy throw.
        System.arraycopy(this.key, 0, temp, 0, 16);
        int index = 16;
        // Each length is one byte written just before its data; a zero length writes no data
        // bytes.
        temp[index] = (byte) nameLen;
        index++;
        if (nameLen > 0) {
            System.arraycopy(nameBytes, 0, temp, index, nameLen);
        }
        index += nameLen;
        temp[index] = (byte) ssidLen;
        index++;
        if (ssidLen > 0) {
            System.arraycopy(ssidBytes, 0, temp, index, ssidLen);
        }
        index += ssidLen;
        temp[index] = (byte) macLen;
        index++;
        if (macLen > 0) {
            System.arraycopy(HexUtils.macStringToBytes(this.mac), 0, temp, index, 6);
        }
        return temp;
    }
}
