/*
 * The steps are listed in order, so CONNECT_ROUTER has ordinal 0 and ACTIVE_DEVICE has ordinal 10,
 * and reordering them changes what apps receive.
 */
package com.branoro.iot.sdk.openapi.common;

/**
 * 设备配网步骤，ordinal作为stepName传给应用
 */
public enum MSmartDeviceConfigStep {
    CONNECT_ROUTER,
    CONNECT_DEVICE_AP,
    FIND_DEVICE_IN_AP,
    CONNECT_DEVICE,
    WRITE_DEVICE_ID,
    GET_DEVICE_BASIC_INFO,
    GET_DEVICE_VERSION,
    WRITE_WIFI_CONFIGURATION,
    RECONNECT_ROUTER,
    FIND_DEVICE_IN_ROUTER,
    ACTIVE_DEVICE
}
