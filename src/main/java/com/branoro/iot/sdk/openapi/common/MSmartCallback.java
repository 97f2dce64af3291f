package com.branoro.iot.sdk.openapi.common;

/**
 * 无返回数据的回调接口
 */
public interface MSmartCallback extends MSmartErrorCallback {

    /**
     * 调用成功
     */
    void onComplete();
}
