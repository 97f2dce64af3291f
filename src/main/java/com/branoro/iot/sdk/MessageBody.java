/*
 * Message payload holding a single free-form content string.
 */
package com.branoro.iot.sdk;

/**
 * <b>消息体</b>
 *
 */

public class MessageBody extends MessageData {

    public String content;
}
