/*
 * Slices a frame laid out as a 6-byte header, a body, a 32-byte SHA-256 signature and, for the
 * "udp" transport, 16 more trailing bytes. Positions are measured from the end of the array, so
 * every method assumes the array holds exactly one frame.
 */
package com.branoro.iot.sdk;

/**
 * 数据包帧解析
 */
public final class PacketFrame {
    private final int headerLength = 6;
    // UDP时帧尾部多出的长度
    int transportPadding = 0;

    public PacketFrame(String transport) {
        if ("udp".equals(transport)) {
            transportPadding = 16;
        }
    }

    protected final byte[] extractBody(byte[] data) {
        int bodyPos = headerLength;
        // Example: an 86-byte UDP frame gives a body of 86 - 6 - 16 - 32 = 32 bytes. A frame
        // shorter than the fixed parts gives a negative length and the array allocation throws.
        int bodyLen = data.length - bodyPos - transportPadding - 32;
        byte[] body = new byte[bodyLen];
        System.arraycopy(data, bodyPos, body, 0, bodyLen);
        return body;
    }

    protected final byte[] extractData(byte[] data) {
        // This skips the header and the two-byte counter, but only the transport padding is
        // excluded from the end, not the signature.
        int dataPos = headerLength + 2;
        int dataLen = data.length - dataPos - transportPadding;
        byte[] newData = new byte[dataLen];
        System.arraycopy(data, dataPos, newData, 0, dataLen);
        return newData;
    }

    protected static byte[] getFrameHeader(byte[] data) {
        byte[] header = new byte[6];
        System.arraycopy(data, 0, header, 0, 6);
        return header;
    }

    protected final byte[] getSignature(byte[] data) {
        byte[] signature = new byte[32];
        System.arraycopy(data, data.length - transportPadding - 32, signature, 0, 32);
        return signature;
    }

    /**
     * The padding length sits in the high nibble of header[5], in the range 0 to 15. For example,
     * 0x3A gives 3.
     */
    protected static int getPaddingLength(byte[] header) {
        // 右移四位取出高4位标志
        return (header[5] >> 4) & 0xf;
    }

    /**
     * 读取前两字节（high byte first）
     */
    protected static int readUint16(byte[] data) {
        byte[] bytes = new byte[2];
        System.arraycopy(data, 0, bytes, 0, bytes.length);
        // The masks undo sign extension of the signed bytes. For example, 0x01 followed by 0xFF
        // gives 256 + 255 = 511.
        return bytes[0] << 8 & 0xff00 | bytes[1] & 0xff;
    }
}
