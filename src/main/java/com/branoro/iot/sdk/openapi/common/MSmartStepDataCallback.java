package com.branoro.iot.sdk.openapi.common;

/**
 * 分步执行的回调接口，每完成一步回调onStepChanged
 */
public interface MSmartStepDataCallback<T> extends MSmartDataCallback<T> {

    /**
     * 步骤变化
     *
     * @param totalStep   总步骤数
     * @param currentStep 当前步骤
     * @param data        当前步骤数据
     */
    void onStepChanged(int totalStep, int currentStep, T data);
}
