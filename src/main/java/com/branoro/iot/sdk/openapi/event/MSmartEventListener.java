package com.branoro.iot.sdk.openapi.event;

/**
 * SDK事件监听接口
 */
public interface MSmartEventListener {

    /**
     * SDK事件通知，在主线程回调
     *
     * @param event 事件
     */
    void onSDKEventNotify(MSmartEvent event);
}
