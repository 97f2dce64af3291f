/*
 * Handles the scan for the device while the phone is connected to the device's access point. Both
 * outcomes unregister the scanner's receiver first, whatever the run state. A found device's
 * serial number, ID, SSID, type, subtype and configType are copied into the shared step, and
 * configType selects the sub-stage: 2 installs a ThirdGenStage and any other value installs a
 * NormalStage. In either case a CONNECT_DEVICE StepMessage is sent and continueStep is called. A
 * failure is either retried via shouldRetry or ends the run with CODE_FIND_DEVICE_IN_AP_TIMEOUT.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class FindDeviceInApCallback implements MSmartDataCallback {

    final ApConfigStep.ApStage stage;

    FindDeviceInApCallback(ApConfigStep.ApStage stage) {
        this.stage = stage;
    }

    @Override
    public final void onError(MSmartErrorMessage errMessage) {
        DeviceScanner.getInstance().unregisterReceiver();
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 搜索设备失败，根据重试机制是否需要重试
            if (ApConfigStep.shouldRetry(stage.apStep, stage.apStep.currentStep)) {
                Logger.logWarn("Find device in AP timeout,retry it!");
            } else {
                MSmartErrorMessage errorMessage = ApConfigStep.createErrorMessage(
                        SmartErrorCodes.CODE_FIND_DEVICE_IN_AP_TIMEOUT, "Find device in AP timeout!"
                );
                ApConfigStep.notifyFailure(stage.apStep, errorMessage);
            }
        }
    }

    @Override
    public final void onComplete(Object data) {
        // 搜索到设备AP后连接该AP
        DeviceScanResult scanResult = (DeviceScanResult) data;
        DeviceScanner.getInstance().unregisterReceiver();
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 设置本次配网设备信息
            stage.apStep.scanResult = scanResult;
            stage.apStep.device.deviceSN = scanResult.sn;
            stage.apStep.device.deviceID = scanResult.deviceId;
            stage.apStep.device.deviceSSID = scanResult.ssid;
            // A type of 0 leaves any previously stored device type untouched, while the subtype
            // below is overwritten unconditionally.
            if (0 != scanResult.type) {
                stage.apStep.device.setDeviceType(HexUtils.toHexString(scanResult.type));
            }
            stage.apStep.device.deviceSubtype = Short.toString(scanResult.subType);
            // udpVersion becomes configType, which DeviceInfoCallback later compares against 1
            // when deciding whether an a0 timeout is fatal.
            stage.apStep.configType = scanResult.udpVersion;

            if (2 == stage.apStep.configType) {
                // 处理三代配网类型
                Logger.logInfo("Device ap configuration type is third generation!");
                // The new sub-stage is installed before the CONNECT_DEVICE message is sent and
                // before continueStep is called.
                stage.subStage = stage.apStep.new ThirdGenStage();

                ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                        stage.apStep.currentStep.index + 1,
                        2,
                        MSmartDeviceConfigStep.CONNECT_DEVICE
                );
                stage.apStep.handler.sendMessage(msg.toMessage());
                ApConfigStep.continueStep(stage.apStep);
            } else {
                // 处理普通配网类型
                Logger.logInfo("Device ap configuration type is normal!");
                stage.subStage = stage.apStep.new NormalStage();

                ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                        stage.apStep.currentStep.index + 1,
                        2,
                        MSmartDeviceConfigStep.CONNECT_DEVICE
                );
                stage.apStep.handler.sendMessage(msg.toMessage());
                ApConfigStep.continueStep(stage.apStep);
            }
        }
    }
}
