/*
 * Runs router-mode configuration as a chain of callbacks: startConfig derives the random code and
 * starts MultiSender, the sender's completion calls findDevice, the DeviceFinder's result calls
 * addDevice, and activation ends in reportActivated or reportError. Each hop runs on another
 * thread or executor, so each one rechecks that state is still RUNNING and drops its result
 * otherwise. That check is what lets cancelConfig or an earlier error stop the chain. Step changes
 * and errors reach the caller through dataCallback, always posted to mainHandler.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

/**
 * 路由器配网 (multicast, "MSC"): while the phone stays on the router, MultiSender sends the
 * router's SSID and password with a random code made from the router's BSSID and the password;
 * the appliance joins the router and is found in its LAN (or through the cloud by that code),
 * then activated in the family. Three steps: WRITE_WIFI_CONFIGURATION, FIND_DEVICE_IN_ROUTER,
 * ACTIVE_DEVICE.
 */
public final class RouterConfigStep extends DeviceConfigurator {

    private static final int TOTAL_STEP = 3;

    private final MultiSender sender = new MultiSender();
    private MLConfigParams config;
    private volatile DeviceFinder finder;
    /**
     * The step last announced. reportError copies it into the error extras, so a failed device
     * search reports currentStep 2.
     */
    private volatile int stepIndex;

    public RouterConfigStep() {
        // This mode value goes into every config record and error report built by ReportBuilder.
        this.deviceMode = DeviceConfigManager.ConfigType.ROUTER;
    }

    /**
     * Returns false and changes nothing while a run is WAITING or RUNNING. Otherwise it takes the
     * callback, starts the session and returns true at once, and the sender's callback drives the
     * rest of the flow.
     */
    @Override
    protected boolean startConfig(ContextParams params, MSmartStepDataCallback<Bundle> callback) {
        if (this.state == ConfigState.WAITING || this.state == ConfigState.RUNNING) {
            Logger.logError("Device MSC config is running,can not start again!");
            return false;
        }
        Logger.logInfo("Start MSC configuration: " + params.toString());
        // The params must be MLConfigParams; any other type throws ClassCastException here, before
        // state is set.
        this.config = (MLConfigParams) params;
        this.dataCallback = callback;
        this.state = ConfigState.RUNNING;
        this.session.start();

        // The random code is built from the router's BSSID, which the phone is connected to.
        String bssid = config.routerBssid;
        // With no BSSID supplied, the current connection's BSSID is used. Its colons are stripped,
        // so aa:bb:cc:dd:ee:ff becomes aabbccddeeff; a null BSSID stays null, and a null password
        // becomes an empty string.
        if (TextUtils.isEmpty(bssid)) {
            bssid = AppContextHolder.getInstance().getWifiManager().getConnectionInfo().getBSSID();
        }
        config.setRandomCodeArray(RandomCodeGenerator.generateRandomCode(
                bssid == null ? null : bssid.replace(":", ""),
                config.routerPassword == null ? "" : config.routerPassword));

        notifyStep(1, MSmartDeviceConfigStep.WRITE_WIFI_CONFIGURATION);
        sender.startSend(config.routerSsid, config.routerPassword, config.randomCodeArray,
                new MSmartDataCallback<Void>() {
                    @Override
                    public void onComplete(Void data) {
                        findDevice();
                    }

                    @Override
                    public void onError(MSmartErrorMessage error) {
                        reportError(error);
                    }
                });
        return true;
    }

    /**
     * Nothing in this flow waits for the user, so resume only says whether it is running.
     */
    @Override
    protected boolean checkPrerequisites() {
        return ConfigState.RUNNING == state;
    }

    @Override
    protected void cancelConfig() {
        // Order matters: state goes to IDLE first so callbacks still in flight see a stopped run,
        // and dataCallback is cleared last so runnables already posted to mainHandler find it null
        // and report nothing.
        Logger.logInfo("Stop MSC configuration");
        this.state = ConfigState.IDLE;
        sender.stopSend();
        if (finder != null) {
            finder.stop();
        }
        this.session.stop();
        this.dataCallback = null;
    }

