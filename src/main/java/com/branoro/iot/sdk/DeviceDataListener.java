/*
 * Routes frames received on device channels to the app. Under the cache's monitor it finds the
 * channel's entry in DeviceCache.devicesBySn and ignores frames from unknown devices. Message
 * types 64 and 68 go through the same steps: the payload is parsed into cached device state on a
 * background thread, and a running-status event with the raw bytes is dispatched. All other types
 * are only logged.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

/**
 * 接收来自设备的上报数据，并由事件通知到应用层
 */
final class DeviceDataListener implements DeviceChannel.FrameListener {
    /**
     * The cache whose monitor guards each frame and whose map and applyStatusData are used.
     */
    final DeviceCache cache;

    DeviceDataListener(DeviceCache cache) {
        this.cache = cache;
    }

    /**
     * One instance is shared by every channel DeviceCache creates, so the channel argument
     * identifies which device sent the frame.
     */
    @Override
    public final void onFrame(DeviceChannel channel, Packet packet) {
        synchronized (cache) {
            // Looks up by the channel's deviceId; a miss drops the frame with no event or log.
            DeviceCache.DeviceEntry entry = cache.devicesBySn.get(channel.deviceId);
            if (entry == null) {
                return;
            }

            switch (packet.messageType) {
                // 设备状态数据上报
                case 64: {
                    final byte[] payload = packet.payload;
                    Bundle extras = new Bundle();
                    extras.putString("deviceID", entry.device.deviceID);
                    extras.putString("deviceSN", entry.device.deviceSN);
                    extras.putByteArray("data", payload);

                    // 解析状态并缓存到设备状态
                    ThreadPools.getCachedExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (cache.applyStatusData(entry.device.deviceSN, payload)) {
                                Logger.logInfo("Device state update success!");
                            }
                        }
                    });

                    // Dispatched right after handing off the parse, so a listener reading
                    // DeviceCache.getDeviceState may still see the state from before this payload.
                    MSmartEvent event = new MSmartEvent(
                        MSmartEventCode.EVENT_CODE_DEVICE_RUNNING_STATUS_REPORT,
                        "Device error status data report",
                        extras
                    );
                    EventDispatcher.getInstance().dispatchEvent(event);
                    break;
                }
                // Handled exactly like 64: same bundle keys, same background parse and same event
                // code.
                case 68: {
                    final byte[] uploadPayload = packet.payload;
                    Bundle uploadExtra = new Bundle();
                    uploadExtra.putString("deviceID", entry.device.deviceID);
                    uploadExtra.putString("deviceSN", entry.device.deviceSN);
                    uploadExtra.putByteArray("data", uploadPayload);

                    // 解析状态并缓存到设备状态
                    ThreadPools.getCachedExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (cache.applyStatusData(entry.device.deviceSN, uploadPayload)) {
                                Logger.logInfo("Device state update success!");
                            }
                        }
                    });

                    MSmartEvent uploadEvent = new MSmartEvent(
                        MSmartEventCode.EVENT_CODE_DEVICE_RUNNING_STATUS_REPORT,
                        "Device error status data report",
                        uploadExtra
                    );
                    EventDispatcher.getInstance().dispatchEvent(uploadEvent);
                    break;
                }
                // 其它的暂不处理
                default:
                    Logger.logDebug("Others command not handled here!");
                    break;
            }
        }
    }
}
