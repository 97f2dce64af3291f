package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

/**
 * sdk事件拦截器接口
 * 用于判断事件是否已经允许其它模块进行处理
 */

public interface EventInterceptor {

    /**
     * 事件拦截，返回非null时拦截该事件
     */
    MSmartErrorMessage checkEvent(MSmartEvent event);

}
