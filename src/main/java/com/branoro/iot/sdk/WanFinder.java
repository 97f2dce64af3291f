/*
 * Polls the server every 3 s from the thread running run() until a device entry decodes, the
 * timeout fires, stop() is called or the sleep is interrupted. Each returned entry's sn is
 * AES-decrypted with the app key and split on '#': the first part is the SN and the second, when
 * at least 18 characters, gives type and subtype. The first entry that decrypts is delivered once
 * through callback; otherwise message 1 on the main-looper handler reports a timeout error if
 * running is still set. running is shared by the poll loop, the handler and stop().
 */
package com.branoro.iot.sdk;

import android.os.Message;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 广域网内设备查询
 */

public final class WanFinder extends Finder {

    private String deviceSn;

    private String randomCode;

    private int timeoutMs;

    /**
     * Read by the poll loop and cleared from the main-thread handler or stop(), so it is volatile.
     */
    private volatile boolean running;

    volatile MSmartDataCallback<Device> callback;

    /**
     * Must be non-null; WanFindListener declares no methods.
     */
    private final WanFindListener listener;

    public interface WanFindListener {
    }

    public WanFinder(WanFindListener listener, String deviceSn, String randomCode, int timeoutMs) {
        if (TextUtils.isEmpty(randomCode) || timeoutMs <= 0 || listener == null) {
            throw new IllegalArgumentException("Invalid random code or timeout or deviceFilter");
        }
        this.listener = listener;
        this.randomCode = randomCode;
        this.timeoutMs = timeoutMs;
        if (TextUtils.isEmpty(deviceSn)) {
            this.deviceSn = "00000000000000000000000000000000";
        } else {
            this.deviceSn = deviceSn;
        }
    }

    @Override
    protected boolean onHandlerMessage(Message msg) {
        switch (msg.what) {
            case 1: // 查询超时
                // After a report, stop() or an interrupt, running is already false and the timeout
                // does nothing.
                if (running) {
                    running = false;
                    MSmartErrorMessage error = new MSmartErrorMessage();
                    error.setErrorCode(-1);
                    error.setErrorMessage("Find wan device timeout!");
                    final MSmartDataCallback<Device> callback = this.callback;
                    if (callback != null) {
                        if (isMainThread()) {
                            callback.onError(error);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(error);
                                }
                            });
                        }
                    }
                }
                return true;
        }
        // Every message is consumed, not only message 1.
        return true;
    }

    @Override
    public void run() {
        running = true;
        // The timer runs apart from the loop. Example: with timeoutMs 10000 and quick requests,
        // polls start near 0, 3, 6 and 9 s; the timeout clears running at 10 s and the loop ends
        // when the sleep finishes near 12 s.
        handler.sendEmptyMessageDelayed(1, timeoutMs);
        Logger.logInfo("Start find wan device by randomCode = " + randomCode + " device sn:" + deviceSn);
        final ApplianceApi applianceApi = new ApplianceApi();

        while (running) {
            Device device = null;
            SnListResult result;
            ApiResponse<SnListResult> applianceResponse = applianceApi.checkSnExists(deviceSn, randomCode)
                    .execute(null);
            HttpResponse<SnListResult> reqResult = applianceResponse.getResult();
            if (reqResult.isSuccess()) {
                Logger.logInfo("Request success!");
                result = reqResult.data;
                List<SnListResult.SnItem> deviceSnList = result.list;
                // A failed request or an empty list leaves device null, so the loop sleeps and
                // polls again.
                if (deviceSnList != null && !deviceSnList.isEmpty()) {
                    for (SnListResult.SnItem snItem : deviceSnList) {
                        String deviceInfoStr = CryptoUtils
                                .decryptAesWithKey(snItem.sn, SdkConfig.getInstance().appKey);
                        Device tempDevice = new Device();
                        // 解密失败的条目跳过
                        if (TextUtils.isEmpty(deviceInfoStr)) {
                            continue;
                        }
                        //解析成实体类
                        String[] array = deviceInfoStr.split("#");
                        // Only the first two '#'-separated parts are read.
                        tempDevice.deviceSN = array[0];
                        String activeDevice = array.length > 1 ? array[1] : null;
                        // The length check keeps both substrings in range: for characters 12–13
                        // "ab" and 16–17 "cd", type is "0xab" and subtype "cd".
                        if (activeDevice != null && activeDevice.length() >= 18) {
                            String type = "0x" + activeDevice.substring(12, 14);
                            String subType = activeDevice.substring(16, 18);
                            //设备SSID
                            String deviceSsid = DeviceUtils.buildDeviceName(array[0], type);
                            tempDevice.deviceSSID = deviceSsid;
                            tempDevice.setDeviceType(type);
                            tempDevice.deviceSubtype = subType;
                        }
                        // The first entry that decrypts wins even when it carries no type data.
                        device = tempDevice;
                        break;
                    }
                }
            } else {
                Logger.logInfo("Find device in server failed: " + applianceResponse.getResult().toString());
            }

            if (device == null) {
                try {
                    TimeUnit.MILLISECONDS.sleep(1500 * 2);
                    Logger.logInfo("Not found device in server,will continue found!");
                } catch (InterruptedException e) {
                    running = false;
                    Logger.logInfo(e.toString());
                }
            } else if (running) {
                running = false;
                // The timeout is removed so that no error follows the success. A device that comes
                // back after the timeout or stop() is not reported.
                handler.removeMessages(1);
                Logger.logInfo("Found device in server：" + device.toString());
                final MSmartDataCallback<Device> callback = this.callback;
                final Device finalDevice = device;
                running = false;
                if (callback != null) {
                    // When run on an executor thread, as DeviceFinder does, the callback is posted
                    // to the main thread.
                    if (isMainThread()) {
                        callback.onComplete(finalDevice);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete(finalDevice);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean stop() {
        running = false;
        return true;
    }
}
