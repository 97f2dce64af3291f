/*
 * Holder whose only field is a reply string.
 */
package com.branoro.iot.sdk;

public class ReplyResult {
    public String reply;
}
