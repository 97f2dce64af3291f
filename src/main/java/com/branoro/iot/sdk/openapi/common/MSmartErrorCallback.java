package com.branoro.iot.sdk.openapi.common;

/**
 * 错误回调接口，所有回调的公共父接口
 */
public interface MSmartErrorCallback {

    /**
     * 调用失败
     *
     * @param errMsg 错误信息
     */
    void onError(MSmartErrorMessage errMsg);
}
