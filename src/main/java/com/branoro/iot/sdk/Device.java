package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * 设备
 */
public final class Device implements Serializable{

    /**
     * 设备描述
     */
    public String deviceDescription;
    /**
     * 设备sn
     */
    public String deviceSN;
    /**
     * 设备id
     */
    public String deviceID;
    /**
     * 设备名称
     */
    public String deviceName;
    /**
     * 路由后缀
     */
    public String deviceSSID;
    /**
     * 设备类型
     */
    public String deviceType;
    /**
     * 设备子类型
     */
    public String deviceSubtype;
    /**
     * 设备是否在Lan里 true（在） false（不在）
     */
    public boolean isLanOnline;
    /**
     * 设备是否在广域网里 true（在） false（不在）
     */
    public boolean isWanOnline;

    /**
     * 设备种类
     */
    public String deviceCategory = "0000";
    /**
     * 设备协议版本
     */
    public String deviceProtocolVersion;


    public final void setDeviceType(String deviceType){
        if (deviceType != null && deviceType.length() == 2) {
            deviceType="0x"+deviceType;
        }
        this.deviceType = deviceType;
    }

    @Override
    public final String toString() {
        return "Device{" +
                "deviceDescription='" + deviceDescription + '\'' +
                ", deviceSN='" + deviceSN + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceSSID='" + deviceSSID + '\'' +
                ", deviceType=" + deviceType +
                ", deviceSubtype=" + deviceSubtype +
                ", deviceProtocolVersion=" + deviceProtocolVersion +
                ", isLanOnline=" + isLanOnline +
                ", isWanOnline=" + isWanOnline+
                '}';
    }

}
