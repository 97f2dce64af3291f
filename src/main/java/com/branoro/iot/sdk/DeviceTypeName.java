/*
 * Pairs a device type string with the device name derived from it, as two public fields with no
 * validation.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * 由设备类型获取的设备名字
 */
public final class DeviceTypeName implements Serializable {

    /**
     * 设备类型
     */
    public String deviceType;
    /**
     * 由设备类名获取的设备名字
     */
    public String deviceTypeName;

    @Override
    public final String toString() {
        // Prints both fields quoted.
        return "DeviceTypeName{" +
                "deviceType='" + deviceType + '\'' +
                ", deviceTypeName='" + deviceTypeName + '\'' +
                '}';
    }
}
