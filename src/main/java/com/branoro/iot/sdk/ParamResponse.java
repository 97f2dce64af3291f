/*
 * Unwraps the payload with MessageFrame, then reads a function code from body[1] and a 16-bit
 * parameter from body[2] and body[3]; body[0] is not read.
 */
package com.branoro.iot.sdk;

public class ParamResponse extends ResponseParser {
    public byte functionCode;
    public short parameter;

    @Override
    public final ResponseParser parse(Packet packet) {
        MessageFrame messageFrame = MessageFrame.parse(packet.payload);
        if (messageFrame == null) {
            return null;
        }
        byte[] body = messageFrame.body;
        if (body == null || body.length < 3) {
            return null;
        }
        ParamResponse response = new ParamResponse();
        response.functionCode = body[1];
        // Low byte first: 0x34 with 0x12 gives 0x1234, and 0x80 with 0x01 gives 0x0180.
        short low = (short) (body[2] & 0xFF);
        short high = 0;
        // A three-byte body has no high byte, so 0x34 alone gives 0x0034.
        if (body.length > 3) {
            high = body[3];
        }
        response.parameter = (short) (high << 8 | low);
        return response;
    }
}
