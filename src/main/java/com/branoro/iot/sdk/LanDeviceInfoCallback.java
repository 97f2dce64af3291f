/*
 * Handles the device's reply to the basic-info request of the GET_DEVICE_BASIC_INFO step. On
 * success it sets deviceInfo's type and subtype and queues ACTIVE_DEVICE with retryCount 2. On
 * failure, a disconnect with retries left reconnects and reruns the step, and a timeout still
 * moves on to activation. Other codes end the run through reportError with a matching subcode.
 * Both paths do nothing unless state is RUNNING, so replies that arrive after a cancel or a
 * failure are dropped.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class LanDeviceInfoCallback extends ResultCallback<ParamResponse> {
    /**
     * Step handler that sent the request; it gives access to the configurator and to sendStep.
     */
    final LanStepHandler owner;

    LanDeviceInfoCallback(LanStepHandler owner) {
        this.owner = owner;
    }

    @Override
    protected final void handle(TransportResult<ParamResponse> value) {
        if (DeviceConfigurator.ConfigState.RUNNING == this.owner.configurator.state) {
            // 设备类型，优先取通过ssid解析的类型，否则取设备返回的类型
            String deviceType = HexUtils.toHexString(value.getResult().functionCode);
            String deviceTypeBySsid = DeviceUtils.parseTypeFromSsid(this.owner.configurator.deviceInfo.deviceSSID);
            if (!TextUtils.isEmpty(deviceTypeBySsid)) {
                // The 0x prefix is stripped so the SSID value can be compared, ignoring case, with
                // the reply's hex text. If the SSID gives 0xAC and the reply gives AC, the reply's
                // text is kept; if the reply gives AB, AC is used. The second emptiness check
                // covers a value that held only the prefix.
                deviceTypeBySsid = deviceTypeBySsid.replace("0x", "");
                if (!TextUtils.isEmpty(deviceTypeBySsid) && !deviceTypeBySsid.equalsIgnoreCase(deviceType)) {
                    deviceType = deviceTypeBySsid;
                }
            }
            this.owner.configurator.deviceInfo.setDeviceType(deviceType);

            short subType = value.getResult().parameter;
            // The short parameter becomes a signed decimal string; for example, 5 gives "5".
            this.owner.configurator.deviceInfo.deviceSubtype = Short.toString(subType);
            Logger.logInfo(String.format("Get device a0 info success, device type: %s subType: %s", this.owner.configurator.deviceInfo.deviceType,
                    this.owner.configurator.deviceInfo.deviceSubtype));

            // 获取完成，激活设备
            LanDeviceConfigurator.ConfigStep nextStep = this.owner.configurator.new ConfigStep(1 + this.owner.configurator.currentStep.index, 2, MSmartDeviceConfigStep.ACTIVE_DEVICE);
            // The index goes one past the current step, 4 to 5 in a normal run.
            this.owner.configurator.handler.sendMessage(nextStep.toMessage());
        }
    }

    /**
     * Each branch below maps a negative transport code to its own subcode.
     */
    @Override
    protected final void onError(int error, String message) {
        if (DeviceConfigurator.ConfigState.RUNNING == this.owner.configurator.state) {
            // 检测是否有重试次数
            if (-104 == error && this.owner.configurator.currentStep.retryCount > 0) {
                this.owner.configurator.currentStep.retryCount--;
                // sendStep reconnects first if the socket is down, then requeues this same step.
                this.owner.sendStep(this.owner.configurator.currentStep);
                Logger.logWarn("Get device a0 info failed as socket disconnected,retry it!");
                return;
            }

            // A timeout does not end the run. Activation goes ahead with the type that deviceInfo
            // already holds and subtype 0.
            if (-102 == error) {
                Logger.logError("Get device a0 info timeout!");
                Logger.logInfo("Set device sub type 0 as timeout!");
                this.owner.configurator.deviceInfo.deviceSubtype = "0";
                // 忽略超时，激活设备
                LanDeviceConfigurator.ConfigStep nextStep = this.owner.configurator.new ConfigStep(1 + this.owner.configurator.currentStep.index, 2, MSmartDeviceConfigStep.ACTIVE_DEVICE);
                this.owner.configurator.handler.sendMessage(nextStep.toMessage());
            } else if (-103 == error) {
                Logger.logError("Get device a0 info failed as can not resolve response!");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_GET_A0_FAILED,
                        SmartErrorCodes.CODE_GET_A0D_RESOLVE_FAILED,
                        message);
                this.owner.configurator.reportError(err);
            } else if (-100 == error) {
                Logger.logError("Get device a0 info failed as interrupted!");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_GET_A0_FAILED,
                        SmartErrorCodes.CODE_GET_A0_INTERRUPT,
                        message);
                this.owner.configurator.reportError(err);
            } else if (-104 == error) {
                Logger.logError("Get device a0 info failed as socket disconnected!");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_GET_A0_FAILED,
                        SmartErrorCodes.CODE_GET_A0_DEVICE_DISCONNECT,
                        message);
                this.owner.configurator.reportError(err);
            } else {
                Logger.logError("Get device a0 info failed!");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessageFromCode(SmartErrorCodes.CODE_GET_A0_FAILED,
                        message);
                this.owner.configurator.reportError(err);
            }
        }
    }
}
