/*
 * Keeps the first payload byte in a new instance; a null or zero-length payload returns null
 * instead.
 */
package com.branoro.iot.sdk;

public class SingleByteResponse extends ResponseParser {
    private byte value;

    @Override
    public final ResponseParser parse(Packet packet) {
        byte[] payload = packet.payload;
        if (payload == null || payload.length == 0) {
            return null;
        }
        SingleByteResponse response = new SingleByteResponse();
        response.value = payload[0];
        return response;
    }
}
