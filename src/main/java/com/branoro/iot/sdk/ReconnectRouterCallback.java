/*
 * Handles rejoining the router in the normal AP flow. While the shared step is RUNNING, success
 * logs how many networks the scan list holds and posts FIND_DEVICE_IN_ROUTER. Failure starts a
 * NetworkReconnect to the router SSID, maps the error code to a CODE_RECONNECT_ROUTER_FAILED error
 * and hands both to ApConfigStep.handleRecoveryFailure. The reconnect's callbacks either post
 * FIND_DEVICE_IN_ROUTER or report the generic reconnect failure.
 */
package com.branoro.iot.sdk;

import android.net.wifi.ScanResult;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;

final class ReconnectRouterCallback implements MSmartCallback {

    final ApConfigStep.NormalStage stage;

    ReconnectRouterCallback(ApConfigStep.NormalStage stage) {
        this.stage = stage;
    }

    @Override
    public final void onComplete() {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 恢复路由器连接成功，发送查找设备指令
            Logger.logInfo("Reconnect router success");
            List<ScanResult> scanResults = AppContextHolder.getInstance().getWifiManager().getScanResults();
            // Only the size of the scan list is logged, 0 when the list is null; the list is not
            // otherwise used.
            Logger.logInfo((scanResults == null ? 0 : scanResults.size()) + "----22------");
            // The next index is the current index plus one; for example, index 5 gives a message
            // for index 6.
            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                    stage.apStep.currentStep.index + 1,
                    2,
                    MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER
            );
            stage.apStep.handler.sendMessage(msg.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage errMessage) {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // A NetworkReconnect on the router SSID is started first. The same instance is then
            // handed to handleRecoveryFailure below together with the mapped error.
            final ApConfigStep.NetworkReconnect reconnect =
                    stage.apStep.new NetworkReconnect(stage.apStep.currentStep, stage.apStep.wifi.routerSsid);
            reconnect.start(
                new MSmartCallback() {
                    // These inner callbacks do not check the RUNNING state themselves, so they can
                    // advance or report after the run has stopped.
                    @Override
                    public void onComplete() {
                        // 恢复路由器连接成功，发送查找设备指令
                        ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                                stage.apStep.currentStep.index + 1,
                                2,
                                MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER
                        );
                        stage.apStep.handler.sendMessage(msg.toMessage());
                    }

                    @Override
                    public void onError(MSmartErrorMessage errMessage) {
                        // 恢复路由器连接失败，通知配网失败
                        MSmartErrorMessage recoveryFailure = new MSmartErrorMessage(
                                SmartErrorCodes.CODE_RECONNECT_ROUTER_FAILED,
                                "Reconnect router failed!", null);
                        ApConfigStep.handleRecoveryFailure(stage.apStep, recoveryFailure, reconnect);
                    }
                }
            );

            // 重连接口执行失败，根据错误码发送相应的错误恢复
            if (-4 == errMessage.getErrorCode()) {
                Logger.logError("Reconnect router failed as password wrong!");
                // The codes -4, -1 and -3 get detail codes (password wrong, timeout, Wi‑Fi not
                // enabled) under the general reconnect failure.
                MSmartErrorMessage routerConnectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_RECONNECT_ROUTER_FAILED,
                                SmartErrorCodes.CODE_RECONNECT_ROUTER_PWD_WRONG,
                                "Router password wrong!"
                        );
                ApConfigStep.handleRecoveryFailure(stage.apStep, routerConnectFailure, reconnect);
            } else if (-1 == errMessage.getErrorCode()) {
                Logger.logError("Reconnect router timeout!");
                MSmartErrorMessage routerConnectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_RECONNECT_ROUTER_FAILED,
                                SmartErrorCodes.CODE_RECONNECT_ROUTER_TIMEOUT,
                                "Reconnect router timeout!"
                        );
                ApConfigStep.handleRecoveryFailure(stage.apStep, routerConnectFailure, reconnect);
            } else if (-3 == errMessage.getErrorCode()) {
                Logger.logError("Reconnect router failed as wifi not enable!");
                MSmartErrorMessage routerConnectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_RECONNECT_ROUTER_FAILED,
                                SmartErrorCodes.CODE_RECONNECT_ROUTER_WIFI_NOT_ENABLE,
                                "Wifi not enable!"
                        );
                ApConfigStep.handleRecoveryFailure(stage.apStep, routerConnectFailure, reconnect);
            } else {
                // All other codes share the generic error with no detail code, the same error that
                // the inner onError builds.
                Logger.logError("Reconnect router failed as net id is -1!");
                MSmartErrorMessage recoveryFailure = new MSmartErrorMessage(
                        SmartErrorCodes.CODE_RECONNECT_ROUTER_FAILED,
                        "Reconnect router failed!", null);
                ApConfigStep.handleRecoveryFailure(stage.apStep, recoveryFailure, reconnect);
            }
        }
    }
}
