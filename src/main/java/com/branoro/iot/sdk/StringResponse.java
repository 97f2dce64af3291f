/*
 * Converts a non-empty payload into text through HexUtils.bytesToHexString; a null or empty
 * payload yields null, not an empty string.
 */
package com.branoro.iot.sdk;

public class StringResponse extends ResponseParser {
    public String text;

    @Override
    public final ResponseParser parse(Packet packet) {
        byte[] payload = packet.payload;
        if (payload == null || payload.length == 0) {
            return null;
        }
        StringResponse response = new StringResponse();
        response.text = HexUtils.bytesToHexString(payload);
        return response;
    }
}
