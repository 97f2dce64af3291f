/*
 * Finds one device by racing a LAN broadcast scan against a server lookup, each run on the cached
 * executor, while the thread calling run() waits on a one-count latch for up to timeoutMs.
 * LanFindCallback and WanFindCallback share this object's running, lanPending, wanPending, result
 * and latch. A success stores result and releases the latch, and an error releases it only when
 * the other lookup has failed too. run() then posts onComplete with the result, or a timeout error
 * when result is null, to the main thread through handler.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 查找设备
 *
 */
public final class DeviceFinder extends Finder {

    /**
     * Matched case-insensitively against scan results when lanFilter is null, and sent to
     * WanFinder.
     */
    private final String deviceSn;

    private final String secondaryId;

    private final String randomCode;

    /**
     * One value bounds the LAN scan, the server polling and run()'s latch wait; WanFinder rejects
     * values at or below zero.
     */
    private int timeoutMs;

    public DeviceFinder(String deviceSn, String secondaryId, String randomCode, int timeoutMs) {
        this.deviceSn = deviceSn;
        this.secondaryId = secondaryId;
        this.randomCode = randomCode;
        // The count never rises again, so after one release a later run() on this instance does
        // not wait.
        latch = new CountDownLatch(1);
        this.timeoutMs = timeoutMs;
        running = false;
    }

    /**
     * Releasing the latch wakes a waiting run(), which then posts the timeout error because result
     * is still null.
     */
    @Override
    public boolean stop() {
        running = false;
        lanPending = false;
        wanPending = false;
        if (latch != null) {
            //归0
            latch.countDown();
            // Before run() has made them, there is no scan to stop.
            if (lanScanner != null) {
                lanScanner.stop();
            }
            if (wanFinder != null) {
                wanFinder.stop();
            }
        }
        return true;
    }

    /**
     * 该标志判断异步线程是否执行完毕
     */
    protected volatile boolean running;

    /**
     * Each stays true until its own lookup reports; both false means both lookups have failed.
     */
    volatile boolean lanPending;
    volatile boolean wanPending;

    /* released once a device is found or both lookups have failed */
    final CountDownLatch latch;

    LanScanner lanScanner;

    /**
     * 提供外部过滤lan网内设备
     */
    public LanScanner.DeviceFilter lanFilter;

    public WanFinder.WanFindListener wanFilter;

    WanFinder wanFinder;

    /**
     * Written by a callback before latch.countDown(), then read by run() after await returns.
     */
    Device result;

    public volatile MSmartDataCallback<Device> callback;

    @Override
    public void run() {
        running = true;
        lanPending = true;
        wanPending = true;
        // default lan result filter, just check device SN.
        LanScanner.DeviceFilter tempLanFilter = lanFilter;
        if (tempLanFilter == null) {
            tempLanFilter = new LanScanner.DeviceFilter() {
                @Override
                public boolean accept(DeviceScanResult result) {
                    return result.sn.equalsIgnoreCase(deviceSn);
                }
            };
        }
        lanScanner = new LanScanner(tempLanFilter, timeoutMs);
        lanScanner.callback = new LanFindCallback(this);

        Logger.logInfo("Start find device in lan!");

        DeviceScanner.getInstance().registerReceiver();
        //LAN网内设备搜索
        ThreadPools.getCachedExecutor().execute(lanScanner);
        // default wan find result filter (do noting with parameter).
        WanFinder.WanFindListener tempWanFilter = wanFilter;
        if (tempWanFilter == null) {
            tempWanFilter = new WanFinder.WanFindListener() {
            };
        }
        wanFinder = new WanFinder(tempWanFilter, deviceSn, randomCode, timeoutMs);
        wanFinder.callback = new WanFindCallback(this);

        Logger.logInfo("Start find device in wan!");
        //广域网内服务器请求
        ThreadPools.getCachedExecutor().execute(wanFinder);
        try {
            // The await result is ignored, and result alone decides the outcome. Example: if both
            // lookups fail after 3 s with timeoutMs 10000, the latch opens at 3 s and the timeout
            // error is still posted.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            running = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //超时后无数据返回
        if (result == null) {
            final MSmartErrorMessage error = new MSmartErrorMessage(-1, "Find device timeout!", null);
            final MSmartDataCallback callback = this.callback;
            // Clearing running before posting makes any late lookup callback a no-op.
            internalCleanup();
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        } else {
            final Device device = result;
            final MSmartDataCallback callback = this.callback;
            internalCleanup();
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(device);
                    }
                });
            }
        }
    }

    private void internalCleanup() {
        lanPending = false;
        wanPending = false;
        running = false;
    }
}
