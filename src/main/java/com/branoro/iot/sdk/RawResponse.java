/*
 * Stores the payload array on this same instance and returns this.
 */
package com.branoro.iot.sdk;

public class RawResponse extends ResponseParser {
    public byte[] data;

    @Override
    public final ResponseParser parse(Packet packet) {
        this.data = packet.payload;
        return this;
    }
}
