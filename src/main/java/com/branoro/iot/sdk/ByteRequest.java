/*
 * Request message that serializes one byte, 0 until setValue is called, as a one-byte array.
 */
package com.branoro.iot.sdk;

public final class ByteRequest extends BaseMessage {
    private byte value;

    public final void setValue(byte value) {
        this.value = value;
    }

    public final byte[] toBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = this.value;
        return bytes;
    }
}
