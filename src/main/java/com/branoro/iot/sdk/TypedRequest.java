/*
 * Message holding a type byte and an int sequence that starts at 0.
 */
package com.branoro.iot.sdk;

public final class TypedRequest extends BaseMessage {
    public int sequence = 0;
    public byte type;
}
