package com.branoro.iot.sdk;

/**
 * <b>消息体</b>
 *
 */

public class ApplianceUnbindBody extends MessageData {

    /**
     * 设备id
     */
    public String applianceId;

    /**
     * 备注
     */
    public String tips;
}
