package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;

/**
 * 用于设备事件通知或命令识别的KEY定义
 */

public interface KeyDefine extends MSmartKeyDefine {
}
