/*
 * Processes the device's reply to the a0 info query in the normal AP flow. A successful reply
 * gives the device type from the response's function code and the subtype from its parameter; when
 * the type parsed from the SSID disagrees with the reply, the SSID value is used instead. A
 * StepMessage for GET_DEVICE_VERSION is then posted through the handler. Errors are split by code:
 * a socket disconnect with currentStep.index above 0 is retried, a timeout is either fatal or
 * treated as success depending on configType, and the other codes end the run through
 * ApConfigStep.notifyFailure. All of this happens only while the shared step is RUNNING.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class DeviceInfoCallback extends ResultCallback<ParamResponse> {

    final ApConfigStep.NormalStage stage;

    DeviceInfoCallback(ApConfigStep.NormalStage stage) {
        this.stage = stage;
    }

    @Override
    protected final void handle(TransportResult<ParamResponse> result) {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 获取设备a0信息成功，需要校验与SSID中解析的设备类型是否相同
            String deviceType = HexUtils.toHexString(result.getResult().functionCode);
            String ssidParseType = DeviceUtils.parseTypeFromSsid(stage.apStep.device.deviceSSID);
            if (!TextUtils.isEmpty(ssidParseType)) {
                // The "0x" prefix is removed and the comparison ignores case. For example, an SSID
                // type "0xAC" becomes "AC", matches a reply type "ac", and leaves the reply value
                // in place; a mismatch makes the SSID value win.
                ssidParseType = ssidParseType.replace("0x", "");
                // The second emptiness check covers an SSID type that was only "0x", which is
                // empty once the prefix is removed; in that case the reply type is kept.
                if (!TextUtils.isEmpty(ssidParseType) && !ssidParseType.equalsIgnoreCase(deviceType)) {
                    deviceType = ssidParseType;
                }
            }
            stage.apStep.device.setDeviceType(deviceType);
            // The subtype is stored as the decimal text of the signed short, so a parameter of -1
            // is stored as "-1".
            final short subType = result.getResult().parameter;
            stage.apStep.device.deviceSubtype = Short.toString(subType);
            Logger.logInfo(String.format(
                    "Get device a0 info success, device type: %s subType: %s",
                    stage.apStep.device.deviceType,
                    stage.apStep.device.deviceSubtype));
            // The StepMessage is built inside a posted Runnable, so currentStep.index is read when
            // the handler runs it, not when the reply arrives.
            stage.apStep.handler.post(new Runnable() {
                @Override
                public void run() {
                    ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                            stage.apStep.currentStep.index + 1,
                            2,
                            MSmartDeviceConfigStep.GET_DEVICE_VERSION
                    );
                    stage.apStep.handler.sendMessage(msg.toMessage());
                }
            });
        }
    }

    @Override
    protected final void onError(int errCode, String errMessage) {
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 获取设备a0信息失败，需要根据错误返回码进行重试验证和发送错误信息
            if (-104 == errCode
                    && stage.apStep.currentStep.index > 0) {
                stage.apStep.currentStep.retries--;
                stage.retry(stage.apStep.currentStep);
                Logger.logWarn("Get device a0 info failed as socket disconnected,retry it!");
            } else if (-102 == errCode) {
                Logger.logError("Get device a0 info timeout!");
                // 三代以上，设备无返回0a信息认为失败
                if (stage.apStep.configType > 1) {
                    MSmartErrorMessage errorMessage =
                            ApConfigStep.createErrorMessage(
                                    SmartErrorCodes.CODE_GET_A0_FAILED,
                                    SmartErrorCodes.CODE_GET_A0_TIMEOUT,
                                    errMessage
                            );
                    ApConfigStep.notifyFailure(stage.apStep, errorMessage);
                } else {
                    // 三代以下，设备无返回0a信息认为成功，设置子类型为0
                    stage.apStep.device.deviceSubtype = "0";
                    Logger.logInfo(String.format(
                            "Get device a0 info success, device type: %s subType: %s",
                            stage.apStep.device.deviceType,
                            stage.apStep.device.deviceSubtype));
                    stage.apStep.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                                    stage.apStep.currentStep.index + 1,
                                    2,
                                    MSmartDeviceConfigStep.GET_DEVICE_VERSION
                            );
                            stage.apStep.handler.sendMessage(msg.toMessage());
                        }
                    });
                }
            } else if (-103 == errCode) {
                // 获取设备a0信息失败，无法解析响应
                Logger.logError("Get device a0 info failed as can not resolve response!");
                MSmartErrorMessage errorMessage =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_GET_A0_FAILED,
                                SmartErrorCodes.CODE_GET_A0D_RESOLVE_FAILED,
                                errMessage
                        );
                ApConfigStep.notifyFailure(stage.apStep, errorMessage);
            } else if (-100 == errCode) {
                // 获取设备a0信息被中断
                Logger.logError("Get device a0 info failed as interrupted!");
                MSmartErrorMessage errorMessage =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_GET_A0_FAILED,
                                SmartErrorCodes.CODE_GET_A0_INTERRUPT,
                                errMessage
                        );
                ApConfigStep.notifyFailure(stage.apStep, errorMessage);
            } else if (-104 == errCode) {
                // 获取设备a0信息失败，socket已断开
                Logger.logError("Get device a0 info failed as socket disconnected!");
                MSmartErrorMessage errorMessage =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_GET_A0_FAILED,
                                SmartErrorCodes.CODE_GET_A0_DEVICE_DISCONNECT,
                                errMessage
                        );
                ApConfigStep.notifyFailure(stage.apStep, errorMessage);
            } else {
                Logger.logError("Get device a0 info failed!");
                MSmartErrorMessage errorMessage =
                        ApConfigStep.createErrorMessage(
                                SmartErrorCodes.CODE_GET_A0_FAILED,
                                errMessage
                        );
                ApConfigStep.notifyFailure(stage.apStep, errorMessage);
            }
        }
    }
}
