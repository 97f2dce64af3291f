/*
 * Request message adding no fields or methods to BaseMessage.
 */
package com.branoro.iot.sdk;

public final class EmptyRequest extends BaseMessage {
}
