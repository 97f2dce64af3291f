/*
 * Runs LAN provisioning of one device as a chain of steps, each a ConfigStep sent as a what-1
 * message to a main-looper Handler whose callback is LanStepHandler. startConfig seeds deviceInfo
 * from LanConfigParams and queues step 1 of 5. The step handler and its reply callbacks then queue
 * each next step until reportError or reportComplete sets state to IDLE, disconnects the socket,
 * enqueues a report and posts the result to dataCallback through mainHandler. cancelConfig ends a
 * run from outside. state, currentStep, socket and deviceInfo are used both by handler code and by
 * callbacks on executor threads, and those callbacks recheck that state is RUNNING.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

/**
 * 局域网设备配网实现
 */
public final class LanDeviceConfigurator extends DeviceConfigurator {

    /**
     * Carries step messages to LanStepHandler on the main looper; they are ignored unless state is
     * RUNNING when they are handled.
     */
    Handler handler;

    /**
     * Sends the write-ID and basic-info requests over socket, using the default thread pool.
     */
    final TransportHelper requestSender;

    /**
     * Scan result from the first step; its ip and port are used for connecting and reconnecting,
     * and its type for the basic-info request.
     */
    DeviceScanResult foundDevice;
    Device deviceInfo;
    LanConfigParams config;
    /**
     * Connected channel, set once a connect succeeds; reportError, reportComplete and cancelConfig
     * disconnect it and set it to null.
     */
    DeviceChannel socket;
    /**
     * Replaced by each handled step message; callbacks derive the next index from it and decrement
     * its retryCount in place.
     */
    volatile ConfigStep currentStep;
    /**
     * Fixed at 5 by startConfig: find, connect, write ID, basic info and activate. A skipped ID
     * write still takes index 3.
     */
    volatile int totalStep;

    /**
     * Step messages are handled on the main thread because the handler uses the main looper with
     * LanStepHandler as its callback.
     */
    public LanDeviceConfigurator() {
        this.deviceMode = DeviceConfigManager.ConfigType.DIRECT;
        LanStepHandler stepHandler = new LanStepHandler(this);
        this.handler = new Handler(Looper.getMainLooper(), stepHandler);
        this.requestSender = new TransportHelper(ThreadPools.getDefaultExecutor());
    }

    /**
     * Returns false without changing anything while a run is WAITING or RUNNING. params must be a
     * LanConfigParams or the cast throws. deviceInfo starts from the caller's SSID, ID and SN, and
     * the scan result later overwrites these.
     */
    @Override
    protected boolean startConfig(ContextParams params, final MSmartStepDataCallback<Bundle> callback) {
        if (this.state == ConfigState.WAITING || this.state == ConfigState.RUNNING) {
            Logger.logError("Device ap config is running,can not start again!");
            return false;
        }

        Logger.logInfo("Start ap configuration: " + params.toString());
        this.config = (LanConfigParams) params;
        this.dataCallback = callback;
        this.deviceInfo = new Device();
        this.deviceInfo.deviceSSID = config.deviceSSID;
        this.deviceInfo.deviceID = config.deviceId;
        this.deviceInfo.deviceSN = config.deviceSN;

        this.totalStep = 5;
        this.state = ConfigState.RUNNING;
        // Step 1 gets retryCount 0, so retryStep gives up on its first failure.
        this.currentStep = new ConfigStep(1, 0, MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
        // state is set before this send because the handler drops messages when state is not
        // RUNNING.
        this.handler.sendMessage(currentStep.toMessage());
        this.session.start();
        return true;
    }


    /**
     * Always throws IllegalStateException.
     */
    @Override
    protected boolean checkPrerequisites() {
        throw new IllegalStateException("Not support method!");
    }

    /**
     * In-flight scanner, channel and transport callbacks are not cancelled; they see state IDLE
     * and stop.
     */
    @Override
    protected void cancelConfig() {
        Logger.logInfo("Stop add lan device");
        this.state = ConfigState.IDLE;
        this.session.stop();
        // Every step message uses what 1, so this drops any queued step.
        this.handler.removeMessages(1);
        if (this.socket != null) {
            this.socket.disconnect();
            this.socket = null;
        }

        this.currentStep = null;
        // Posted onStepChanged, onError and onComplete runnables check this field on the main
        // thread, so clearing it stops them reaching the caller.
        this.dataCallback = null;
    }

    /**
     * One step of a run: index is its 1-based position, step is its kind, and retryCount is the
     * number of retries left. Callers decrement retryCount in place on the same instance that its
     * messages carry.
     */
    final class ConfigStep {
        final int index;
        final MSmartDeviceConfigStep step;
        int retryCount;

        public ConfigStep(final int index, final int retryCount,
                          final MSmartDeviceConfigStep step) {
            this.index = index;
            this.retryCount = retryCount;
            this.step = step;
        }

        /**
         * A new Message on each call lets the same step be queued again on retry. The handler
         * reads only obj; arg1 and arg2 copy index and retryCount.
         */
        public final Message toMessage() {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = this.index;
            msg.arg2 = this.retryCount;
            msg.obj = this;
            return msg;
        }

        /**
         * retryCount is left out, so a step equals itself before and after retries.
         */
        @Override
        public final boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || this.getClass() != o.getClass()) {
                return false;
            }
            final ConfigStep that = (ConfigStep) o;
            return this.index == that.index
                    && this.step == that.step;

        }

