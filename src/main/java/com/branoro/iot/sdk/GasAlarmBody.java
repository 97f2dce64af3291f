package com.branoro.iot.sdk;

/**
 * <b>消息体</b>
 *
 */

public class GasAlarmBody extends MessageData {

    /**
     * 设备id
     */
    public String applianceId;

    /**
     * 备注
     */
    public String tips;
}
