/*
 * Message with a text field and a status byte that starts at -1.
 */
package com.branoro.iot.sdk;

public final class StatusRequest extends BaseMessage {
    public String message;
    public byte status = (byte) -1;
}
