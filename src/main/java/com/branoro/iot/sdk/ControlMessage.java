/*
 * Wraps a type, id and payload into a frame through MessageFrame.build, passing the fixed 0xa0
 * header as the command byte and the id as source id.
 */
package com.branoro.iot.sdk;

public final class ControlMessage extends BaseMessage {

    protected byte messageType;
    protected byte messageId;
    protected byte header;
    protected byte[] payload;

    public ControlMessage(byte messageType, byte messageId, byte[] payload) {
        this.messageType = messageType;
        this.messageId = messageId;
        this.header = (byte) 0xa0;
        this.payload = payload;
    }

    public final byte[] toBytes() {
        return MessageFrame.build(payload, header, messageType, messageId).frame;
    }
}
