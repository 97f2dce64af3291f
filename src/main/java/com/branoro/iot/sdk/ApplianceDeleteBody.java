/*
 * Message payload with public string fields for a home group, the userIds value, an appliance and
 * a note; it adds no behaviour to MessageData.
 */
package com.branoro.iot.sdk;

/**
 * <b>消息体</b>
 *
 */

public class ApplianceDeleteBody extends MessageData {

    /**
     * 家庭组ID
     */
    public String homegroupId;

    /**
     * 家庭组名称
     */
    public String homegroupNumber;

    public String userIds;

    /**
     * 设备id
     */
    public String applianceId;

    /**
     * 备注
     */
    public String tips;
}
