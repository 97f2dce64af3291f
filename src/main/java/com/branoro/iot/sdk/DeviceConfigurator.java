/*
 * Forms the base for provisioning configurators, with the state that DeviceConfigManager reads and
 * the helpers the subclasses share. Subclasses implement startConfig, checkPrerequisites and
 * cancelConfig, and move state between the ConfigState values. Each configurator owns one
 * ConfigSession, which collects a JSON diagnostic report across the provisioning steps. It
 * snapshots Wi-Fi connection info, Wi-Fi scan results and LAN-discovered devices as steps start,
 * complete or fail. At the end, activate binds the device through an intercepted event, and
 * reportActivated finishes the run, queues the session record for upload and hands the device to
 * the app callback on the main thread.
 */
package com.branoro.iot.sdk;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceConfigurator implements SmartErrorCodes {
    /**
     * Values stored in state; DeviceConfigManager treats RUNNING and WAITING specially and handles
     * the rest alike.
     */
    public static final class ConfigState {
        public static final int IDLE = 1;
        public static final int RUNNING = 2;
        // 等待主动触发继续
        public static final int WAITING = 3;
        public static final int STOPPED = 4;
        public static final int FINISHED = 5;
    }

    /**
     * Volatile because it is read on the main thread when reportActivated's posted task runs.
     */
    protected volatile MSmartStepDataCallback<Bundle> dataCallback;
    /**
     * Volatile so DeviceConfigManager, calling getState from other threads, sees the latest value
     * a subclass wrote.
     */
    protected volatile int state;
    /**
     * Bound to the main looper, so results posted through it reach the app on the UI thread.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds a DeviceConfigManager.ConfigType value; the session compares it with AP, and
     * reportActivated passes it into the config record.
     */
    protected int deviceMode;
    protected DeviceTypeDao deviceTypeDao;
    /**
     * Created once per configurator and reused, through start and stop, across all its runs.
     */
    protected final ConfigSession session;

    /**
     * 配网过程会话，用于记录配网过程信息
     */
    public final class ConfigSession {
        private long startTime;
        /**
         * Volatile because the scan listener checks it on the discovery callback thread.
         */
        volatile boolean active;

        /**
         * Non-null only between start and stop; every step hook writes into it and checks active
         * first.
         */
        JSONObject report;
        JSONObject errorInfo;
        /**
         * Keyed by device serial number, so a device seen again replaces its earlier scan result.
         */
        Map<String, DeviceScanResult> devicesFound = new HashMap<>();

        protected ConfigSession() {
        }

        /**
         * A second start while active does nothing, keeping the first report and start time.
         */
        public final void start() {
            if (!active) {
                active = true;

                report = new JSONObject();

                devicesFound.clear();

                startTime = System.currentTimeMillis();
            }
        }

        /**
         * Returns the session length in milliseconds, for example 3500 for a start at 1000 and a
         * stop at 4500, or 0 when no session was active.
         */
        public final long stop() {
            if (active) {
                active = false;

                // 配网会话结束，重置
                report = null;

                // The listener is removed, so no results are collected after stop.
                DeviceScanner.getInstance().removeListener(scanListener);
                devicesFound.clear();

                return System.currentTimeMillis() - startTime;
            }

            return 0;
        }

        /**
         * The two discovery steps begin with an empty device list and start listening; any other
         * step stops listening and discards what was collected.
         */
        public final void onStepStarted(MSmartDeviceConfigStep step) {
            if (active) {
                switch (step) {
                    // 流程进入，开启最新设备扫描
                    case FIND_DEVICE_IN_ROUTER:
                    case FIND_DEVICE_IN_AP:
                        devicesFound.clear();
                        DeviceScanner.getInstance().addListener(scanListener);
                        break;
                    // 其它步骤，停止设备发现
                    default:
                        DeviceScanner.getInstance().removeListener(scanListener);
                        if (devicesFound.size() > 0) {
                            devicesFound.clear();
                        }
                        break;
                }
            }
        }

        /**
         * Records the step as a completed one would be, then keeps the report as errorInfo, which
         * outlives stop.
         */
        public final void onStepFailed(MSmartDeviceConfigStep step) {
            if (active) {
                // Reusing the completion hook means a failed step's report also carries the Wi-Fi
                // and scan snapshots.
                onStepCompleted(step);
                try {
                    report.put("FailedStep", step.name());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A later start creates a new report object, so errorInfo keeps the last failure's
                // data until the next failure replaces it.
                errorInfo = report;
            }
        }

        /**
         * Each call overwrites the "Connection", "ApScanResults" and "BroadcastReceive" keys, so
         * the report holds only the latest snapshot of each.
         */
        public final void onStepCompleted(MSmartDeviceConfigStep step) {
            if (active) {
                DeviceScanner.getInstance().addListener(scanListener);

                // 配网每个环节，自动记录连接参数并添加
                WifiInfo connectInfo = AppContextHolder.getInstance().getWifiManager().getConnectionInfo();
                if (connectInfo != null) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        String state = connectInfo.getSupplicantState() == null ?
                            "none" : connectInfo.getSupplicantState().name();
                        jsonObject.put("SSID", connectInfo.getSSID())
                            .put("BSSID", connectInfo.getBSSID())
                            .put("State", state)
                            .put("RSSI", connectInfo.getRssi());
                        report.put("Connection", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                switch (step) {
                    case FIND_DEVICE_IN_ROUTER:
                        // After finding the device on the router, Wi-Fi scan results are added
                        // only in AP mode, while broadcast devices are always added.
                        if (DeviceConfigManager.ConfigType.AP == deviceMode) {
                            addWifiScanResults();
                        }
                        addBroadcastDevices();
                        break;
                    case CONNECT_ROUTER:
                    case CONNECT_DEVICE_AP:
                    case RECONNECT_ROUTER:
                        addWifiScanResults();
                        break;
                    case FIND_DEVICE_IN_AP:
                        addBroadcastDevices();
                        break;
                    default:
                        // 不记录其它步骤
                        break;
                }
            }
        }

        /**
         * Any exception, including one raised by a null scan list, is printed and leaves the
         * previous ApScanResults in place, so reporting never stops provisioning.
         */
        private void addWifiScanResults() {
            try {
                List<ScanResult> scanResultList = AppContextHolder.getInstance().getWifiManager().getScanResults();
                JSONArray jsonArray = new JSONArray();
                for (ScanResult result : scanResultList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("SSID", result.SSID)
                        .put("cap", result.capabilities)
                        .put("level", result.level);
                    jsonArray.put(jsonObject);
                }
                report.put("ApScanResults", jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes what the scan listener gathered since the last clear; with nothing found it
         * stores an empty array.
         */
        private void addBroadcastDevices() {
            try {
                JSONArray jsonArray = new JSONArray();
                for (DeviceScanResult deviceScanResult : devicesFound.values()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("devSSID", deviceScanResult.ssid)
                        .put("devID", deviceScanResult.deviceId)
                        .put("devType", deviceScanResult.type)
                        .put("randomStr", deviceScanResult.randomCode)
                        .put("udpVersion", deviceScanResult.udpVersion);
                    jsonArray.put(jsonObject);
                }
                report.put("BroadcastReceive", jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 实时监控到的设备
        private DeviceScanner.ScanListener scanListener = new DeviceScanner.ScanListener() {
            @Override
            public void onDeviceFound(DeviceScanResult deviceScanResult) {
                // Results arriving after stop are dropped here, even if the listener is still
                // registered.
                if (active) {
                    devicesFound.put(deviceScanResult.sn, deviceScanResult);
                }
            }
        };
    }

    public final int getState() {
        return state;
    }

    /**
     * Called by DeviceConfigManager.startConfig, whose return value is this method's result;
     * resume calls checkPrerequisites only in WAITING, and stop calls cancelConfig.
     */
    protected abstract boolean startConfig(ContextParams params,
        MSmartStepDataCallback<Bundle> callback);

    protected abstract boolean checkPrerequisites();

    protected abstract void cancelConfig();

    protected static MSmartErrorMessage createErrorMessage(
        int top, int sub, String message) {
        // Extras are always null on messages built here.
        MSmartErrorMessage errorMessage = new MSmartErrorMessage();
        errorMessage.setErrorCode(top)
            .setSubErrorCode(sub)
            .setErrorMessage(message)
            .setExtras(null);
        return errorMessage;
    }

    protected static MSmartErrorMessage createErrorMessageFromCode(
        int errorCode, String message) {
        // Uses one code for both levels; for example, code 5 gives errorCode 5 and subErrorCode 5.
        return createErrorMessage(errorCode, errorCode, message);
    }

    public DeviceConfigurator() {
        // Each instance takes its DeviceTypeDao from DatabaseManager and starts with an inactive
        // session.
        deviceTypeDao = DatabaseManager.getInstance().getDeviceTypeDao();
        session = new ConfigSession();
    }

    /**
     * Activates the found appliance in the current family through the internal bind event (16386),
     * as the LAN add's ACTIVE_DEVICE step does; on success the device takes the id in the answer.
     * Null or a code-0 message means it was activated.
     */
    protected static MSmartErrorMessage activate(Device device) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putString("familyID", SdkConfig.getInstance().defaultFamilyId);
        MSmartErrorMessage error = EventDispatcher.getInstance().interceptEvent(new MSmartEvent(16386, "Bind Device", bundle));
        // Extras are read only from a code-0 answer; only the returned deviceID is copied onto the
        // caller's device, and its other fields stay as they were.
        Bundle extras = error != null && error.getErrorCode() == 0 ? error.getExtras() : null;
        Device activated = extras == null ? null : (Device) extras.getSerializable("device");
        if (activated != null) {
            device.deviceID = activated.deviceID;
        }
        return error;
    }

    /**
     * Ends a run whose device was activated in the family: the run's record goes to the log and
     * the app gets the device.
     */
    protected final void reportActivated(Device device) {
        // FINISHED is set first, so DeviceConfigManager no longer sees this flow as running or
        // waiting. session.stop supplies the duration, or 0 if no session was active.
        state = ConfigState.FINISHED;
        LogUploader.getInstance().enqueue(ReportBuilder.buildConfigRecord(deviceMode, device.deviceType, session.stop()));
        final Bundle bundle = new Bundle();
        bundle.putString("deviceName", device.deviceName);
        bundle.putString("deviceID", device.deviceID);
        bundle.putString("deviceType", device.deviceType);
        bundle.putString("deviceSubType", device.deviceSubtype);
        bundle.putString("deviceSSID", device.deviceSSID);
        bundle.putString("deviceSN", device.deviceSN);
        bundle.putBoolean("isAdded", true);
        bundle.putBoolean("isActivated", true);
        // True when either the LAN or the WAN online flag is set.
        bundle.putBoolean("isOnline", device.isLanOnline || device.isWanOnline);
        // The bundle is built on the calling thread; dataCallback is read only when the task runs
        // on the main thread, so nothing is delivered if it is null then.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataCallback != null) {
                    dataCallback.onComplete(bundle);
                }
            }
        });
    }
}
