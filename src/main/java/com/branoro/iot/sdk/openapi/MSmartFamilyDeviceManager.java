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

/**
 * Implementations are registered in MSmartSDK under DEVICE_MANAGER_NAME only when
 * FeatureFlags.familyEnabled is set. Otherwise that key holds MSmartUserDeviceManagerProxy, so
 * casting the result to this interface depends on that flag.
 */
public interface MSmartFamilyDeviceManager extends MSmartConstant, MSmartKeyDefine {


    /**
     * The two configure overloads take different inputs. The first starts from a Wi-Fi ScanResult
     * plus IP version and address. The second takes gateway addresses, a device type, sn and
     * password. Both report through a step callback with Bundle results.
     */
    void startConfigureDevice(ScanResult scanResult, String ssid, int ipVer, String ipAddr, String mac, Bundle deviceInfo, MSmartStepDataCallback<Bundle> callback);

    void startConfigureDevice(String ssid, String gateIpAddr, String gateMacAddr, int deviceType, String sn, String password, Bundle deviceInfo, MSmartStepDataCallback<Bundle> callback);

    void resumeConfigureDevice();


    void stopConfigureDevice();


    /**
     * This returns its result directly, while the configure and add calls report through
     * callbacks.
     */
    int getConfigureTypeByQRCode(String qrcode);

    void addDevice(String wifiSSID, String wifiPWD, String qrCode, MSmartStepDataCallback<Bundle> callback);


    void stopAddDevice();

    void add2GDeviceByQRCode(String wifiSSID, String wifiPWD, MSmartDataCallback<Bundle> callback);

    void activeDevice(String snCode, String pwd, MSmartCallback callback);

    void startScanLanDevice(int ver, MSmartDataCallback<List<Bundle>> callback);

    void registerDeviceScanListener(final MSmartDeviceScanListener listener);

    void removeDeviceScanListener(final MSmartDeviceScanListener listener);

    void updateDeviceState(String deviceId, Map<String, String> properties, MSmartDataCallback<MSmartDeviceState> callback);

    /**
     * This returns synchronously. For a callback result whose source is chosen by fromServer, use
     * queryDeviceState.
     */
    MSmartDeviceState getDeviceState(final String deviceId);

    void queryDeviceState(final String deviceId, final boolean fromServer, MSmartDataCallback<MSmartDeviceState> callback);


    void sendDeviceData(final String deviceId, byte[] bytes, final MSmartDataCallback<byte[]> callback);


    void getDeviceTypeName(final String deviceId, MSmartDataCallback<Bundle> callback);

    void queryDeviceCurrentVer(String deviceId, final MSmartStepDataCallback<Bundle> callback);

    void checkOTAFirmware(String deviceId, final MSmartDataCallback<Bundle> callback);

    void queryDeviceOTAVersion(String deviceId, final MSmartDataCallback<List<Bundle>> callback);

    /**
     * startOTAUpdate takes an explicit url and an isMust flag. startDeviceOTA takes only the
     * device id.
     */
    void startOTAUpdate(String deviceId, String url, boolean isMust, MSmartStepDataCallback<Bundle> callback);

    void startDeviceOTA(final String deviceId, final MSmartCallback callback);

    void getAllDeviceList(MSmartDataCallback<List<Bundle>> callback);


    void getFamilyDeviceList(String lastDeviceID, MSmartDataCallback<List<Bundle>> callback);

    void getDeviceByID(String deviceId, MSmartDataCallback<Bundle> callback);

    void getDeviceActiveInfo(String deviceId, MSmartDataCallback<Bundle> callback);

    void modifyDeviceInfo(String deviceId, String newNickName, String description, MSmartCallback callback);

    void deleteDevice(String deviceId, MSmartCallback callback);

    void uploadDeviceProductCode(String deviceId, String productCode, final MSmartCallback callback);

    void sendDataToBaseServer(String path, String param1, String param2, final MSmartDataCallback<Bundle> cb);


    void syncCloudData(final MSmartCallback cb);
}
