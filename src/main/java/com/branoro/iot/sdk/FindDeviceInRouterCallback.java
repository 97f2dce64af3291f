/*
 * Handles the search for the configured device on the router's network in the normal AP flow. On
 * success it merges the found Device into the shared device record, filling mostly blanks or
 * placeholder values. It then builds the device name, stores the router credentials in
 * DeviceRegistry and posts an ACTIVE_DEVICE StepMessage. On failure it unregisters the scanner and
 * disconnects Wi‑Fi, then either lets shouldRetry retry or reports
 * CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT.
 */
package com.branoro.iot.sdk;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;

final class FindDeviceInRouterCallback implements MSmartDataCallback {

    final ApConfigStep.NormalStage stage;

    FindDeviceInRouterCallback(ApConfigStep.NormalStage stage) {
        this.stage = stage;
    }

    @Override
    public final void onError(MSmartErrorMessage errMessage) {
        DeviceScanner.getInstance().unregisterReceiver();
        // The disconnect runs even when the run is no longer RUNNING.
        AppContextHolder.getInstance().getWifiManager().disconnect();
        if (DeviceConfigurator.ConfigState.RUNNING == stage.apStep.state) {
            // 搜索路由器下设备失败，根据重试机制是否需要重试
            if (ApConfigStep.shouldRetry(stage.apStep, stage.apStep.currentStep)) {
                Logger.logWarn("Find device in router failed,retry it!");
            } else {
                List<ScanResult> scanResults = AppContextHolder.getInstance().getWifiManager().getScanResults();
                // Only the number of visible networks is logged, and a null list counts as 0.
                Logger.logInfo((scanResults == null ? 0 : scanResults.size()) + "----------");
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
            // An ID of "0" is treated as no ID. For example, a found ID "0" with a stored ID "123"
            // leaves "123" in place.
            if (!TextUtils.isEmpty(device.deviceID) && !device.deviceID.equals("0")) {
                stage.apStep.device.deviceID = device.deviceID;
            }
            // The serial number is overwritten without any emptiness check.
            stage.apStep.device.deviceSN = device.deviceSN;
            // The scan's type fills the record only when no type is stored yet and the scan value
            // is neither empty nor "0x00"; an existing type wins.
            if (TextUtils.isEmpty(stage.apStep.device.deviceType) && !TextUtils.isEmpty(device.deviceType)
                    && !device.deviceType.equalsIgnoreCase("0x00")) {
                stage.apStep.device.setDeviceType(device.deviceType);
            }

            // The subtype follows the same rule, with "0" as its placeholder.
            if (TextUtils.isEmpty(stage.apStep.device.deviceSubtype) && !TextUtils.isEmpty(device.deviceSubtype)
                    && !device.deviceSubtype.equals("0")) {
                stage.apStep.device.deviceSubtype = device.deviceSubtype;
            }
            if (!TextUtils.isEmpty(device.deviceProtocolVersion)) {
                stage.apStep.device.deviceProtocolVersion = device.deviceProtocolVersion;
            }

            // 当前SSID为空或以xxxx结尾时，使用搜索到的SSID
            if ((TextUtils.isEmpty(stage.apStep.device.deviceSSID)
                    || stage.apStep.device.deviceSSID.toLowerCase().endsWith("xxxx"))
                    && !TextUtils.isEmpty(device.deviceSSID)) {
                stage.apStep.device.deviceSSID = device.deviceSSID;
            }

            // After merging, an empty or "0x00" type falls back to the type parsed from the SSID,
            // which may be the SSID just taken from the scan.
            if (TextUtils.isEmpty(stage.apStep.device.deviceType)
                    || stage.apStep.device.deviceType.equalsIgnoreCase("0x00")) {
                stage.apStep.device.setDeviceType(DeviceUtils.parseTypeFromSsid(stage.apStep.device.deviceSSID));
            }

            String deviceName = "";
            // The name starts from the DAO's type name, or from an empty string when the type has
            // no entry, and buildDeviceKey combines it with the serial number and SSID.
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

            // The router SSID and password are handed to DeviceRegistry before activation is
            // requested.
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
