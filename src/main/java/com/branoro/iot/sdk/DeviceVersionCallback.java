/*
 * Records the device version in the normal AP flow and then posts a StepMessage for
 * WRITE_WIFI_CONFIGURATION. A failed version query is not fatal, because onError advances to the
 * same step. A reply whose payload is too short leaves deviceVersion unchanged, but it still
 * advances.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;

import java.util.Arrays;

final class DeviceVersionCallback extends ResultCallback<VersionInfo> {

    final ApConfigStep.NormalStage stage;

    DeviceVersionCallback(ApConfigStep.NormalStage stage) {
        this.stage = stage;
    }

    @Override
    protected final void handle(TransportResult<VersionInfo> result) {
        // A null datagram, or a run that is no longer RUNNING, stops here without advancing.
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state && null != result.getDatagram()) {
            // 获取设备版本信息成功，需要保存才版本信息
            byte[] bytes = result.getDatagram().payload;
            // Payloads of 6 bytes or fewer are skipped, and longer ones keep only their first 6
            // bytes; for example, a 10-byte payload keeps bytes 0 to 5.
            if (null != bytes && bytes.length > 6) {
                bytes = Arrays.copyOfRange(result.getDatagram().payload, 0, 6);
                stage.apStep.deviceVersion = HexUtils.toHexString(bytes);
                Logger.logInfo(String.format(
                        "Get device version info success, device version: %s ",
                        stage.apStep.deviceVersion));
            }

            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                    stage.apStep.currentStep.index + 1,
                    2,
                    MSmartDeviceConfigStep.WRITE_WIFI_CONFIGURATION
            );
            stage.apStep.handler.sendMessage(msg.toMessage());
        }
    }

    /**
     * Unlike handle, this path does not check the RUNNING state before sending the next step.
     */
    @Override
    protected final void onError(int errCode, String errMessage) {
        // 获取设备版本信息失败，直接发送开始配网指令
        Logger.logWarn(String.format(
                "Get device version info failed,errMessage: %s ", errMessage));
        ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                stage.apStep.currentStep.index + 1,
                2,
                MSmartDeviceConfigStep.WRITE_WIFI_CONFIGURATION
        );
        stage.apStep.handler.sendMessage(msg.toMessage());
    }
}
