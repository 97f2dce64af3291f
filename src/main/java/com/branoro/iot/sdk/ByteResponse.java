/*
 * Parses a packet by keeping its first payload byte in a new instance; a null or empty payload
 * yields null.
 */
package com.branoro.iot.sdk;

public class ByteResponse extends ResponseParser {
    private byte value;

    @Override
    public final ResponseParser parse(Packet packet) {
        byte[] payload = packet.payload;
        if (payload == null || payload.length <= 0) {
            return null;
        }
        ByteResponse response = new ByteResponse();
        response.value = payload[0];
        return response;
    }
}
