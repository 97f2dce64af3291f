/*
 * Turns a packet's first payload byte into a success flag: 0 means success, any other value means
 * failure, and an empty payload gives null.
 */
package com.branoro.iot.sdk;

public class BooleanResponse extends ResponseParser {
    public boolean success = false;

    @Override
    public final ResponseParser parse(Packet packet) {
        byte[] payload = packet.payload;
        if (payload == null || payload.length <= 0) {
            return null;
        }
        BooleanResponse response = new BooleanResponse();
        if (payload[0] == 0) {
            response.success = true;
        }
        return response;
    }
}
