package com.branoro.iot.sdk.openapi.event;

import android.os.Bundle;

/**
 * 局域网设备扫描监听接口
 */
public interface MSmartDeviceScanListener {

    /**
     * 扫描到设备
     *
     * @param device 设备信息
     */
    void onScanDeviceUpdate(Bundle device);
}
