/*
 * Holds the settings for one device message exchange: the target address, the message type and id,
 * the payload bytes, the response type to wait for, the timeout, and the response, persistence and
 * encryption flags. Both constructors set the same defaults and differ only in the timeout.
 * TransportCallable reads these values to build and send the packet, and writes the final message
 * id back through setMessageId.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * 收发报文参数
 */

public final class DatagramParams implements Serializable {

    /**
     * Expected type of the reply; TransportCallable accepts a frame as the answer only when its
     * messageType equals this value.
     */
    protected short responseType;
    protected boolean responseRequired;
    protected boolean persistent;
    protected boolean encrypted;

    protected short messageType;
    /**
     * Mutable: it is replaced with the id the created packet actually carries, so read it after
     * transport to learn the id used.
     */
    protected int messageId;

    protected byte[] payload;
    protected String address;

    /**
     * Upper bound for the wait on a response, passed to CountDownLatch.await in milliseconds.
     */
    protected int timeoutMillis;

    public DatagramParams(String address, short messageType, short responseType, int messageId, byte[] payload) {
        this.address = address;
        this.messageType = messageType;
        this.responseType = responseType;
        this.messageId = messageId;
        this.payload = payload;
        // Default wait of 10000 ms, i.e. ten seconds.
        this.timeoutMillis = 10000;
        // The mask reads the short as unsigned, so any response type above 0x8000 turns encryption
        // on. For example (short) 0x8001 is -32767, which masks to 0x8001 and gives true, while
        // 0x8000 itself gives false.
        this.encrypted = ((responseType & 0xFFFF) > 0x8000);
        this.responseRequired = true;
        this.persistent = true;
    }

    public DatagramParams(String address, short messageType, short responseType, int messageId, byte[] payload, int timeoutMs) {
        this.address = address;
        this.messageType = messageType;
        this.responseType = responseType;
        this.messageId = messageId;
        this.payload = payload;
        this.timeoutMillis = timeoutMs;
        this.encrypted = ((responseType & 0xFFFF) > 0x8000);
        this.responseRequired = true;
        this.persistent = true;
    }

    public final String getAddress() {
        return address;
    }

    public final short getMessageType() {
        return messageType;
    }

    public final short getResponseType() {
        return responseType;
    }

    public final int getMessageId() {
        return messageId;
    }

    public final boolean isResponseRequired() {
        return responseRequired;
    }

    public final boolean isPersistent() {
        return persistent;
    }

    public final byte[] getPayload() {
        return payload;
    }

    public final void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public final int getTimeoutMillis() {
        return timeoutMillis;
    }

    public final boolean isEncrypted() {
        return encrypted;
    }

    /**
     * One-way switch: nothing here turns encryption back off.
     */
    public final void enableEncryption() {
        encrypted = true;
    }
}
