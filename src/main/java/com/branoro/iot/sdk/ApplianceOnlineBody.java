/*
 * Message payload holding an appliance ID and a tips string.
 */
package com.branoro.iot.sdk;

/**
 * 设备信息
 */
public class ApplianceOnlineBody extends MessageData {

    public String applianceId; // 设备ID

    public String tips;

}
