/*
 * Collects every device DeviceScanner reports during timeoutMs into a map keyed by SN, then hands
 * the list once to callback when the main-looper handler delivers message 1. timeoutMs also picks
 * a mode: zero and -1 only start the shared scan and remove or add noopListener, and values below
 * -1 stop it, each without any callback. filter is always null here, so every device seen while
 * running is kept.
 */
package com.branoro.iot.sdk;

import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 该类仅供lan网内扫描,只负责返回数据,不过滤数据
 *
 */
public final class LanListScanner extends Finder {

    private final LanScanner.DeviceFilter filter;

    private final int timeoutMs;

    protected volatile boolean running;

    public LanListScanner(int timeoutMs) {
        filter = null;
        this.timeoutMs = timeoutMs;
        devices = new HashMap<String, DeviceScanResult>();
    }

    private final Map<String, DeviceScanResult> devices;

    public volatile MSmartDataCallback<List<DeviceScanResult>> callback;

    @Override
    public void run() {
        // Clearing first means a rerun reports only devices seen in that run.
        devices.clear();
        if (timeoutMs > 0) {
            running = true;
            DeviceScanner.getInstance().startScan();
            DeviceScanner.getInstance().removeListener(noopListener);
            DeviceScanner.getInstance().addActiveListener(collector);
            // Message 1 ends collection; stop() removes it, so no list is delivered after
            // stopping.
            handler.sendEmptyMessageDelayed(1, timeoutMs);
        } else if (timeoutMs == 0) {
            DeviceScanner.getInstance().startScan();
            DeviceScanner.getInstance().removeListener(noopListener);
        } else if (timeoutMs == -1) {
            DeviceScanner.getInstance().startScan();
            DeviceScanner.getInstance().addActiveListener(noopListener);
        } else if (timeoutMs < -1) {
            DeviceScanner.getInstance().stopScan();
        }
    }

    @Override
    public boolean stop() {
        running = false;
        handler.removeMessages(1);
        DeviceScanner.getInstance().removeListener(collector);
        return true;
    }

    @Override
    protected boolean onHandlerMessage(Message msg) {
        switch (msg.what) {
            case 1: // 扫描超时
                if (running) {
                    running = false;
                    DeviceScanner.getInstance().removeListener(collector);
                    final MSmartDataCallback<List<DeviceScanResult>> callback = this.callback;
                    if (callback != null) {
                        // The copy detaches the list from the map; its order follows HashMap
                        // iteration, not discovery.
                        callback.onComplete(new ArrayList<>(devices.values()));
                    }
                    return true;
                }
                break;
        }
        return super.onHandlerMessage(msg);
    }

    private DeviceScanner.ScanListener collector = new DeviceScanner.ScanListener() {

        @Override
        public void onDeviceFound(DeviceScanResult device) {
            if (running && (filter == null || filter.accept(device))) {
                // A second result with the same SN replaces the first, so three reports of two SNs
                // yield two entries.
                devices.put(device.sn, device);
            }
        }
    };

    /**
     * Removes collector when neither the timeout nor stop() did.
     */
    @Override
    protected void finalize() throws Throwable {
        DeviceScanner.getInstance().removeListener(collector);
        super.finalize();
    }

    /**
     * Static, so one object is shared by every instance; it ignores every device.
     */
    private static final DeviceScanner.ScanListener noopListener = new DeviceScanner.ScanListener() {
        @Override
        public void onDeviceFound(DeviceScanResult deviceScanResult) {

        }
    };

    public final void setCallback(MSmartDataCallback<List<DeviceScanResult>> callback) {
        this.callback = callback;
    }
}
