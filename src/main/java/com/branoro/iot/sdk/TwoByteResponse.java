/*
 * Copies the first two payload bytes into a new instance; fewer than two bytes gives null, and
 * bytes beyond the second are ignored.
 */
package com.branoro.iot.sdk;

public class TwoByteResponse extends ResponseParser {
    public byte first;
    public byte second;

    @Override
    public final ResponseParser parse(Packet packet) {
        byte[] payload = packet.payload;
        if (payload == null || payload.length < 2) {
            return null;
        }
        TwoByteResponse response = new TwoByteResponse();
        response.first = payload[0];
        response.second = payload[1];
        return response;
    }
}