    private void findDevice() {
        if (ConfigState.RUNNING != state) {
            return;
        }
        notifyStep(2, MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
        DeviceScanner.getInstance().registerReceiver();
        finder = new DeviceFinder(config.deviceSn, null, config.randomCodeStr, 60 * 1000);
        if (TextUtils.isEmpty(config.deviceSn)) {
            // Without the SN the appliance is known by the SSID it advertised.
            finder.lanFilter = new LanScanner.DeviceFilter() {
                @Override
                public boolean accept(DeviceScanResult result) {
                    // Matching ignores case, so an advertised Device_AB12 matches a configured
                    // device_ab12. A result with no SSID, or a config with no deviceSsid, never
                    // matches.
                    return result.ssid != null && result.ssid.equalsIgnoreCase(config.deviceSsid);
                }
            };
        }
        finder.callback = new MSmartDataCallback<Device>() {
            @Override
            public void onComplete(Device device) {
                // Both callbacks release the scan receiver and the sender before the state check,
                // so these are freed even when the run was already cancelled.
                DeviceScanner.getInstance().unregisterReceiver();
                sender.stopSend();
                if (ConfigState.RUNNING == state) {
                    addDevice(device);
                }
            }

            @Override
            public void onError(MSmartErrorMessage error) {
                DeviceScanner.getInstance().unregisterReceiver();
                sender.stopSend();
                if (ConfigState.RUNNING == state) {
                    // Every finder error, whatever its cause, is reported as
                    // CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT.
                    reportError(createErrorMessageFromCode(CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT, "Find device in router timeout!"));
                }
            }
        };
        // The finder runs on the cached executor while the sender keeps sending. Only a finder
        // callback, a cancel or an error stops the sender.
        ThreadPools.getCachedExecutor().execute(finder);
    }

    /**
     * Activates the appliance in the current family (event 16386).
     */
    private void addDevice(final Device device) {
        notifyStep(3, MSmartDeviceConfigStep.ACTIVE_DEVICE);
        // The configured type is used only when discovery reports none, so a discovered type takes
        // precedence.
        if (TextUtils.isEmpty(device.deviceType) && !TextUtils.isEmpty(config.deviceType)) {
            device.setDeviceType(config.deviceType);
        }
        DeviceTypeName typeName = DeviceTypeDao.findByType(device.deviceType);
        device.deviceName = DeviceUtils.buildDeviceKey(typeName == null ? "" : typeName.deviceTypeName,
                device.deviceSN, device.deviceSSID);
        DeviceRegistry.setWifiCredentials(config.routerSsid, config.routerPassword);
        // Activation runs on the single-thread executor, so activations queue behind one another.
        // State is checked only after activate returns, so a cancel during activation lets the
        // call finish but suppresses its report; a null error or code 0 counts as success.
        ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MSmartErrorMessage error = activate(device);
                if (ConfigState.RUNNING != state) {
                    return;
                }
                if (error != null && error.getErrorCode() != 0) {
                    reportError(error);
                    return;
                }
                reportActivated(device);
            }
        });
    }

    /**
     * stepIndex is written at once on the calling thread, while the callback is posted. The bundle
     * carries the index, TOTAL_STEP and the step's enum ordinal under stepName.
     */
    private void notifyStep(final int index, MSmartDeviceConfigStep step) {
        stepIndex = index;
        session.onStepStarted(step);
        final Bundle bundle = new Bundle();
        bundle.putInt("currentStep", index);
        bundle.putInt("totalStep", TOTAL_STEP);
        bundle.putInt("stepName", step.ordinal());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataCallback != null) {
                    dataCallback.onStepChanged(TOTAL_STEP, index, bundle);
                }
            }
        });
    }

    private void reportError(final MSmartErrorMessage error) {
        Logger.logInfo("MSC configure failed: " + error);
        // State goes to IDLE first so the other pending stages stop at their RUNNING checks.
        // dataCallback is kept, so the error posted below still reaches the caller.
        state = ConfigState.IDLE;
        sender.stopSend();
        session.stop();
        LogUploader.getInstance().enqueue(ReportBuilder.buildConfigErrorReport(deviceMode, config.deviceType, error));
        Bundle bundle = new Bundle();
        // The extras tell the caller where the run failed: currentStep is the step last announced,
        // manualOperation is always false here, and deviceSSID comes from the config.
        bundle.putInt("currentStep", stepIndex);
        bundle.putInt("totalStep", TOTAL_STEP);
        bundle.putBoolean("manualOperation", false);
        bundle.putString("deviceSSID", config.deviceSsid);
        error.setExtras(bundle);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataCallback != null) {
                    dataCallback.onError(error);
                }
            }
        });
    }
}
