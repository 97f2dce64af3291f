/*
 * Carries one device's identity, type and online state as public fields that callers read and
 * write directly or through getters and setters. Only setDeviceType transforms its input; the
 * other setters store values unchanged. Writing the deviceType field directly bypasses that
 * transformation. deviceCategory starts as "0000" unless set, and toString leaves it out.
 */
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


    /**
     * Prefixes a two-character type with "0x", so "1A" becomes "0x1A". Null, or any other length,
     * is stored unchanged, so passing an already prefixed "0x1A" (four characters) back in leaves
     * it as is.
     */
    public final void setDeviceType(String deviceType){
        if (deviceType != null && deviceType.length() == 2) {
            deviceType="0x"+deviceType;
        }
        this.deviceType = deviceType;
    }

    @Override
    public final String toString() {
        // Quotes the string fields up to deviceSSID but prints deviceType, deviceSubtype and
        // deviceProtocolVersion without quotes, followed by the two online flags; deviceCategory
        // is not included.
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

    public final String getDeviceDescription() {
        return deviceDescription;
    }

    public final String getDeviceID() {
        return deviceID;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final String getDeviceSN() {
        return deviceSN;
    }

    public final String getDeviceSSID() {
        return deviceSSID;
    }

    public final String getDeviceSubtype() {
        return deviceSubtype;
    }

    public final String getDeviceType() {
        return deviceType;
    }

    /**
     * Returns the LAN flag, while isWanOnline returns the WAN flag. The two are independent, so a
     * device can be on both, either or neither.
     */
    public final boolean isLanOnline() {
        return isLanOnline;
    }

    public final boolean isWanOnline() {
        return isWanOnline;
    }

    public final void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public final void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public final void setDeviceProtocolVersion(String deviceProtocolVersion) {
        this.deviceProtocolVersion = deviceProtocolVersion;
    }

    public final void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public final void setDeviceSubtype(String deviceSubtype) {
        this.deviceSubtype = deviceSubtype;
    }

    /**
     * Sets only isLanOnline; setWanOnline sets the WAN flag separately.
     */
    public final void setLanOnline(boolean isLanOnline) {
        this.isLanOnline = isLanOnline;
    }

    public final void setWanOnline(boolean isWanOnline) {
        this.isWanOnline = isWanOnline;
    }

    public final void setDeviceSSID(String deviceSSID) {
        this.deviceSSID = deviceSSID;
    }
}
