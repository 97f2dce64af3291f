/*
 * Extends MessageData with one public text field, tips.
 */
package com.branoro.iot.sdk;

/**
 * 用户在其他设备登录的推送消息
 */
public class UserLoginMessage extends MessageData {

    public String tips;

}
