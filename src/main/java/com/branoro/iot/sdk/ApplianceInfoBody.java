/*
 * Message payload describing one appliance and its owner as plain public strings. Status and
 * version are kept as text too, e.g. onlineStatus is a String, not a boolean. It has no logic
 * beyond its MessageData parent.
 */
package com.branoro.iot.sdk;

/**
 * <b>消息体</b>
 *
 */

public class ApplianceInfoBody extends MessageData {

    /**
     * 设备名称
     */
    public String applianceName;

    /**
     * 登录帐号
     */
    public String loginAccount;

    /**
     * 用户id
     */
    public String userId;

    /**
     * 设备id
     */
    public String applianceId;

    /**
     * 设备序列号
     */
    public String sn;

    /**
     * 设备型号
     */
    public String modelNumber;

    /**
     * WiFi版本
     */
    public String wifiVersion;

    /**
     * 在线状态
     */
    public String onlineStatus;

    /**
     * 设备描述
     */
    public String applianceDes;

    /**
     * 备注
     */
    public String tips;

    public String applianceType;

}
