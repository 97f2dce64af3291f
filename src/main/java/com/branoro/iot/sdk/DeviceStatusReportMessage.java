package com.branoro.iot.sdk;

/**
 * 设备状态上报推送消息
 */
public class DeviceStatusReportMessage extends MessageData {

    public String applianceId; // 设备ID

    public String msg; // 加密的状态数据

}