        @Override
        public final String toString() {
            // Only the format pattern is lowercased, before formatting, so the step name keeps its
            // case: index 2, retry 0 and CONNECT_DEVICE give {step: 2, retry: 0,  stepname:
            // CONNECT_DEVICE}.
            return String.format("{Step: %d, retry: %d,  stepName: %s}"
                            .toLowerCase(),
                    this.index, this.retryCount, this.step.name());
        }
    }

    /**
     * Tells the session which step started, then posts onStepChanged to the caller. The bundle
     * reads currentStep, not the parameter; the handler passes currentStep, so both match.
     * stepName holds the enum ordinal.
     */
    final void notifyStepChanged(final ConfigStep step) {
        Logger.logInfo("Add lan device configure step update: " + step.toString());
        this.session.onStepStarted(step.step);
        if (dataCallback != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt("currentStep", currentStep.index);
            bundle.putInt("totalStep", this.totalStep);
            bundle.putInt("stepName", currentStep.step.ordinal());
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (dataCallback != null) {
                        dataCallback
                                .onStepChanged(totalStep, step.index,
                                        bundle);
                    }
                }
            });
        }
    }

    /**
     * Decrements first, then requeues the same step while the count stays at 0 or above. A step
     * made with 2 retries is requeued twice and its third failure returns false; a step made with
     * 0 returns false at once.
     */
    final boolean retryStep(ConfigStep step) {
        step.retryCount--;
        if (step.retryCount < 0) {
            return false;
        }
        this.handler.sendMessage(step.toMessage());
        return true;
    }

    /**
     * Ends the run with an error. state becomes IDLE first so pending callbacks stop. The report
     * gets the step context and the session's error info, the error carries the same context in
     * its extras, the socket is closed, and onError is posted. currentStep and config must be set.
     */
    final void reportError(final MSmartErrorMessage error) {
        Logger.logInfo("Add lan device configure failed: " + error);
        this.state = ConfigState.IDLE;
        this.session.onStepFailed(currentStep.step);
        // An empty type is reported when deviceInfo is null.
        String deviceType = this.deviceInfo != null ? this.deviceInfo.deviceType : "";
        final ErrorParams params = ReportBuilder.getInstance().buildConfigErrorReport(deviceMode, deviceType, error);
        params.put("familyID", this.config.familyId);
        params.put("deviceSSID", this.config.deviceSSID);
        params.put("cfgStep", "" + this.currentStep.index);
        params.put("totalStep", "" + this.totalStep);
        params.put("stepName", this.currentStep.step.name());
        if (this.session.errorInfo != null) {
            params.setExtras(this.session.errorInfo.toString());
        }
        LogUploader.getInstance().enqueue(params);

        final Bundle bundle = new Bundle();
        bundle.putInt("currentStep", this.currentStep.index);
        bundle.putInt("totalStep", this.totalStep);
        bundle.putInt("stepName", this.currentStep.step.ordinal());
        bundle.putBoolean("manualOperation", false);
        bundle.putString("deviceSSID", this.config.deviceSSID);
        // The caller reads the step position and SSID from these extras.
        error.setExtras(bundle);

        if (this.socket != null) {
            this.socket.disconnect();
            this.socket = null;
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataCallback != null) {
                    dataCallback.onError(error);
                }
            }
        });
    }

    /**
     * Ends the run successfully: stops the session and reports its record, closes the socket, and
     * posts onComplete with the device fields when a callback is set.
     */
    final void reportComplete() {
        Logger.logInfo("Add lan device configure complete");
        this.state = ConfigState.IDLE;
        String deviceType = this.deviceInfo != null ? this.deviceInfo.deviceType : "";
        final TypeParams params = ReportBuilder.getInstance().buildConfigRecord(deviceMode, deviceType,
                this.session.stop());
        LogUploader.getInstance().enqueue(params);

        if (this.socket != null) {
            this.socket.disconnect();
            this.socket = null;
        }

        if (dataCallback != null) {
            final Bundle bundle = new Bundle();
            if (this.deviceInfo != null) {
                bundle.putString("deviceName", this.deviceInfo.deviceName);
                bundle
                        .putString("deviceID",
                                this.deviceInfo.deviceID);
                bundle.putString("deviceType", this.deviceInfo.deviceType);
                bundle.putString("deviceSubType", this.deviceInfo.deviceSubtype);
                bundle.putString("deviceSSID", this.deviceInfo.deviceSSID);
                // Set to true without a check; in the shown flow this runs only after the bind
                // event succeeds.
                bundle.putBoolean("isAdded", true);
                bundle.putBoolean("isActivated", true);
                // Online when either the LAN flag or the WAN flag is set.
                bundle.putBoolean("isOnline", this.deviceInfo.isLanOnline || this.deviceInfo.isWanOnline);
                bundle.putString("deviceSN", this.deviceInfo.deviceSN);
            }

            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (dataCallback != null) {
                        dataCallback.onComplete(bundle);
                    }
                }
            });
        }
    }
}
