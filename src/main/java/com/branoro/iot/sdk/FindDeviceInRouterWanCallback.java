/*
 * Handles finding the device on the router or WAN after a ThirdGenStage has been chosen. Success
 * merges the found Device into the shared device record, builds its name, stores the router
 * credentials in DeviceRegistry and posts ACTIVE_DEVICE. Failure unregisters the scanner and then
 * either retries through shouldRetry or reports CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT. Compared with
 * the normal-stage router callback, it keeps Wi‑Fi connected on failure, accepts any non-empty ID
 * and never replaces the SSID or derives a type from it.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class FindDeviceInRouterWanCallback implements MSmartDataCallback {

    final ApConfigStep.ThirdGenStage stage;

    FindDeviceInRouterWanCallback(ApConfigStep.ThirdGenStage stage) {
        this.stage = stage;
    }

    @Override
    public final void onError(MSmartErrorMessage errMessage) {
        // Unlike the normal-stage callback, failure here does not disconnect Wi‑Fi.
        DeviceScanner.getInstance().unregisterReceiver();
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 搜索路由器下设备失败，根据重试机制是否需要重试
            if (ApConfigStep.shouldRetry(stage.apStep, stage.apStep.currentStep)) {
                Logger.logWarn("Find device in router failed,retry it!");
            } else {
                // 搜索不到设备，通知错误
                MSmartErrorMessage errorMessage = ApConfigStep.createErrorMessage(
                        SmartErrorCodes.CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT, "Find device in router timeout!"
                );
                ApConfigStep.notifyFailure(stage.apStep, errorMessage);
            }
        }
    }

    @Override
    public final void onComplete(Object data) {
        // 通过局域网搜索到设备，激活设备
        Device device = (Device) data;
        DeviceScanner.getInstance().unregisterReceiver();
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            Logger.logInfo("Find device in router or wan success");
            // Any non-empty ID replaces the stored one, including "0".
            if (!TextUtils.isEmpty(device.deviceID)) {
                stage.apStep.device.deviceID = device.deviceID;
            }
            stage.apStep.device.deviceSN = device.deviceSN;
            // The scan's type only fills an empty stored type, and it is ignored when empty or
            // "0x00".
            if (TextUtils.isEmpty(stage.apStep.device.deviceType) && !TextUtils.isEmpty(device.deviceType)
                    && !device.deviceType.equalsIgnoreCase("0x00")) {
                stage.apStep.device.setDeviceType(device.deviceType);
            }

            if (TextUtils.isEmpty(stage.apStep.device.deviceSubtype) && !TextUtils.isEmpty(device.deviceSubtype)
                    && !device.deviceSubtype.equals("0")) {
                stage.apStep.device.deviceSubtype = device.deviceSubtype;
            }
            if (!TextUtils.isEmpty(device.deviceProtocolVersion)) {
                stage.apStep.device.deviceProtocolVersion = device.deviceProtocolVersion;
            }

            // The stored SSID is used as it is, and there is no fallback type parsed from it, so
            // deviceType may still be empty when the name is looked up.
            String deviceName = "";
            DeviceTypeName deviceTypeName = DeviceTypeDao.findByType(stage.apStep.device.deviceType);
            if (null != deviceTypeName) {
                deviceName = deviceTypeName.deviceTypeName;
            }
            deviceName = DeviceUtils.buildDeviceKey(
                    deviceName,
                    stage.apStep.device.deviceSN,
                    stage.apStep.device.deviceSSID
            );
            stage.apStep.device.deviceName = deviceName;
            stage.apStep.device.deviceDescription = "";
            Logger.logInfo(stage.apStep.device.toString());

            // The router credentials are stored before the ACTIVE_DEVICE step is posted.
            DeviceRegistry.getInstance().setWifiCredentials(stage.apStep.wifi.routerSsid, stage.apStep.wifi.routerPassword);

            ApConfigStep.StepMessage msg = stage.apStep.new StepMessage(
                    stage.apStep.currentStep.index + 1,
                    0,
                    MSmartDeviceConfigStep.ACTIVE_DEVICE
            );
            stage.apStep.handler.sendMessage(msg.toMessage());
        }
    }
}
