/*
 * Turns LanScanner's outcome into DeviceFinder state: a found device becomes finder.result, stops
 * the server lookup and releases the latch, while an error releases the latch only if the server
 * lookup has already failed.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class LanFindCallback implements MSmartDataCallback<DeviceScanResult> {

    private final DeviceFinder finder;

    LanFindCallback(DeviceFinder finder) {
        this.finder = finder;
    }

    @Override
    public void onError(MSmartErrorMessage error) {
        // 查找已结束时不再处理
        if (finder.running) {
            finder.lanPending = false;
            // Having just cleared lanPending, equal flags mean wanPending is false too, so both
            // lookups have failed.
            if (finder.wanPending == finder.lanPending) {
                finder.latch.countDown();
            }
        }
    }

    @Override
    public void onComplete(DeviceScanResult deviceScanResult) {
        // Runs before the running check, so the receiver registered in DeviceFinder.run() is
        // unregistered even when the result arrives too late.
        DeviceScanner.getInstance().unregisterReceiver();
        // 若果wanfinder已经返回，就不用管了
        if (finder.running) {
            Device device = new Device();
            device.deviceSN = deviceScanResult.sn;
            device.deviceSSID = deviceScanResult.ssid;
            device.deviceID = deviceScanResult.deviceId;
            // The type byte becomes a hex string, the subtype a decimal string.
            device.setDeviceType(HexUtils.byteToHex(deviceScanResult.type));
            device.deviceSubtype = Short.toString(deviceScanResult.subType);
            device.deviceProtocolVersion = deviceScanResult.protocolVersion;
            device.deviceDescription = "";
            finder.result = device;
            //局域网已找到，停止广域网查询 (run() may not have made it yet)
            if (finder.wanFinder != null) {
                finder.wanFinder.stop();
            }
            finder.lanPending = false;
            finder.latch.countDown();
        }
    }
}
