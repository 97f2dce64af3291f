/*
 * Builds and splits byte frames laid out as start byte 0xAA, length, type, length XOR type, two
 * zero bytes, source id, target id, reserved, command, body and checksum. build computes the
 * length and checksum and stores the finished array in frame; parse reads the same positions back
 * from received bytes.
 */
package com.branoro.iot.sdk;

import java.util.Random;

public final class MessageFrame {

    private byte startByte;
    private byte length;
    private byte type;
    private byte lengthTypeXor;
    private byte sourceId;
    private byte targetId;
    private byte reserved;
    private byte command;
    public byte[] body;
    private byte checksum;
    public byte[] frame;

    public static MessageFrame parse(byte[] data) {
        // Only the minimum size of 11 and the start byte are checked; with exactly 11 bytes the
        // body is empty, and the length and checksum are copied without comparison.
        if (data != null && data.length >= 11 && (-86 == data[0])) {
            MessageFrame msgFrame = new MessageFrame();
            msgFrame.startByte = data[0];
            msgFrame.length = data[1];
            msgFrame.type = data[2];
            msgFrame.lengthTypeXor = data[3];
            msgFrame.sourceId = data[6];
            msgFrame.targetId = data[7];
            msgFrame.reserved = data[8];
            msgFrame.command = data[9];
            byte[] msgBody = new byte[data.length - 11];
            System.arraycopy(data, 10, msgBody, 0, data.length - 11);
            msgFrame.body = msgBody;
            msgFrame.checksum = data[data.length - 1];
            msgFrame.frame = data;
            return msgFrame;
        }
        return null;
    }


    public static MessageFrame build(byte[] body, byte command, byte type, byte sourceId) {
        MessageFrame msgFrame = new MessageFrame();

        msgFrame.startByte = -86;
        // The length counts every byte but the start byte and checksum, so the array below is
        // length + 1; it must fit a signed byte, so a body over 117 bytes makes it negative and
        // the allocation throws.
        msgFrame.length = (byte) (body == null ? 10 : 10 + body.length);
        msgFrame.type = type;
        msgFrame.lengthTypeXor = (byte) (msgFrame.length ^ msgFrame.type);
        msgFrame.sourceId = sourceId;
        msgFrame.targetId = 0;
        msgFrame.reserved = 0;
        msgFrame.command = command;
        msgFrame.body = body;

        int sum = msgFrame.length + msgFrame.type + msgFrame.lengthTypeXor + msgFrame.sourceId +
                msgFrame.targetId + msgFrame.reserved + msgFrame.command;
        if (msgFrame.body != null) {
            for (byte data : msgFrame.body) {
                sum += data;
            }
        }
        // Negates the sum so header, body and checksum add to zero modulo 256; for an empty body,
        // type 1, source 2, command 0xA0: 10+1+11+2-96 = -72, checksum 72 (0x48).
        msgFrame.checksum = (byte) (~sum + 1);

        byte[] result = new byte[msgFrame.length + 1];
        result[0] = msgFrame.startByte;
        result[1] = msgFrame.length;
        result[2] = msgFrame.type;
        result[3] = msgFrame.lengthTypeXor;
        result[4] = 0;
        result[5] = 0;
        result[6] = msgFrame.sourceId;
        result[7] = msgFrame.targetId;
        result[8] = msgFrame.reserved;
        result[9] = msgFrame.command;
        if (msgFrame.body != null) {
            System.arraycopy(msgFrame.body, 0, result, 10, msgFrame.body.length);
        }
        result[result.length - 1] = msgFrame.checksum;
        msgFrame.frame = result;
        return msgFrame;
    }

    private static final Random RANDOM = new Random();

    /**
     * 随机生成一个byte
     */
    public static byte randomByte() {
        // nextInt(254) gives 0 to 253, so the result is 1 to 254 unsigned, never 0 or 0xFF.
        int dest = RANDOM.nextInt(254);
        return (byte) (dest + 1);
    }
}
