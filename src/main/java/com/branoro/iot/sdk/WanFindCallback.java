/*
 * Turns WanFinder's outcome into DeviceFinder state: a device becomes finder.result, stops the LAN
 * scan and releases the latch, while an error releases the latch only if the LAN scan has already
 * failed.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class WanFindCallback implements MSmartDataCallback<Device> {

    private final DeviceFinder finder;

    WanFindCallback(DeviceFinder finder) {
        this.finder = finder;
    }

    @Override
    public void onError(MSmartErrorMessage error) {
        // 查找已结束时不再处理
        if (finder.running) {
            finder.wanPending = false;
            // Having just cleared wanPending, equal flags mean both lookups have failed.
            if (finder.wanPending == finder.lanPending) {
                /*if no device found */
                finder.latch.countDown();
            }
        }
    }

    @Override
    public void onComplete(Device device) {
        // 如果LAN FIND已经返回结果，就不用管了
        if (finder.running) {
            finder.result = device;
            finder.lanScanner.stop();
            finder.wanPending = false;
            finder.latch.countDown();
        }
    }
}
