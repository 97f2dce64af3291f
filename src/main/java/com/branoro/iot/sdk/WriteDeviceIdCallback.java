/*
 * Handles the device's reply to the write-ID request of the WRITE_DEVICE_ID step. On success the
 * reply text becomes the device ID, both in deviceInfo and as the socket's sn, and
 * GET_DEVICE_BASIC_INFO is queued with 2 retries. On failure, a disconnect with retries left
 * reconnects and reruns the step. Every other case ends the run through reportError with a
 * matching subcode; unlike the basic-info reply, a timeout here is fatal. Nothing happens unless
 * state is RUNNING.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class WriteDeviceIdCallback extends ResultCallback<StringResponse> {

    /**
     * Step handler that sent the request; it gives access to the configurator and to sendStep.
     */
    final LanStepHandler owner;

    WriteDeviceIdCallback(LanStepHandler owner) {
        this.owner = owner;
    }

    @Override
    protected final void handle(TransportResult<StringResponse> value) {
        if (DeviceConfigurator.ConfigState.RUNNING == this.owner.configurator.state) {
            // The reply text is taken as the ID that the device now holds.
            String deviceId = value.getResult().text;
            Logger.logInfo("Write device id success: " + deviceId);

            // 12位ID需转换格式
            if (deviceId.length() == 12) {
                deviceId = HexUtils.formatDeviceId(deviceId);
            }

            this.owner.configurator.deviceInfo.deviceID = deviceId;
            // The socket's sn is updated so that later datagrams, such as the basic-info request,
            // are addressed by the new ID.
            this.owner.configurator.socket.setSn(deviceId);

            // 任务完成
            LanDeviceConfigurator.ConfigStep nextStep = this.owner.configurator.new ConfigStep(1 + this.owner.configurator.currentStep.index, 2, MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
            // The index goes one past the current step, 3 to 4 in a normal run.
            this.owner.configurator.handler.sendMessage(nextStep.toMessage());
        }
    }

    @Override
    protected final void onError(int error, String message) {
        if (DeviceConfigurator.ConfigState.RUNNING == this.owner.configurator.state) {
            // 检测是否有重试次数
            if (-104 == error && this.owner.configurator.currentStep.retryCount > 0) {
                // Shares the budget with the handler's disconnected branch: a step queued with 2
                // retries allows two reconnects in total.
                this.owner.configurator.currentStep.retryCount--;
                this.owner.sendStep(this.owner.configurator.currentStep);
                Logger.logError("Write device id failed as socket disconnect,retry connect it!");
                return;
            }

            // A timeout ends the run here, whereas the basic-info reply would move on.
            if (-102 == error) {
                Logger.logError("Write device id timeout");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_WRITE_ID_FAILED,
                        SmartErrorCodes.CODE_WRITE_ID_TIMEOUT,
                        message);
                this.owner.configurator.reportError(err);
            } else if (-103 == error) {
                Logger.logError("Write device id failed as can not resolve response");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_WRITE_ID_FAILED,
                        SmartErrorCodes.CODE_WRITE_ID_RESOLVE_FAILED,
                        message);
                this.owner.configurator.reportError(err);
            } else if (-100 == error) {
                Logger.logError("Write device id failed as interrupted");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_WRITE_ID_FAILED,
                        SmartErrorCodes.CODE_WRITE_ID_INTERRUPT,
                        message);
                this.owner.configurator.reportError(err);
            } else if (-104 == error) {
                Logger.logError("Write device id failed as socket disconnected!");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessage(SmartErrorCodes.CODE_WRITE_ID_FAILED,
                        SmartErrorCodes.CODE_WRITE_ID_DEVICE_DISCONNECT,
                        message);
                this.owner.configurator.reportError(err);
            } else {
                // Any other code gets the generic write-ID failure.
                Logger.logError("Write device id failed!");
                MSmartErrorMessage err = DeviceConfigurator.createErrorMessageFromCode(SmartErrorCodes.CODE_WRITE_ID_FAILED,
                        message);
                this.owner.configurator.reportError(err);
            }
        }
    }
}
