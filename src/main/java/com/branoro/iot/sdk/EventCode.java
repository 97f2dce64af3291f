package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

/**
 * SDK 通知事件ID
 */

public interface EventCode extends MSmartEventCode {
}
