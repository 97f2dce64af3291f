/*
 * Drives the Wi‑Fi enable step of AP configuration. When enabling succeeds while the shared step
 * is RUNNING, a StepMessage advancing to CONNECT_ROUTER is posted. On failure, an
 * EnableWifiStateChecker is started with this callback and the current step, and the same checker
 * is passed with a CODE_ENABLE_WIFI_FAILED error to ApConfigStep.handleRecoveryFailure. The
 * checker's callbacks either advance to CONNECT_ROUTER or report the same failure.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class EnableWifiCallback implements MSmartCallback {

    final ApConfigStep.ApStage stage;

    EnableWifiCallback(ApConfigStep.ApStage stage) {
        this.stage = stage;
    }

    @Override
    public final void onComplete() {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 打开wifi成功，开始连接路由器
            Logger.logInfo("Enable wifi success");
            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                    stage.apStep.currentStep.index + 1,
                    0,
                    MSmartDeviceConfigStep.CONNECT_ROUTER
            );
            stage.apStep.handler.sendMessage(msg.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage errMessage) {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 打开wifi失败，根据wifi恢复机制进行重试，并根据结果进行下一步操作
            Logger.logInfo("Enable wifi failed: " + errMessage);
            // This error is built before the checker starts and is used only by the immediate
            // handleRecoveryFailure call below; the inner onError builds its own instance.
            MSmartErrorMessage enableWifiFailure = new MSmartErrorMessage(
                    SmartErrorCodes.CODE_ENABLE_WIFI_FAILED,
                    "Enable wifi timeout", null);

            final EnableWifiStateChecker enableChecker =
                    new EnableWifiStateChecker(this, stage.apStep.currentStep);
            enableChecker.start(
                    new MSmartCallback() {
                        // The checker's callbacks do not re-check the RUNNING state.
                        @Override
                        public void onComplete() {
                            // 打开wifi成功，开始连接路由器
                            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                                    stage.apStep.currentStep.index + 1,
                                    0,
                                    MSmartDeviceConfigStep.CONNECT_ROUTER
                            );
                            stage.apStep.handler.sendMessage(msg.toMessage());
                        }

                        @Override
                        public void onError(MSmartErrorMessage errMessage) {
                            // 打开wifi失败，最终通知配网失败
                            MSmartErrorMessage enableWifiFailure = new MSmartErrorMessage(
                                    SmartErrorCodes.CODE_ENABLE_WIFI_FAILED,
                                    "Enable wifi timeout", null);
                            ApConfigStep.handleRecoveryFailure(stage.apStep, enableWifiFailure,
                                    enableChecker);
                        }
                    });
            // This runs right after start returns, so recovery handling begins with the checker
            // already running.
            ApConfigStep.handleRecoveryFailure(stage.apStep, enableWifiFailure, enableChecker);
        }
    }
}
