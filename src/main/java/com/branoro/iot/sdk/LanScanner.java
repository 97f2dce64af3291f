/*
 * Listens to DeviceScanner broadcasts for timeoutMs and reports each device accepted by filter
 * through callback on the main thread, each SN at most once per run. The public constructor always
 * sets stopOnFirst, so the first accepted device detaches the listener and is the only report.
 * Otherwise handling message 1 detaches the listener and reports a timeout error, but only when
 * nothing was found. running gates the listener, and stop() clears it.
 */
package com.branoro.iot.sdk;

import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * lan网内设备搜索
 */
public final class LanScanner extends Finder {

    private final DeviceFilter filter;

    private final int timeoutMs;

    /**
     * Only the private constructor can set this to false.
     */
    private final boolean stopOnFirst;

    protected volatile boolean running;

    public LanScanner(DeviceFilter filter, int timeoutMs) {
        this(filter, timeoutMs, true);
    }

    private LanScanner(DeviceFilter filter, int timeoutMs, boolean stopOnFirst) {
        this.filter = filter;
        this.timeoutMs = timeoutMs;
        this.stopOnFirst = stopOnFirst;

        // Written by the listener and read by the timeout handling.
        foundSns = new CopyOnWriteArrayList<>();
    }

    /**
     * 用于过滤搜索的设备
     */
    public interface DeviceFilter {
        boolean accept(DeviceScanResult deviceScanResult);
    }

    private volatile List<String> foundSns;

    public volatile MSmartDataCallback<DeviceScanResult> callback;

    @Override
    public void run() {
        // Set before the listener is added so the first broadcast is not ignored.
        running = true;
        // A new run reports again the devices an earlier run found.
        foundSns.clear();

        DeviceScanner.getInstance().startScan();
        //注册广播
        DeviceScanner.getInstance().addActiveListener(listener);
        // Message 1 is the timeout. It is removed when stopOnFirst accepts a device, and by stop().
        handler.sendEmptyMessageDelayed(1, timeoutMs);
    }

    @Override
    public boolean stop() {
        DeviceScanner.getInstance().removeListener(listener);
        running = false;
        // A stopped scan never reports the timeout.
        handler.removeMessages(1);
        return true;
    }

    @Override
    protected boolean onHandlerMessage(Message msg) {
        switch (msg.what) {
            case 1: // 搜索超时
                //注销广播
                DeviceScanner.getInstance().removeListener(listener);
                // Any recorded SN suppresses the error, and no other report is made at timeout.
                if (foundSns.size() == 0) {
                    running = false;
                    MSmartErrorMessage error = new MSmartErrorMessage();
                    error.setErrorCode(-1);
                    error.setErrorMessage("Scan Device timeout!");
                    final MSmartDataCallback<DeviceScanResult> callback = this.callback;
                    DeviceScanner.getInstance().removeListener(listener);
                    if (callback != null) {
                        // onHandlerMessage is dispatched by a main-looper handler, so the callback
                        // runs directly here.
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
        return super.onHandlerMessage(msg);
    }

    protected void reportDevice(final DeviceScanResult device) {
        final MSmartDataCallback<DeviceScanResult> cb = callback;
        // Detaches on every report, so later broadcasts no longer reach this scanner whatever
        // stopOnFirst says.
        DeviceScanner.getInstance().removeListener(listener);
        if (cb != null) {
            if (isMainThread()) {
                cb.onComplete(device);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onComplete(device);
                    }
                });
            }
        }
    }

    private DeviceScanner.ScanListener listener = new DeviceScanner.ScanListener() {

        @Override
        public void onDeviceFound(DeviceScanResult device) {
            if (running) {
                Logger.logInfo("Broadcast found device: " + device.toString());
                // A null filter accepts every device.
                if (filter != null && !filter.accept(device)) {
                    return;
                }
                // A repeated broadcast of an already reported SN is dropped.
                if (foundSns.contains(device.sn)) {
                    return;
                }
                foundSns.add(device.sn);
                if (stopOnFirst) {
                    // running, the timeout and the listener all go before reporting, so no timeout
                    // error follows the success.
                    running = false;
                    handler.removeMessages(1);
                    DeviceScanner.getInstance().removeListener(listener);
                }
                reportDevice(device);
            }
        }
    };

    @Override
    protected void finalize() throws Throwable {
        // Detaches the listener when neither stop() nor the timeout did.
        DeviceScanner.getInstance().removeListener(listener);
        super.finalize();
    }
}
