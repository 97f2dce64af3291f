/*
 * Declares the device-side operations: Wi-Fi configuration of a device, adding and activating it,
 * LAN scanning, state reads and writes, raw data sends, OTA checks and upgrades, and cloud device
 * list and info calls. Most methods return void and report through an MSmartCallback,
 * MSmartDataCallback or MSmartStepDataCallback, with results mostly carried in Bundles. The only
 * two that return a value directly are getConfigureTypeByQRCode and getDeviceState. Extending
 * MSmartConstant and MSmartKeyDefine puts their constants in scope for both callers and
 * implementers.
 */
package com.branoro.iot.sdk.openapi;

import android.net.wifi.ScanResult;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartConstant;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;
import com.branoro.iot.sdk.openapi.event.MSmartDeviceScanListener;

import java.util.List;
import java.util.Map;

public interface MSmartFamilyDeviceManager extends MSmartConstant, MSmartKeyDefine {


    /**
     * The two configure overloads differ in how the router is given: the first takes its Wi-Fi
     * ScanResult, the second its SSID and security string. Both report through a step callback
     * with Bundle results.
     */
    void startConfigureDevice(ScanResult apScanResult, String routerPwd, int configType, String deviceSsid, String deviceSn, Bundle params, MSmartStepDataCallback<Bundle> callback);

    void startConfigureDevice(String routerSsid, String routerPassword, String routerSecurity, int configType, String deviceSsid, String deviceSn, Bundle params, MSmartStepDataCallback<Bundle> callback);

    /**
     * resumeConfigureDevice and stopConfigureDevice take no arguments and no callback, so they can
     * only act on state that the implementing object holds.
     */
    void resumeConfigureDevice();


    void stopConfigureDevice();


    int getConfigureTypeByQRCode(String qrcode);

    void addDevice(String deviceId, String deviceSsid, String familyId, MSmartStepDataCallback<Bundle> callback);


    /**
     * Like the configure controls, stopAddDevice has no arguments and relies on state held by the
     * implementation.
     */
    void stopAddDevice();

    /**
     * Unlike addDevice, which reports through a step callback, this QR-code variant delivers one
     * Bundle through a plain data callback.
     */
    void add2GDeviceByQRCode(String qrCode, String familyId, MSmartDataCallback<Bundle> callback);

    void activeDevice(String sn, String familyId, MSmartCallback callback);

    void startScanLanDevice(int timeout, MSmartDataCallback<List<Bundle>> callback);

    void registerDeviceScanListener(final MSmartDeviceScanListener listener);

    void removeDeviceScanListener(final MSmartDeviceScanListener listener);

    void updateDeviceState(String deviceId, Map<String, String> properties, MSmartDataCallback<MSmartDeviceState> callback);

    /**
     * getDeviceState returns its result directly and has no source choice. queryDeviceState below
     * takes a fromServer flag and answers through a callback instead.
     */
    MSmartDeviceState getDeviceState(final String deviceId);

    void queryDeviceState(final String deviceId, final boolean fromServer, MSmartDataCallback<MSmartDeviceState> callback);


    /**
     * Data goes in and comes back as raw byte arrays, with no Bundle wrapping.
     */
    void sendDeviceData(final String deviceId, byte[] bytes, final MSmartDataCallback<byte[]> callback);


    void getDeviceTypeName(final String deviceType, MSmartDataCallback<Bundle> callback);

    void queryDeviceCurrentVer(String deviceSsid, final MSmartStepDataCallback<Bundle> callback);

    void checkOTAFirmware(String deviceId, final MSmartDataCallback<Bundle> callback);

    void queryDeviceOTAVersion(String deviceId, final MSmartDataCallback<List<Bundle>> callback);

    /**
     * startOTAUpdate takes the device SSID, a local firmware file and a reboot flag. startDeviceOTA
     * takes only the device id.
     */
    void startOTAUpdate(String deviceSsid, String filePath, boolean rebootAfterUpgrade, MSmartStepDataCallback<Bundle> callback);

    void startDeviceOTA(final String deviceId, final MSmartCallback callback);

    /**
     * getAllDeviceList takes no family id, whereas getFamilyDeviceList takes one; both deliver a
     * List of Bundles.
     */
    void getAllDeviceList(MSmartDataCallback<List<Bundle>> callback);


    void getFamilyDeviceList(String familyId, MSmartDataCallback<List<Bundle>> callback);

    void getDeviceByID(String deviceId, MSmartDataCallback<Bundle> callback);

    void getDeviceActiveInfo(String deviceId, MSmartDataCallback<Bundle> callback);

    void modifyDeviceInfo(String deviceId, String deviceName, String deviceDescription, MSmartCallback callback);

    void deleteDevice(String deviceId, MSmartCallback callback);

    void uploadDeviceProductCode(String deviceId, String productCode, final MSmartCallback callback);

    /**
     * The device is identified here by a parameter named applianceId, and the payload is passed as
     * a String.
     */
    void sendDataToBaseServer(String proType, String applianceId, String data, final MSmartDataCallback<Bundle> cb);


    /**
     * syncCloudData reports only success or failure, with no data result.
     */
    void syncCloudData(final MSmartCallback cb);
}
