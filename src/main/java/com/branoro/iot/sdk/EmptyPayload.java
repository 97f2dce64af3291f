/*
 * Message declaring no members of its own beyond BaseMessage.
 */
package com.branoro.iot.sdk;

public final class EmptyPayload extends BaseMessage {
}
