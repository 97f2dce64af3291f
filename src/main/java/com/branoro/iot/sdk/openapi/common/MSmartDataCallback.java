package com.branoro.iot.sdk.openapi.common;

/**
 * 带返回数据的回调接口
 */
public interface MSmartDataCallback<T> extends MSmartErrorCallback {

    /**
     * 调用成功
     *
     * @param data 返回数据
     */
    void onComplete(T data);
}
