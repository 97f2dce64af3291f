/*
 * Handles the result of joining the device's own access point during AP configuration. Each
 * handler first checks that the shared ApConfigStep is still RUNNING, so results that arrive after
 * the run has stopped are dropped. Success posts a StepMessage through the step's handler that
 * advances to FIND_DEVICE_IN_AP at the next step index. Failure starts a NetworkReconnect on the
 * stored AP SSID and, in the same call, passes that reconnect together with an error mapped from
 * the failure code to ApConfigStep.handleRecoveryFailure. The reconnect's own callbacks then
 * either advance to device search or report a generic AP failure.
 */
package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConnectApCallback implements MSmartCallback {

    /**
     * Shared stage whose apStep holds the run state, the current step, the Wi‑Fi details and the
     * message handler that every handler here reads or writes.
     */
    final ApConfigStep.ApStage stage;

    ConnectApCallback(ApConfigStep.ApStage stage) {
        this.stage = stage;
    }

    @Override
    public final void onComplete() {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 连接设备AP成功发送搜索指令
            Logger.logInfo("Connect AP success");
            // The next index is derived from the current step, so a current index of 3 yields a
            // message for index 4.
            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                    stage.apStep.currentStep.index + 1,
                    2,
                    MSmartDeviceConfigStep.FIND_DEVICE_IN_AP
            );
            stage.apStep.handler.sendMessage(msg.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage errMessage) {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // The reconnect is aimed at wifi.apSsid as it stands now; its success path below may
            // overwrite that field with the SSID the phone is actually connected to.
            final ApConfigStep.NetworkReconnect reconnect =
                    stage.apStep.new NetworkReconnect(stage.apStep.currentStep, stage.apStep.wifi.apSsid);
            reconnect.start(
                    new MSmartCallback() {
                        @Override
                        public void onComplete() {
                            // 连接设备AP成功发送搜索指令
                            if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
                                // After a successful reconnect the connected SSID is read back and
                                // stored without the surrounding double quotes that
                                // WifiInfo.getSSID adds to UTF-8 names; if getConnectionInfo
                                // returns null, the previous apSsid is kept.
                                WifiInfo wifiInfo = AppContextHolder.getInstance().getWifiManager().getConnectionInfo();
                                if (null != wifiInfo) {
                                    stage.apStep.wifi.apSsid = DeviceUtils.stripQuotes(wifiInfo.getSSID());
                                }

                                ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                                        stage.apStep.currentStep.index + 1,
                                        2,
                                        MSmartDeviceConfigStep.FIND_DEVICE_IN_AP
                                );
                                stage.apStep.handler.sendMessage(msg.toMessage());
                            }
                        }

                        @Override
                        public void onError(MSmartErrorMessage errMessage) {
                            // The failure is reported only while RUNNING, so a run that has
                            // already stopped gets no late error from the reconnect.
                            if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
                                // 连接设备AP失败，通知配网失败
                                MSmartErrorMessage connectFailure = new MSmartErrorMessage(
                                        SmartErrorCodes.CODE_CONNECT_AP_FAILED,
                                        "Connect device AP failed!", null);
                                ApConfigStep.handleRecoveryFailure(
                                        stage.apStep, connectFailure, reconnect);
                            }
                        }
                    }
            );

            // 连接设备AP失败，可能是密码不正确或超时或wifi未打开，根据错误码分别处理
            if (-4 == errMessage.getErrorCode()) {
                Logger.logError("Connect AP failed as password wrong!");
                // Each mapped error pairs the general CODE_CONNECT_AP_FAILED with a detail code;
                // for example, -4 becomes CODE_CONNECT_AP_FAILED plus CODE_CONNECT_AP_PWD_WRONG.
                // This runs right after reconnect.start returns, so recovery handling begins while
                // the reconnect is already under way.
                MSmartErrorMessage connectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_CONNECT_AP_FAILED,
                                SmartErrorCodes.CODE_CONNECT_AP_PWD_WRONG,
                                "AP password wrong!"
                        );
                ApConfigStep.handleRecoveryFailure(stage.apStep, connectFailure, reconnect);
            } else if (-1 == errMessage.getErrorCode()) {
                Logger.logError("Connect AP timeout!");
                MSmartErrorMessage connectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_CONNECT_AP_FAILED,
                                SmartErrorCodes.CODE_CONNECT_AP_TIMEOUT,
                                "Connect device AP timeout!");
                ApConfigStep.handleRecoveryFailure(stage.apStep, connectFailure, reconnect);
            } else if (-3 == errMessage.getErrorCode()) {
                Logger.logError("Connect AP failed as wifi not enable!");

                MSmartErrorMessage connectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_CONNECT_AP_FAILED,
                                SmartErrorCodes.CODE_CONNECT_AP_WIFI_NOT_ENABLE,
                                "Wifi not enable!"
                        );
                ApConfigStep.handleRecoveryFailure(stage.apStep, connectFailure, reconnect);
            } else {
                // Any code other than -4, -1 or -3 lands here, and the error carries only the
                // general code, with no detail code and a null third argument.
                Logger.logError("Connect AP failed as net id is -1!");
                MSmartErrorMessage connectFailure =
                        new MSmartErrorMessage(SmartErrorCodes.CODE_CONNECT_AP_FAILED,
                                "Connect device AP failed!", null);
                ApConfigStep.handleRecoveryFailure(stage.apStep, connectFailure, reconnect);
            }
        }
    }
}
