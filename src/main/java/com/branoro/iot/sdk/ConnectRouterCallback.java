/*
 * Handles the result of joining the user's router during AP configuration. While the shared step
 * is RUNNING, success records the router BSSID and posts a StepMessage that advances to
 * CONNECT_DEVICE_AP. Failure maps the error code to a CODE_CONNECT_ROUTER_FAILED error with an
 * optional detail code and passes it to ApConfigStep.handleRecoveryFailure. The reconnect's
 * callbacks either advance to CONNECT_DEVICE_AP or report a plain router failure through the same
 * recovery handler.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConnectRouterCallback implements MSmartCallback {

    final ApConfigStep.ApStage stage;

    ConnectRouterCallback(ApConfigStep.ApStage stage) {
        this.stage = stage;
    }

    @Override
    public final void onComplete() {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            Logger.logInfo("Connect router success");
            // The BSSID is read immediately after success, so it records the access point of the
            // router the phone has just joined, and it is kept in the shared wifi state.
            stage.apStep.wifi.bssid = AppContextHolder.getInstance().getWifiManager().getConnectionInfo().getBSSID();
            // The next index is the current index plus one; for example, step 1 leads to a message
            // for step 2 targeting CONNECT_DEVICE_AP.
            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                    stage.apStep.currentStep.index + 1,
                    0,
                    MSmartDeviceConfigStep.CONNECT_DEVICE_AP
            );
            stage.apStep.handler.sendMessage(msg.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage errMessage) {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // The NetworkReconnect targets the router SSID and is started before the error is
            // mapped. The same instance goes to handleRecoveryFailure.
            final ApConfigStep.NetworkReconnect reconnect =
                    stage.apStep.new NetworkReconnect(stage.apStep.currentStep, stage.apStep.wifi.routerSsid);
            reconnect.start(
                    new MSmartCallback() {
                        // Unlike the outer handlers, these reconnect callbacks do not re-check the
                        // RUNNING state before advancing or reporting failure.
                        @Override
                        public void onComplete() {
                            // 连接路由器成功，开始连接智能设备
                            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                                    stage.apStep.currentStep.index + 1,
                                    0,
                                    MSmartDeviceConfigStep.CONNECT_DEVICE_AP
                            );
                            stage.apStep.handler.sendMessage(msg.toMessage());
                        }

                        @Override
                        public void onError(MSmartErrorMessage errMessage) {
                            // 连接路由器失败，最终通知配网失败
                            MSmartErrorMessage routerConnectFailure =
                                    new MSmartErrorMessage(SmartErrorCodes.CODE_CONNECT_ROUTER_FAILED,
                                            "Connect router failed!", null);
                            ApConfigStep.handleRecoveryFailure(
                                    stage.apStep, routerConnectFailure, reconnect);
                        }
                    }
            );

            // 连接路由器失败，可能是密码不正确或超时或wifi未打开，根据错误码分别处理
            if (-4 == errMessage.getErrorCode()) {
                Logger.logError("Connect router failed as password wrong!");
                // The three recognised codes, -4, -1 and -3, are the only ones that get a detail
                // code (password wrong, timeout or Wi‑Fi not enabled) under the general router
                // failure.
                MSmartErrorMessage routerConnectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_CONNECT_ROUTER_FAILED,
                                SmartErrorCodes.CODE_CONNECT_ROUTER_PWD_WRONG,
                                "Router password wrong!"
                        );
                ApConfigStep.handleRecoveryFailure(stage.apStep, routerConnectFailure, reconnect);
            } else if (-1 == errMessage.getErrorCode()) {
                Logger.logError("Connect router timeout!");
                MSmartErrorMessage routerConnectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_CONNECT_ROUTER_FAILED,
                                SmartErrorCodes.CODE_CONNECT_ROUTER_TIMEOUT,
                                "Connect router timeout!"
                        );
                ApConfigStep.handleRecoveryFailure(stage.apStep, routerConnectFailure, reconnect);
            } else if (-3 == errMessage.getErrorCode()) {
                Logger.logError("Connect router failed as wifi not enable!");
                MSmartErrorMessage routerConnectFailure =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_CONNECT_ROUTER_FAILED,
                                SmartErrorCodes.CODE_CONNECT_ROUTER_WIFI_NOT_ENABLE,
                                "Wifi not enable!"
                        );
                ApConfigStep.handleRecoveryFailure(stage.apStep, routerConnectFailure, reconnect);
            } else {
                // Every other code, including any unexpected value, falls through to the plain
                // router failure with no detail code.
                Logger.logError("Connect router failed as net id is -1!");
                MSmartErrorMessage routerConnectFailure =
                        new MSmartErrorMessage(SmartErrorCodes.CODE_CONNECT_ROUTER_FAILED,
                                "Connect router failed!", null);
                ApConfigStep.handleRecoveryFailure(stage.apStep, routerConnectFailure, reconnect);
            }
        }
    }
}
