/*
 * Implements the family-scoped device manager: configuring new devices onto Wi-Fi, binding them to
 * a family in the cloud, LAN discovery, control and state queries, firmware checks and updates,
 * and keeping the local tables in step with the cloud. Public calls either hand work to
 * DeviceConfigManager, DeviceCommandSender, FirmwareUpdater or a LanListScanner, or run an
 * AsyncTask on the inherited executor. That task's doInBackground makes blocking API calls and
 * writes the DAOs, and its onPostExecute reports through the callback on the main thread. Local
 * state lives in the device, family-device, user-family, family-info and type-name tables plus the
 * in-memory DeviceCache. Login and internal add or activate events arrive through checkEvent,
 * because the constructor registers the instance as an EventDispatcher interceptor. The login sync
 * wipes the previous session before fetching, while syncCloudData merges cloud data into what is
 * already stored.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.MSmartFamilyDeviceManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceState;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;
import com.branoro.iot.sdk.openapi.event.MSmartDeviceScanListener;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DAO fields deviceDao, accountDao, userDao and deviceTypeDao, along with mainHandler,
 * executor, apiClient, userApi, scanListeners and deviceListener, are not declared here, so they
 * come from AbstractDeviceManager. Each construction registers the new instance with the
 * EventDispatcher singleton.
 */
public final class FamilyDeviceManagerImpl extends AbstractDeviceManager implements MSmartFamilyDeviceManager {

    /**
     * Passed as the log tag only by some of the Logger calls below. The other calls log without a
     * tag, so searching logs by this tag misses them.
     */
    private final String tag = "MSmartFamilyDeviceManager";
    //用户家庭DAO
    UserFamilyTable familyDao = DatabaseManager.getInstance().getUserFamilyTable();
    //家庭设备字典DAO
    FamilyDeviceTable familyDeviceDao = DatabaseManager.getInstance().getFamilyDeviceTable();
    //家庭信息DAO
    private FamilyTable familyInfoDao = DatabaseManager.getInstance().getFamilyTable();
    /**
     * Homegroup client used only for the family-list request in syncDataAfterLogin and
     * syncAllData. Family devices come from apiClient.listHomegroups instead. It is assigned in
     * the constructor.
     */
    private HomegroupApi familyApi = null;

    /**
     * Fills the inherited DAO fields from the DatabaseManager singleton, then installs a
     * PushEventHandler and registers with EventDispatcher. After that, checkEvent can be called
     * even if no other method of this manager has run yet.
     */
    public FamilyDeviceManagerImpl() {
        accountDao = DatabaseManager.getInstance().getAccountTable();
        deviceTypeDao = DatabaseManager.getInstance().getDeviceTypeDao();
        userDao = DatabaseManager.getInstance().getUserTable();
        familyApi = new HomegroupApi();

        eventHandler = new PushEventHandler();
        // Every field that checkEvent and its handlers read is assigned either above or in a field
        // initializer, so this registration must stay last in the constructor.
        EventDispatcher.getInstance().addInterceptor(this);
    }

    /**
     * 配置设备
     *
     * @param apScanResult 目标路由器扫描结果
     * @param routerPwd    目标路由器密码
     * @param configType   配置方式
     * @param deviceSsid   设备ssid
     * @param deviceSn     设备sn
     * @param params       配置辅助参数(tsn等)
     * @param callback     过程回调
     */
    @Override
    public final void startConfigureDevice(final ScanResult apScanResult, final String routerPwd,
                                           final int configType, final String deviceSsid, final String deviceSn,
                                           final Bundle params, final MSmartStepDataCallback<Bundle> callback) {

        // Only one configuration may run at a time. A second start is refused at once, on the
        // caller's thread, with 12290 instead of being queued. The caller must call
        // stopConfigureDevice before starting again.
        if (DeviceConfigManager.getInstance().isRunning()) {
            Logger.logError("Configure is running,please stop it first!");
            callback.onError(new MSmartErrorMessage(12290, "Configure is running!", null));
            return;
        }

        // The config type picks the path. 6101 and 6116 build DeviceApConfigParams for
        // ConfigType.AP, and 6102 and 6117 build MLConfigParams for ConfigType.ROUTER. Any other
        // value fails with 12289 through the callback, on the caller's thread.
        switch (configType) {
            case 6101:
            case 6116: {
                DeviceApConfigParams apConfigParams = new DeviceApConfigParams();
                // The application context taken from SdkConfig is stored in the params, not the
                // SdkConfig context object itself.
                apConfigParams.setContext(SdkConfig.getInstance().context.getApplicationContext());
                apConfigParams.setExtra1(deviceSn);
                // Both the router SSID and the device SSID go through DeviceUtils.stripQuotes. The
                // router's security string is the scan result's capabilities field, passed through
                // unchanged.
                apConfigParams.setRouterSsid(DeviceUtils.stripQuotes(apScanResult.SSID));
                apConfigParams.setRouterSecurityParams(apScanResult.capabilities);
                apConfigParams.setRouterPassword(routerPwd);
                apConfigParams.setDeviceSsid(DeviceUtils.stripQuotes(deviceSsid));
                // The tsn entry is optional. On the AP path it becomes extra2, while deviceSn is
                // stored as extra1. A null Bundle or a missing key leaves extra2 unset.
                if (params != null && params.containsKey("tsn")) {
                    apConfigParams.setExtra2(params.getString("tsn"));
                }
                // The device's own security capabilities come from the inherited findScanResult,
                // looked up by the raw deviceSsid. If that lookup returns null, the device
                // security params are simply not set and configuration still starts.
                ScanResult scanResult = findScanResult(deviceSsid);
                if (scanResult != null) {
                    apConfigParams.setDeviceSecurityParams(scanResult.capabilities);
                }
                // A fresh random alphanumeric code is generated for each start, so two attempts
                // for the same device never reuse the params object or the code.
                apConfigParams.setRandomCode(RandomCodeGenerator.getInstance().generateRandomAlphanumeric());
                Logger.logInfo("Start configure ap device: " + apConfigParams.toString());
                DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigType.AP,
                        apConfigParams, callback);
                break;
            }

            // Unlike the AP path, the router BSSID is copied directly from the given scan result,
            // and tsn is stored as the device type rather than as an extra.
            case 6102:
            case 6117: {
                MLConfigParams mlConfigParams = new MLConfigParams();
                mlConfigParams.setContext(SdkConfig.getInstance().context.getApplicationContext());
                mlConfigParams.setDeviceSn(deviceSn);
                mlConfigParams.setRouterSsid(DeviceUtils.stripQuotes(apScanResult.SSID));
                mlConfigParams.setRouterSecurityParams(apScanResult.capabilities);
                mlConfigParams.setRouterPassword(routerPwd);
                mlConfigParams.setRouterBssid(apScanResult.BSSID);
                mlConfigParams.setDeviceSsid(DeviceUtils.stripQuotes(deviceSsid));
                if (params != null && params.containsKey("tsn")) {
                    mlConfigParams.setDeviceType(params.getString("tsn"));
                }
                Logger.logInfo("Start config MSC device: " + mlConfigParams.toString());
                DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigType.ROUTER,
                        mlConfigParams, callback);
                break;
            }

            // The callback's onError is called directly on the caller's thread, before any
            // asynchronous work has been queued.
            default: {
                Logger.logError("Start config device failed as invalid config type: " + configType);
                callback.onError(new MSmartErrorMessage(12289, "Invalid configure type", null));
            }
        }
    }

    /**
     * 配置设备
     *
     * @param routerSsid     目标路由器SSID
     * @param routerPassword 目标路由器密码
     * @param routerSecurity 目标路由器加密方式
     * @param configType     配置类型
     * @param deviceSsid     设备ssid
     * @param deviceSn       设备sn
     * @param params         配置辅助参数(tsn等)
     * @param callback       过程回调
     */
    @Override
    public final synchronized void startConfigureDevice(final String routerSsid, final String routerPassword,
                                                        final String routerSecurity, final int configType,
                                                        final String deviceSsid, final String deviceSn,
                                                        final Bundle params, final MSmartStepDataCallback<Bundle> callback) {
        // Same flow as the ScanResult overload, except the router's SSID and security arrive as
        // plain strings. This overload is synchronized on the instance, so it waits while
        // syncAllData, the login sync or an add/activate handler holds the lock.
        if (DeviceConfigManager.getInstance().isRunning()) {
            Logger.logError("Configure is running,please stop it first!");
            callback.onError(new MSmartErrorMessage(12290, "Configure is running!", null));
            return;
        }
        switch (configType) {
            case 6101:
            case 6116: {
                DeviceApConfigParams apConfigParams = new DeviceApConfigParams();
                // On the AP path, routerSecurity is stored exactly as given. No scan lookup is
                // made for the router, only for the device SSID below.
                apConfigParams.setContext(SdkConfig.getInstance().context.getApplicationContext());
                apConfigParams.setExtra1(deviceSn);
                apConfigParams.setRouterSsid(DeviceUtils.stripQuotes(routerSsid));
                apConfigParams.setRouterSecurityParams(routerSecurity);
                apConfigParams.setRouterPassword(routerPassword);
                apConfigParams.setDeviceSsid(DeviceUtils.stripQuotes(deviceSsid));
                if (params != null && params.containsKey("tsn")) {
                    apConfigParams.setExtra2(params.getString("tsn"));
                }
                ScanResult scanResult = findScanResult(deviceSsid);
                if (scanResult != null) {
                    apConfigParams.setDeviceSecurityParams(scanResult.capabilities);
                }
                apConfigParams.setRandomCode(RandomCodeGenerator.getInstance().generateRandomAlphanumeric());
                Logger.logInfo("Start configure ap device: " + apConfigParams.toString());
                DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigType.AP, apConfigParams, callback);
                break;
            }
            case 6102:
            case 6117: {
                MLConfigParams mlConfigParams = new MLConfigParams();
                mlConfigParams.setContext(SdkConfig.getInstance().context.getApplicationContext());
                mlConfigParams.setDeviceSn(deviceSn);
                mlConfigParams.setRouterSsid(DeviceUtils.stripQuotes(routerSsid));
                mlConfigParams.setRouterSecurityParams(routerSecurity);
                mlConfigParams.setRouterPassword(routerPassword);
                mlConfigParams.setDeviceSsid(DeviceUtils.stripQuotes(deviceSsid));
                if (params != null && params.containsKey("tsn")) {
                    mlConfigParams.setDeviceType(params.getString("tsn"));
                }
                // There is no ScanResult here, so the router BSSID is looked up by routerSsid
                // through findScanResult. When nothing matches, the BSSID stays unset and the
                // ROUTER config starts without it.
                ScanResult scanResult = findScanResult(routerSsid);
                if (scanResult != null) {
                    mlConfigParams.setRouterBssid(scanResult.BSSID);
                }
                Logger.logInfo("Start config MSC device: " + mlConfigParams.toString());
                DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigType.ROUTER, mlConfigParams, callback);
                break;
            }
            default: {
                Logger.logError("Start config device failed as invalid config type: " + configType);
                callback.onError(new MSmartErrorMessage(12289, "Invalid configure type", null));
            }
        }
    }

    /**
     * 恢复配置
     */
    @Override
    public final synchronized void resumeConfigureDevice() {
        // Resuming is accepted while DeviceConfigManager is either waiting or running. In any
        // other state it only logs an error and notifies no callback.
        if (!DeviceConfigManager.getInstance().isWaiting() && !DeviceConfigManager.getInstance().isRunning()) {
            Logger.logError("Resume configuration failed as config not running!");
            return;
        }
        DeviceConfigManager.getInstance().resume();
    }

    /**
     * 停止配置设备
     */
    @Override
    public final synchronized void stopConfigureDevice() {
        // Stops whatever DeviceConfigManager is running. stopAddDevice makes the same call, so
        // either method also ends a DIRECT add started by addDevice.
        DeviceConfigManager.getInstance().stop();
    }

    /**
     * Passes the QR code unchanged to the superclass. This override only redeclares the method as
     * final.
     */
    @Override
    public final int getConfigureTypeByQRCode(String qrcode) {
        return super.getConfigureTypeByQRCode(qrcode);
    }

    /**
     * 根据已配置好的可连网设备SSID，添加设备到家庭组
     *
     * @param deviceId     设备SN
     * @param deviceSsid   设备SSID
     * @param familyId     家庭组ID
     * @param stepCallback 过程回调
     */
    @Override
    public final void addDevice(final String deviceId, final String deviceSsid, final String familyId,
                                final MSmartStepDataCallback<Bundle> stepCallback) {
        // The family check reads the database, so it runs on the executor. doInBackground returns
        // null in every branch and there is no onPostExecute. All results, including the posted
        // 4945, reach stepCallback either through DeviceConfigManager or through mainHandler.
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            @Override
            protected MSmartErrorMessage doInBackground(Void... params) {
                // The family must be linked to the current user in the local user-family table. A
                // family that exists in the cloud but has not been synced locally is treated as
                // missing.
                UserFamily familyInfo = familyDao.findByFamilyAndUser(familyId, getUserId());
                if (familyInfo != null) {
                    LanConfigParams lanConfigParams = new LanConfigParams();
                    lanConfigParams.setDeviceId(deviceId);
                    lanConfigParams.setDeviceSSID(deviceSsid);
                    lanConfigParams.setFamilyId(familyId);
                    // Starts a DIRECT config from the executor thread using only the SN, SSID and
                    // family ID. Progress and the final result are delivered to stepCallback by
                    // DeviceConfigManager.
                    DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigType.DIRECT, lanConfigParams, stepCallback);
                } else {
                    final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4945, "Family not exist", null);
                    Logger.logWarn("Add device to family,but user has no such a family!");
                    // The error is posted to mainHandler so that stepCallback runs on the main
                    // thread, which is where AsyncTask results are delivered in the other methods.
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            stepCallback.onError(errorMessage);
                        }
                    });
                }
                return null;
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 停止添加设备
     */
    @Override
    public final void stopAddDevice() {
        DeviceConfigManager.getInstance().stop();
    }

    /**
     * 添加2G设备到家庭
     *
     * @param qrCode   设备二维码字符串
     * @param familyId 需要添加到的家庭ID
     * @param callback 添加后的设备信息
     */
    @Override
    public final void add2GDeviceByQRCode(final String qrCode, final String familyId, final MSmartDataCallback<Bundle> callback) {
        // The lookup and the cloud bind run on the executor. data is a field of the anonymous task
        // so that doInBackground can hand the result Bundle to onPostExecute, which runs on the
        // main thread.
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            Bundle data;

            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                // The family check comes first. For an unknown family, even an empty QR code
                // returns 4945 and does not reach the empty check below.
                if (familyDao.findByFamilyAndUser(familyId, getUserId()) != null) {
                    if (TextUtils.isEmpty(qrCode)) {
                        throw new IllegalArgumentException("Device sn and type is null!");
                    }
                    // The QR string is parsed as URL parameters. A cd parameter is used as the
                    // encrypted SN exactly as it is, and it takes priority over id when both are
                    // present.
                    Map<String, String> qrParams = DeviceUtils.parseUrl(qrCode);
                    String cryptSn = null;
                    if (qrParams.containsKey("cd")) {
                        cryptSn = qrParams.get("cd");
                    } else if (qrParams.containsKey("id")) {
                        // 去掉id值的前4位，剩余部分为加密SN
                        String idValue = qrParams.get("id");
                        // For an id value of ABCD1234, the crypt SN is 1234. A null value, or one
                        // shorter than four characters, gives null. Exactly four characters gives
                        // an empty string. Both cases fall through to the 4945 return below.
                        cryptSn = idValue == null || idValue.length() < 4 ? null : idValue.substring(4);
                    }
                    if (!TextUtils.isEmpty(cryptSn)) {
                        final ApiCall<ApplianceStatus> request = apiClient.bindApplianceBy2g(cryptSn, familyId);
                        // Passing null in place of a ResponseCallback and reading getResult
                        // straight away is the blocking form used in every background task here.
                        // queryDeviceOTAVersion and startDeviceOTA use the callback form instead.
                        ApiResponse<ApplianceStatus> httpTask = request.execute(null);
                        final HttpResponse<ApplianceStatus> response = httpTask.getResult();
                        if (response.isSuccess()) {
                            Logger.logDebug(tag, "Add 2G device by QR code success! ");
                            final ApplianceStatus result = response.data;
                            // The cloud returns the SN encrypted. It is decrypted with SdkConfig's
                            // dataKey so that local rows are keyed by the plain SN, the same key
                            // the sync routines use.
                            String deviceSn = CryptoUtils.decryptAesWithKey(result.applianceSn, SdkConfig.getInstance().dataKey);
                            Device device = deviceDao.findBySn(deviceSn);
                            // Insert or update by SN. Both branches write the same cloud fields,
                            // set LAN online to false, derive WAN online from onlineStatus equal
                            // to "1", and rebuild the SSID from the SN and type with
                            // DeviceUtils.buildDeviceName.
                            if (device == null) {
                                device = new Device();
                                device.setDeviceSN(deviceSn);
                                device.setDeviceID(result.applianceId);
                                device.setDeviceType(result.applianceType);
                                device.setDeviceSubtype(result.modelNumber);
                                device.setWanOnline("1".equals(result.onlineStatus));
                                device.setLanOnline(false);
                                device.setDeviceName(result.applianceName);
                                device.setDeviceSSID(DeviceUtils.buildDeviceName(deviceSn, result.applianceType));
                                deviceDao.insert(device);
                            } else {
                                device.setDeviceID(result.applianceId);
                                device.setDeviceType(result.applianceType);
                                device.setDeviceSubtype(result.modelNumber);
                                device.setWanOnline("1".equals(result.onlineStatus));
                                device.setLanOnline(false);
                                device.setDeviceName(result.applianceName);
                                device.setDeviceSSID(DeviceUtils.buildDeviceName(deviceSn, result.applianceType));
                                deviceDao.update(device);
                            }
                            // The family link is forced to this family and marked activated. This
                            // moves the device out of any other family it was linked to locally.
                            FamilyDevice familyDevice = familyDeviceDao.findByDeviceSn(deviceSn);
                            if (familyDevice == null) {
                                familyDevice = new FamilyDevice();
                                familyDevice.setDeviceSN(deviceSn);
                                familyDevice.setFamilyId(familyId);
                                familyDevice.setActivated(true);
                                familyDeviceDao.insert(familyDevice);
                            } else {
                                familyDevice.setFamilyId(familyId);
                                familyDevice.setActivated(true);
                                familyDeviceDao.update(familyDevice);
                            }
                            // The cache is registered only after both DB writes, so a failure
                            // earlier in doInBackground leaves the cache unchanged.
                            DeviceCache.getInstance().registerDevice(device);
                            // The result uses the same keys as getAllDeviceList's entries, but has
                            // no deviceDes or familyID. isAdded and isActivated are always true
                            // here.
                            data = new Bundle();
                            data.putString("deviceName", device.getDeviceName());
                            data.putString("deviceID", device.getDeviceID());
                            data.putString("deviceType", device.getDeviceType());
                            data.putString("deviceSubType", device.getDeviceSubtype());
                            data.putString("deviceSSID", device.getDeviceSSID());
                            data.putBoolean("isAdded", true);
                            data.putBoolean("isActivated", true);
                            // LAN online was just set to false above, so in practice isOnline
                            // reflects only the cloud's onlineStatus.
                            data.putBoolean("isOnline", device.isLanOnline() || device.isWanOnline());
                            data.putString("deviceSN", device.getDeviceSN());
                            return null;
                        } else {
                            Logger.logWarn(tag, "Add 2G device by QR code failed: " + response.toString());
                            // Cloud failures are converted by ErrorConverter, so their codes come
                            // from the HTTP response rather than from the fixed codes used for
                            // local checks.
                            return ErrorConverter.toErrorMessage(response);
                        }
                    }
                    Logger.logWarn("Add 2G device to family,but QRCode has a invalid crypt SN!");
                    return new MSmartErrorMessage(4945, "Family not exist", null);
                }
                Logger.logWarn("Add 2G device to family,but user has no such a family!");
                return new MSmartErrorMessage(4945, "Family not exist", null);
            }

            // Before the callback, a failure is queued to LogUploader as a type-4 error report.
            // The same pattern appears in activeDevice, checkOTAFirmware, modifyDeviceInfo,
            // deleteDevice, uploadDeviceProductCode and syncCloudData. The list and lookup tasks
            // further down skip it.
            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete(data);
                } else {
                    ReportBuilder.getInstance();
                    final ErrorParams errorParams = ReportBuilder.buildErrorReportWithType(4, errorMessage);
                    LogUploader.getInstance().enqueue(errorParams);
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 激活设备
     *
     * @param sn       设备SN
     * @param familyId 家庭ID
     * @param callback 过程回调
     */
    @Override
    public final void activeDevice(final String sn, final String familyId, final MSmartCallback callback) {
        // Binds a device already stored locally to the given family in the cloud, then fetches its
        // bind details to learn its activation and online state. Finally, it writes the new cloud
        // ID and state back to the cache and the DB.
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            @Override
            protected MSmartErrorMessage doInBackground(Void... params) {
                //执行来自本地的添加设备逻辑
                UserFamily familyInfo = familyDao.findByFamilyAndUser(familyId, getUserId());
                if (familyInfo != null) {
                    Device localDeviceInfo = deviceDao.findBySn(sn);
                    if (localDeviceInfo != null) {
                        // Only the stored SN, name, type and subtype are sent. The last three
                        // arguments are null here, whereas activeDeviceBySn passes the tsn as the
                        // sixth argument.
                        final ApiCall<ApplianceInfo> request = apiClient.bindAppliance(familyId, localDeviceInfo.getDeviceSN(),
                                localDeviceInfo.getDeviceName(), localDeviceInfo.getDeviceType(),
                                localDeviceInfo.getDeviceSubtype(), null, null, null);
                        ApiResponse<ApplianceInfo> httpTask = request.execute(null);
                        final HttpResponse<ApplianceInfo> response = httpTask.getResult();
                        if (response.isSuccess()) {
                            Logger.logDebug(tag, "Active device by SN success! ");
                            String deviceId = response.data.id;
                            final ApiCall<ApplianceDetail> detailRequest = apiClient.getApplianceBindInfo(deviceId);
                            ApiResponse<ApplianceDetail> detailHttpTask = detailRequest.execute(null);
                            final HttpResponse<ApplianceDetail> detailResponse = detailHttpTask.getResult();
                            // These are the defaults used when the detail request fails: not
                            // activated, and WAN online unchanged from the stored row. The bind
                            // itself still counts as success in that case, and only a warning is
                            // logged.
                            boolean activeStatus = false;
                            boolean onlineStatus = localDeviceInfo.isWanOnline();
                            if (detailResponse.isSuccess()) {
                                final ApplianceDetail data = detailResponse.data;
                                activeStatus = "1".equals(data.activeStatus);
                                onlineStatus = "1".equals(data.onlineStatus);
                            } else {
                                Logger.logWarn("Active device success,while request device bind info failed: " + detailResponse.toString());
                            }
                            // The link takes activeStatus as it stands. If the detail request
                            // failed, the device is linked to the family but left inactive.
                            FamilyDevice familyDevice = familyDeviceDao.findByDeviceSn(sn);
                            if (familyDevice == null) {
                                familyDevice = new FamilyDevice();
                                familyDevice.setDeviceSN(sn);
                                familyDevice.setFamilyId(familyId);
                                familyDevice.setActivated(activeStatus);
                                familyDeviceDao.insert(familyDevice);
                            } else {
                                familyDevice.setFamilyId(familyId);
                                familyDevice.setActivated(activeStatus);
                                familyDeviceDao.update(familyDevice);
                            }
                            // The cache is told the new cloud ID by SN before the DB row changes.
                            // Afterwards, both map this SN to deviceId, which is what the ID-based
                            // lookups below depend on.
                            DeviceCache.getInstance().updateDeviceId(localDeviceInfo.getDeviceSN(), deviceId);
                            localDeviceInfo.setDeviceID(deviceId);
                            localDeviceInfo.setWanOnline(onlineStatus);
                            deviceDao.update(localDeviceInfo);
                            return null;
                        } else {
                            Logger.logWarn(tag, "Active device by SN failed: " + response.toString());
                            return ErrorConverter.toErrorMessage(response);
                        }
                    } else {
                        final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4945, "Family not exist", null);
                        Logger.logWarn("Active device to family,but family have no such device in local");
                        return errorMessage;
                    }
                } else {
                    final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4945, "Family not exist", null);
                    Logger.logWarn("Active device to family,but user have no such family in local");
                    return errorMessage;
                }
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete();
                } else {
                    ReportBuilder.getInstance();
                    final ErrorParams errorParams = ReportBuilder.buildErrorReportWithType(4, errorMessage);
                    LogUploader.getInstance().enqueue(errorParams);
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 启动发现局域网设备
     */
    @Override
    public final void startScanLanDevice(int timeout, MSmartDataCallback<List<Bundle>> callback) {
        // Each call runs a new scanner on the default executor. Results are converted to bundles
        // and handed to the callback, and scanner errors are passed on.
        LanListScanner listScanner = new LanListScanner(timeout);
        listScanner.setCallback(new MSmartDataCallback<List<DeviceScanResult>>() {
            @Override
            public final void onError(MSmartErrorMessage errorMessage) {
                callback.onError(errorMessage);
            }

            @Override
            public final void onComplete(List<DeviceScanResult> data) {
                // Type names are loaded once per scan result into a map keyed by type string, so
                // each scanned device is named without a separate DB query.
                List<Bundle> list = new ArrayList<Bundle>(data.size());
                Map<String, String> deviceTypeMap = new HashMap<>();
                final List<DeviceTypeName> typeNameList = deviceTypeDao.findAll();
                for (DeviceTypeName typeName : typeNameList) {
                    deviceTypeMap.put(typeName.deviceType, typeName.deviceTypeName);
                }
                typeNameList.clear();
                for (DeviceScanResult result : data) {
                    Bundle bundle = new Bundle();
                    // Null entries in the scan list are skipped, so the returned list can be
                    // shorter than data.
                    if (result != null) {
                        bundle.putString("deviceID", result.deviceId);
                        bundle.putString("deviceSN", result.sn);
                        // The type is written as "0x" followed by HexUtils' hex output. A name is
                        // found only if the type table uses exactly this form as its key.
                        // Otherwise null is passed to buildDeviceKey as the type name.
                        String type = "0x" + HexUtils.toHexString(result.type);
                        bundle.putString("deviceType", type);
                        // The numeric subtype is turned into a decimal string, unlike the type,
                        // which is given in hex.
                        bundle.putString("deviceSubType", result.subType + "");
                        bundle.putString("deviceSSID", result.ssid);
                        bundle.putString("deviceName", DeviceUtils.buildDeviceKey(deviceTypeMap.get(type), result.sn, result.ssid));
                        bundle.putString("deviceIP", result.ip);
                        bundle.putString("deviceMAC", HexUtils.formatMac(result.mac));
                        list.add(bundle);
                    }
                }
                callback.onComplete(list);
            }
        });
        // Each scan runs on the default executor, while the scan started after the login sync uses
        // the single-thread executor.
        ThreadPools.getDefaultExecutor().execute(listScanner);
    }

    /**
     * 注册发现设备监听器
     *
     * @param deviceScanListener 发现设备监听器
     */
    @Override
    public final void registerDeviceScanListener(MSmartDeviceScanListener deviceScanListener) {
        // The shared deviceListener is attached to DeviceScanner only when the first listener goes
        // into an empty set, and only if that add succeeded. Later listeners are just added to
        // scanListeners.
        if (scanListeners.size() == 0) {
            if (scanListeners.add(deviceScanListener)) {
                DeviceScanner.getInstance().addListener(deviceListener);
            }
        } else {
            scanListeners.add(deviceScanListener);
        }
    }

    /**
     * 注销发现设备监听器
     *
     * @param deviceScanListener 发现设备监听器
     */
    @Override
    public final void removeDeviceScanListener(MSmartDeviceScanListener deviceScanListener) {
        // The scanner listener is detached only when this call actually removed something and the
        // set is now empty. Removing an unknown listener changes nothing.
        if (scanListeners.remove(deviceScanListener)) {
            if (scanListeners.size() == 0) {
                DeviceScanner.getInstance().removeListener(deviceListener);
            }
        }
    }

    /**
     * 更新属性状态
     *
     * @param deviceId 设备ID
     * @param params   属性值
     * @param callback 过程回调
     */
    @Override
    public final void updateDeviceState(final String deviceId, final Map<String, String> params, final MSmartDataCallback<MSmartDeviceState> callback) {
        // Both lookups run on the caller's thread, unlike the AsyncTask-based methods. The DB is
        // searched by ID and DeviceCache is searched by ID, and the cached object is preferred
        // when both exist.
        final Device device = deviceDao.findById(deviceId);
        final Device cachedDevice = DeviceCache.getInstance().getDeviceById(deviceId);
        if (device == null && cachedDevice == null) {
            // The not-found error, 4609, is posted to mainHandler, so it arrives asynchronously
            // even though the check itself was synchronous.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4609, "Device not exist!", null);
                    callback.onError(errorMessage);
                }
            });
            return;
        }
        if (cachedDevice != null) {
            DeviceCommandSender.getInstance().sendControlMap(cachedDevice, params, callback);
        } else {
            DeviceCommandSender.getInstance().sendControlMap(device, params, callback);
        }
    }

    /**
     * 获取设备状态
     *
     * @param deviceId 设备ID
     * @return 属性值
     */
    @Override
    public final MSmartDeviceState getDeviceState(final String deviceId) {
        // Returns synchronously. State is always read from DeviceCache by SN, and the DB row is
        // used only to supply the SN when the device is not cached. An unknown device gives null;
        // otherwise the result is whatever DeviceCache.getDeviceState returns for that SN.
        final Device device = deviceDao.findById(deviceId);
        final Device cachedDevice = DeviceCache.getInstance().getDeviceById(deviceId);
        if (cachedDevice != null) {
            return DeviceCache.getInstance().getDeviceState(cachedDevice.getDeviceSN());
        } else {
            if (device != null) {
                return DeviceCache.getInstance().getDeviceState(device.getDeviceSN());
            }
        }
        return null;
    }

    /**
     * 查询属性状态
     *
     * @param deviceId    设备ID
     * @param isExtraNeed 是否需要附加指令参数
     * @param callback    结果回调
     */
    @Override
    public final void queryDeviceState(final String deviceId, final boolean isExtraNeed, final MSmartDataCallback<MSmartDeviceState> callback) {
        // Uses the same lookup order and the same 4609 handling as updateDeviceState. isExtraNeed
        // is passed unchanged to DeviceCommandSender.queryDeviceState.
        final Device device = deviceDao.findById(deviceId);
        final Device cachedDevice = DeviceCache.getInstance().getDeviceById(deviceId);
        if (device == null && cachedDevice == null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4609, "Device not exist!", null);
                    callback.onError(errorMessage);
                }
            });
            return;
        }
        if (cachedDevice != null) {
            DeviceCommandSender.getInstance().queryDeviceState(cachedDevice, isExtraNeed, callback);
        } else {
            DeviceCommandSender.getInstance().queryDeviceState(device, isExtraNeed, callback);
        }
    }

    @Override
    public final void sendDeviceData(final String deviceId, final byte[] data, final MSmartDataCallback<byte[]> callback) {
        // Raw bytes go to DeviceCommandSender.sendRawData on the device chosen by the same
        // cache-first rule, and the reply comes back as bytes through the callback.
        final Device device = deviceDao.findById(deviceId);
        final Device cachedDevice = DeviceCache.getInstance().getDeviceById(deviceId);
        if (device == null && cachedDevice == null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4609, "Device not exist!", null);
                    callback.onError(errorMessage);
                }
            });
            return;
        }
        if (cachedDevice != null) {
            DeviceCommandSender.getInstance().sendRawData(cachedDevice, data, callback);
        } else {
            DeviceCommandSender.getInstance().sendRawData(device, data, callback);
        }
    }

    /**
     * 获取设备类型名称
     *
     * @param deviceType 设备类型
     * @param callback   设备名称
     */
    @Override
    public final void getDeviceTypeName(final String deviceType, final MSmartDataCallback<Bundle> callback) {
        // Only the local type table is read, and on the caller's thread. Both outcomes are posted
        // to mainHandler. Rows are inserted only by syncDataAfterLogin, so any type not loaded at
        // login yields 4613.
        final DeviceTypeName typeName = deviceTypeDao.findByType(deviceType);
        if (typeName != null) {
            final Bundle data = new Bundle();
            data.putString("deviceTypeName", typeName.deviceTypeName);
            data.putString("deviceType", typeName.deviceType);
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onComplete(data);
                }
            });
        } else {
            Logger.logWarn("Not found device type name: " + deviceType);
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onError(new MSmartErrorMessage(4613, "Device type invalid", null));
                }
            });
        }
    }

    /**
     * 获取设备当前版本
     *
     * @param deviceSsid 需要获取的设备SSID
     * @param callback   获取结果回调
     */
    @Override
    public final void queryDeviceCurrentVer(String deviceSsid, MSmartStepDataCallback<Bundle> callback) {
        // An empty SSID throws before the busy check. If the updater is busy, 4352 is returned on
        // the caller's thread. Otherwise the updater fields are set before updating and message
        // 3, in stage 1.
        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        Context context = SdkConfig.getInstance().context;
        if (TextUtils.isEmpty(deviceSsid)) {
            throw new IllegalArgumentException("deviceSSID is Empty");
        }
        // If the updater is idle, its fields are set first and updating is set last. The handler
        // message then starts the work.
        if (!updater.updating) {
            updater.stage = 1;
            updater.context = context.getApplicationContext();
            updater.callback = callback;
            updater.ssid = deviceSsid;
            updater.updating = true;
            // startOTAUpdate sends the same message 3. The two requests differ in their stage
            // value and in the file path and reboot flag, which only startOTAUpdate sets.
            updater.handler.sendEmptyMessage(3);
            Logger.logError(FirmwareUpdater.TAG, "getDeviceCurrentVer ap:false");
            return;
        }
        callback.onError(new MSmartErrorMessage(4352));
    }

    /**
     * 检查设备固件升级
     *
     * @param deviceId 设备ID
     * @param callback 检查结果
     */
    @Override
    public final void checkOTAFirmware(final String deviceId, final MSmartDataCallback<Bundle> callback) {
        // Calls checkWifiUpdate for the device ID. On success, the Bundle holds the package URL
        // under firmware_url and the update text under firmware_info.
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            Bundle data;

            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                final ApiCall<UpdateInfo> request = apiClient.checkWifiUpdate(deviceId);
                ApiResponse<UpdateInfo> httpTask = request.execute(null);
                final HttpResponse<UpdateInfo> response = httpTask.getResult();
                if (response.isSuccess()) {
                    Logger.logInfo("Request check OTA firmware success");
                    final UpdateInfo updateInfo = response.data;
                    this.data = new Bundle();
                    data.putString("firmware_url", updateInfo.url);
                    this.data.putString("firmware_info", updateInfo.wifiUpdateInfo);
                    return null;
                } else {
                    Logger.logInfo("Request check OTA firmware failed: " + response);
                    return ErrorConverter.toErrorMessage(response);
                }
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete(data);
                } else {
                    ReportBuilder.getInstance();
                    final ErrorParams errorParams = ReportBuilder.buildErrorReportWithType(4, errorMessage);
                    LogUploader.getInstance().enqueue(errorParams);
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 获取设备固件OTA版本信息
     *
     * @param deviceId 设备ID
     * @param callback 结果回调
     */
    @Override
    public final void queryDeviceOTAVersion(final String deviceId, final MSmartDataCallback<List<Bundle>> callback) {
        // Uses the asynchronous ResponseCallback form of execute, so no AsyncTask is created. The
        // callback runs on whatever thread ResponseCallback delivers to.
        final ApiCall<FirmwareListResult> request = apiClient.checkDeviceUpdate(deviceId);
        request.execute(new ResponseCallback<FirmwareListResult>() {

            @Override
            protected void onSuccess(HttpResponse<FirmwareListResult> response) {
                FirmwareListResult data = response.data;
                List<Bundle> list = new ArrayList<>();
                // A null firmware list gives an empty list rather than an error. Each item becomes
                // one Bundle, and every Bundle has the same deviceID.
                if (data.list != null) {
                    for (FirmwareListResult.FirmwareItem item : data.list) {
                        Bundle bundle = new Bundle();
                        bundle.putString("deviceID", deviceId);
                        bundle.putString("otaType", item.type);
                        bundle.putString("otaVersion", item.version);
                        bundle.putString("otaNewVersion", item.newVersion);
                        bundle.putString("otaRule", item.rule);
                        bundle.putString("otaPackageSize", item.packageSize);
                        bundle.putString("otaPackageDesc", item.packageDesc);
                        bundle.putString("otaCreateTime", item.createTime);
                        list.add(bundle);
                    }
                }
                callback.onComplete(list);
            }

            @Override
            protected void onFailure(HttpResponse<FirmwareListResult> response) {
                callback.onError(ErrorConverter.toErrorMessage(response));
            }
        });
    }

    /**
     * 开始OTA升级
     *
     * @param deviceSsid         设备SSID
     * @param filePath           OTA升级文件存放路径文件路径
     * @param rebootAfterUpgrade 是否需要在升级完成后重启
     * @param callback           升级过程回调
     */
    @Override
    public final void startOTAUpdate(String deviceSsid, String filePath, boolean rebootAfterUpgrade, MSmartStepDataCallback<Bundle> callback) {
        // Both the path and the SSID must be non-empty, otherwise this throws. A busy updater
        // gives 4352. The flag rebootAfterUpgrade is stored as the updater's reboot option, in
        // stage 2.
        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        Context context = SdkConfig.getInstance().context;
        // For example, an empty filePath with a valid SSID skips both branches and reaches the
        // throw, even when the updater is busy. A busy updater is reported through the callback
        // only when both arguments are non-empty.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(deviceSsid)) {
            if (!updater.updating) {
                updater.stage = 2;
                updater.context = context.getApplicationContext();
                updater.callback = callback;
                updater.ssid = deviceSsid;
                updater.rebootAfterUpdate = rebootAfterUpgrade;
                updater.filePath = filePath;
                updater.updating = true;
                updater.handler.sendEmptyMessage(3);
                Logger.logError(FirmwareUpdater.TAG,
                        "startOTAUpdate 1104 ap:falsefilePath:" + filePath + "  reboot: " + rebootAfterUpgrade);
                return;
            }
            callback.onError(new MSmartErrorMessage(4352));
            return;
        }
        throw new IllegalArgumentException("filePath or deviceSSID is Empty");
    }

    /**
     * 启动设备OTA升级
     *
     * @param deviceId 设备ID
     * @param callback 结果回调
     */
    @Override
    public final void startDeviceOTA(final String deviceId, final MSmartCallback callback) {
        // Only a cloud confirmation is sent. No local table or cache entry changes on success or
        // failure.
        final ApiCall<Void> request = apiClient.confirmDeviceUpdate(deviceId);
        request.execute(new ResponseCallback<Void>() {
            @Override
            protected final void onSuccess(HttpResponse<Void> response) {
                callback.onComplete();
            }

            @Override
            protected final void onFailure(HttpResponse<Void> response) {
                callback.onError(ErrorConverter.toErrorMessage(response));
            }
        });
    }

    /**
     * 获取所有已添加的家庭中的设备
     *
     * @param callback 结果回调
     */
    @Override
    public final void getAllDeviceList(final MSmartDataCallback<List<Bundle>> callback) {
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            // The list starts empty, so a user with no families or no linked devices gets an empty
            // list. doInBackground always returns null here.
            List<Bundle> list = new ArrayList<>();

            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                // This walks three tables: the user's families, the links for each family, and the
                // device row for each link by SN. A link whose device row is missing is skipped
                // without logging.
                final List<UserFamily> familyList = familyDao.findByUserId(getUserId());
                for (UserFamily userFamily : familyList) {
                    final List<FamilyDevice> deviceList = familyDeviceDao.findByFamilyId(userFamily.getFamilyId());
                    for (FamilyDevice familyDevice : deviceList) {
                        final Device device = deviceDao.findBySn(familyDevice.getDeviceSN());
                        if (device != null) {
                            Bundle data = new Bundle();
                            data.putString("deviceName", device.getDeviceName());
                            data.putString("deviceID", device.getDeviceID());
                            data.putString("deviceType", device.getDeviceType());
                            data.putString("deviceSubType", device.getDeviceSubtype());
                            data.putString("deviceSSID", device.getDeviceSSID());
                            data.putString("deviceDes", device.getDeviceDescription());
                            data.putBoolean("isAdded", true);
                            // Activation is read from the family link, not from the device row.
                            // The same SN shows as activated or not depending on its link.
                            data.putBoolean("isActivated", familyDevice.isActivated());
                            data.putBoolean("isOnline", device.isLanOnline() || device.isWanOnline());
                            data.putString("deviceSN", device.getDeviceSN());
                            data.putString("familyID", familyDevice.getFamilyId());
                            list.add(data);
                        }
                    }
                }
                return null;
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete(list);
                } else {
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 根据家庭ID获取家庭设备列表
     *
     * @param familyId 家庭ID
     * @param callback 结果回调
     */
    @Override
    public final void getFamilyDeviceList(final String familyId, final MSmartDataCallback<List<Bundle>> callback) {
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            List<Bundle> list = new ArrayList<>();

            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                // The family must be linked to the current user locally. Otherwise the result is
                // 4945 with "Family not exist in local", and no device rows are read.
                final UserFamily familyInfo = familyDao.findByFamilyAndUser(familyId, getUserId());
                if (familyInfo != null) {
                    final List<FamilyDevice> deviceList = familyDeviceDao.findByFamilyId(familyInfo.getFamilyId());
                    for (FamilyDevice familyDevice : deviceList) {
                        final Device device = deviceDao.findBySn(familyDevice.getDeviceSN());
                        if (device != null) {
                            Bundle data = new Bundle();
                            data.putString("deviceName", device.getDeviceName());
                            data.putString("deviceID", device.getDeviceID());
                            data.putString("deviceType", device.getDeviceType());
                            data.putString("deviceSubType", device.getDeviceSubtype());
                            data.putString("deviceSSID", device.getDeviceSSID());
                            data.putString("deviceDes", device.getDeviceDescription());
                            data.putBoolean("isAdded", true);
                            data.putBoolean("isActivated", familyDevice.isActivated());
                            data.putBoolean("isOnline", device.isLanOnline() || device.isWanOnline());
                            data.putString("deviceSN", device.getDeviceSN());
                            data.putString("familyID", familyDevice.getFamilyId());
                            list.add(data);
                        }
                    }
                    return null;
                } else {
                    final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4945, "Family not exist in local", null);
                    Logger.logError("Get family device list failed: " + errorMessage.toString());
                    return errorMessage;
                }
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete(list);
                } else {
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 根据设备ID获取已添加的设备
     *
     * @param deviceId 设备ID
     * @param callback 结果回调
     */
    @Override
    public final void getDeviceByID(final String deviceId, final MSmartDataCallback<Bundle> callback) {
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            Bundle data;

            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                // Three local checks run in order: the device row by ID, its family link by SN,
                // and the current user's membership of that family. Any failure ends in 4609. Only
                // the second and third failures log a specific warning first.
                final Device device = deviceDao.findById(deviceId);
                if (device != null) {
                    FamilyDevice familyDevice = familyDeviceDao.findByDeviceSn(device.getDeviceSN());
                    if (familyDevice != null) {
                        final UserFamily familyInfo = familyDao.findByFamilyAndUser(familyDevice.getFamilyId(), getUserId());
                        if (familyInfo != null) {
                            data = new Bundle();
                            data.putString("deviceName", device.getDeviceName());
                            data.putString("deviceID", device.getDeviceID());
                            data.putString("deviceType", device.getDeviceType());
                            data.putString("deviceSubType", device.getDeviceSubtype());
                            data.putString("deviceSSID", device.getDeviceSSID());
                            data.putString("deviceDes", device.getDeviceDescription());
                            data.putBoolean("isAdded", true);
                            data.putBoolean("isActivated", familyDevice.isActivated());
                            data.putBoolean("isOnline", device.isLanOnline() || device.isWanOnline());
                            data.putString("deviceSN", device.getDeviceSN());
                            data.putString("familyID", familyDevice.getFamilyId());
                            return null;
                        }
                        Logger.logWarn("Get device by ID error,device not in user family!");
                    } else {
                        Logger.logWarn("Get device by ID error,device not in any family!");
                    }
                }
                final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4609, "Device not exist in local!", null);
                Logger.logError("Get device by ID failed: " + errorMessage);
                return errorMessage;
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete(data);
                } else {
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 获取设备注册最新信息
     *
     * @param deviceId 设备ID
     * @param callback 结果回调
     */
    @Override
    public final void getDeviceActiveInfo(final String deviceId, final MSmartDataCallback<Bundle> callback) {
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            Bundle data;

            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                // Cloud data only. Nothing is written to the DB or cache, and the SN is decrypted
                // with dataKey before it is returned.
                final ApiCall<ApplianceDetail> detailRequest = apiClient.getApplianceBindInfo(deviceId);
                ApiResponse<ApplianceDetail> detailHttpTask = detailRequest.execute(null);
                final HttpResponse<ApplianceDetail> detailResponse = detailHttpTask.getResult();
                if (detailResponse.isSuccess()) {
                    data = new Bundle();
                    ApplianceDetail tempData = detailResponse.data;
                    data.putString("deviceSN", CryptoUtils.decryptAesWithKey(tempData.sn, SdkConfig.getInstance().dataKey));
                    data.putString("deviceName", tempData.name);
                    data.putString("deviceType", tempData.type);
                    data.putString("deviceSubType", tempData.modelNumber);
                    data.putString("deviceDes", tempData.des);
                    // Activated requires both bindStatus and activeStatus to be "1". The family
                    // fields are added only then, so a bound but inactive device has no familyID
                    // key.
                    boolean isActive = "1".equals(tempData.bindStatus) && "1".equals(tempData.activeStatus);
                    data.putBoolean("isActivated", isActive);
                    data.putBoolean("isOnline", "1".equals(tempData.onlineStatus));
                    if (isActive) {
                        data.putString("familyID", tempData.homegroupId);
                        data.putString("familyNumber", tempData.homegroupNumber);
                        data.putString("familyName", tempData.homegroupName);
                    }
                    return null;
                } else {
                    Logger.logWarn(tag, "Request get device active info failed: " + detailResponse.toString());
                    return ErrorConverter.toErrorMessage(detailResponse);
                }
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete(data);
                } else {
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 修改设备信息
     *
     * @param deviceId          设备ID
     * @param deviceName        设备名称
     * @param deviceDescription 设备描述
     * @param callback          修改结果回调
     */
    @Override
    public final void modifyDeviceInfo(final String deviceId, final String deviceName, final String deviceDescription, final MSmartCallback callback) {
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                // The cloud is updated first, and the local row changes only after the cloud
                // accepts. If the row is missing, 4609 is returned after the cloud update has
                // already been applied.
                final ApiCall<Void> modifyRequest = apiClient.modifyApplianceInfo(deviceId, deviceName, deviceDescription);
                final ApiResponse<Void> httpTask = modifyRequest.execute(null);
                final HttpResponse<Void> response = httpTask.getResult();
                if (response.isSuccess()) {
                    Logger.logInfo("Request modify device info success");
                    final Device device = deviceDao.findById(deviceId);
                    if (device != null) {
                        device.setDeviceName(deviceName);
                        device.setDeviceDescription(deviceDescription);
                        deviceDao.update(device);
                        return null;
                    } else {
                        Logger.logError(tag, "Modify device info,while device not exist in local");
                        final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4609, "Device not exist in local!", null);
                        return errorMessage;
                    }
                } else {
                    Logger.logWarn(tag, "Request modify device info failed: " + response.toString());
                    return ErrorConverter.toErrorMessage(response);
                }
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete();
                } else {
                    ReportBuilder.getInstance();
                    final ErrorParams errorParams = ReportBuilder.buildErrorReportWithType(4, errorMessage);
                    LogUploader.getInstance().enqueue(errorParams);
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 删除设备
     *
     * @param deviceId 删除的设备ID
     * @param callback 结果回调
     */
    @Override
    public final void deleteDevice(final String deviceId, final MSmartCallback callback) {
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                // The request is sent by ID before any local lookup.
                final ApiCall<Void> request = apiClient.deleteAppliance(deviceId);
                ApiResponse<Void> httpTask = request.execute(null);
                final HttpResponse<Void> response = httpTask.getResult();
                if (response.isSuccess()) {
                    Logger.logDebug(tag, "Delete device success! ");
                    // The cloud deletion always runs. The device is found in the cache, then the
                    // DB; its family link and cache entry are removed, and the device row is kept.
                    Device device = DeviceCache.getInstance().getDeviceById(deviceId);
                    if (device == null) {
                        device = deviceDao.findById(deviceId);
                    }
                    if (device != null) {
                        // The link found by the device's SN is passed to delete exactly as
                        // returned.
                        FamilyDevice familyDevice = familyDeviceDao.findByDeviceSn(device.getDeviceSN());
                        familyDeviceDao.delete(familyDevice);
                        DeviceCache.getInstance().removeDevice(device.getDeviceSN());
                    }
                    // A device that is in neither the cache nor the DB still completes
                    // successfully, because only the cloud result decides the outcome.
                    return null;
                } else {
                    Logger.logWarn(tag, "Delete device failed: " + response.toString());
                    return ErrorConverter.toErrorMessage(response);
                }
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete();
                } else {
                    ReportBuilder.getInstance();
                    final ErrorParams errorParams = ReportBuilder.buildErrorReportWithType(4, errorMessage);
                    LogUploader.getInstance().enqueue(errorParams);
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 上传设备特征码至云端
     *
     * @param deviceId    设备ID
     * @param productCode 特征码
     * @param callback    上传结果回调
     */
    @Override
    public final void uploadDeviceProductCode(final String deviceId, final String productCode, final MSmartCallback callback) {
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                // Same cache-then-DB order as deleteDevice. The cloud call needs the SN, so a
                // device unknown locally fails with 4609 before any request is made.
                Device device = DeviceCache.getInstance().getDeviceById(deviceId);
                if (device == null) {
                    device = deviceDao.findById(deviceId);
                }
                if (device != null) {
                    final ApiCall<Void> request = apiClient.uploadProductCode(device.getDeviceSN(), productCode);
                    ApiResponse<Void> httpTask = request.execute(null);
                    final HttpResponse<Void> response = httpTask.getResult();
                    if (response.isSuccess()) {
                        Logger.logDebug(tag, "Upload device product code success! ");
                        return null;
                    } else {
                        Logger.logWarn(tag, "Upload device product code failed: " + response.toString());
                        return ErrorConverter.toErrorMessage(response);
                    }
                } else {
                    Logger.logError("Upload device product code failed as device not exist in local");
                    final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4609, "Device not exist in local!", null);
                    return errorMessage;
                }
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    callback.onComplete();
                } else {
                    ReportBuilder.getInstance();
                    final ErrorParams errorParams = ReportBuilder.buildErrorReportWithType(4, errorMessage);
                    LogUploader.getInstance().enqueue(errorParams);
                    callback.onError(errorMessage);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 同步云端数据
     * @param callback 同步过程回调
     */
    @Override
    public final void syncCloudData(final MSmartCallback callback) {
        // Delegates to syncAllData on the executor. callback may be null, and a failure is still
        // queued to LogUploader in that case.
        new AsyncTask<Void, Void, MSmartErrorMessage>() {
            @Override
            protected final MSmartErrorMessage doInBackground(Void... params) {
                return syncAllData();
            }

            @Override
            protected final void onPostExecute(MSmartErrorMessage errorMessage) {
                if (errorMessage == null) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                } else {
                    ReportBuilder.getInstance();
                    final ErrorParams errorParams = ReportBuilder.buildErrorReportWithType(4, errorMessage);
                    LogUploader.getInstance().enqueue(errorParams);
                    if (callback != null) {
                        callback.onError(errorMessage);
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 拦截处理内部事件，其余事件交由父类处理
     *
     * @param event Event类，其使用需参阅{@link MSmartEvent}
     * @return 处理结果
     */
    @Override
    public final MSmartErrorMessage checkEvent(MSmartEvent event) {
        // Runs on whatever thread EventDispatcher uses, and each handler below runs synchronously
        // on it. The returned message is the handler's result, and unmatched codes go to the
        // superclass.
        switch (event.eventCode) {
            case 4097: {
                Logger.logDebug("Handle login success internal event!");
                // Logged as the login event. Its extras must hold userAccount, which the login
                // sync stores in the account row.
                return syncDataAfterLogin(event.getExtraData());
            }

            case 4098: {
                Logger.logDebug("Handle logout success internal event!");
                // On logout, the cache is destroyed and scan listeners are forgotten. DB rows stay
                // until the next login sync clears them.
                DeviceCache.getInstance().destroy();
                scanListeners.clear();
                return null;
            }

            case 16385: {
                Logger.logDebug("Handle internal add event!");
                // Both internal events carry a serialized Device under device and an optional
                // familyID. An empty ID falls back to SdkConfig's default family, which the sync
                // routines set from the cloud's isDefault flag. If none was marked, the callee
                // throws IllegalArgumentException.
                Device addDevice = (Device) event.getExtraData().getSerializable("device");
                String familyID = event.getExtraData().getString("familyID");
                if (TextUtils.isEmpty(familyID)) {
                    familyID = SdkConfig.getInstance().defaultFamilyId;
                }
                return addDeviceToFamily(addDevice, familyID);
            }

            case 16386: {
                Logger.logDebug("Handle internal active event!");
                Device activeDevice = (Device) event.getExtraData().getSerializable("device");
                String familyID = event.getExtraData().getString("familyID");
                if (TextUtils.isEmpty(familyID)) {
                    familyID = SdkConfig.getInstance().defaultFamilyId;
                }
                // The tsn extra may be absent. It is forwarded as the sixth bindAppliance
                // argument.
                String tsn = event.getExtraData().getString("tsn");
                return activeDeviceBySn(activeDevice, familyID, tsn);
            }

            default: {
                return super.checkEvent(event);
            }
        }
    }

    /**
     * Synchronized with syncAllData, addDeviceToFamily and activeDeviceBySn, so a login sync
     * cannot overlap those on this instance. The whole sync runs on the thread that dispatched the
     * login event.
     */
    private synchronized MSmartErrorMessage syncDataAfterLogin(Bundle eventData) {
        Logger.logInfo("Sync data after login success!");
        final long start = System.currentTimeMillis();

        // Everything from the previous session is dropped before any request is made: the cache,
        // the type-name, profile and command DAOs, family info and user-family rows, and the
        // current family.
        DeviceCache.getInstance().release();
        deviceTypeDao.clear();
        accountDao.clear();
        userDao.clear();
        familyInfoDao.clear();
        familyDao.clear();
        SdkConfig.getInstance().defaultFamilyId = null;
        // The command sender is re-initialised with the SDK context after the clears and before
        // any request.
        DeviceCommandSender.getInstance().init(SdkConfig.getInstance().context);
        // Activated links and their device rows are deleted. Links that are not yet activated,
        // such as those from addDeviceToFamily, survive login along with their device rows. For
        // example, a device added locally but never bound keeps its row and its inactive link.
        List<FamilyDevice> devicesList = familyDeviceDao.findAll();
        for (FamilyDevice familyDevice : devicesList) {
            if (familyDevice.isActivated()) {
                familyDeviceDao.delete(familyDevice);
                deviceDao.deleteBySn(familyDevice.getDeviceSN());
            }
        }
        devicesList.clear();

        Logger.logInfo("Begin request data");
        //获取设备类型
        final ApiCall<ApplianceListResult> deviceRequest = apiClient.listApplianceTypes();
        // All four requests are started before any result is read. Results are then handled
        // strictly in the order types, user, families, family devices. The first failure returns
        // its error and leaves the later data unwritten.
        ApiResponse<ApplianceListResult> deviceListTask = deviceRequest.execute(null);
        //获取用户信息
        final ApiCall<UserInfo> userRequest = userApi.getUserInfo();
        ApiResponse<UserInfo> userCenterTask = userRequest.execute(null);
        //获取用户家庭信息
        final ApiCall<FamilyListResult> familyRequest = familyApi.listHomegroups();
        ApiResponse<FamilyListResult> userFamilyTask = familyRequest.execute(null);
        //获取家庭设备信息
        final ApiCall<HomeListResult> homeRequest = apiClient.listHomegroups();
        ApiResponse<HomeListResult> homeListTask = homeRequest.execute(null);
        if (deviceListTask.getResult().isSuccess()) {
            Logger.logInfo("Sync device type data success!");
            final ApplianceListResult list = deviceListTask.getResult().data;
            List<ApplianceListResult.ApplianceListItem> deviceTypeList = list.list;
            // A null or empty type list is not an error; the sync continues with an empty type
            // table, and getDeviceTypeName then fails for every type.
            if (deviceTypeList != null && !deviceTypeList.isEmpty()) {
                for (ApplianceListResult.ApplianceListItem deviceTypeItem : deviceTypeList) {
                    DeviceTypeName typeName = new DeviceTypeName();
                    typeName.deviceType = deviceTypeItem.type;
                    typeName.deviceTypeName = deviceTypeItem.name;
                    deviceTypeDao.insert(typeName);
                }
                deviceTypeList.clear();
            }
            if (userCenterTask.getResult().isSuccess()) {
                Logger.logInfo("Sync user info success!");
                final UserInfo userData = userCenterTask.getResult().data;
                // The profile is stored under SdkConfig.userId, while the account row uses the ID
                // returned by the server.
                AccountInfo userCenterData = new AccountInfo();
                userCenterData.setUserId(SdkConfig.getInstance().userId);
                userCenterData.setMobile(userData.mobile);
                userCenterData.setEmail(userData.email);
                userCenterData.setAddress(userData.address);
                userCenterData.setAge(userData.age);
                userCenterData.setNickname(userData.nickname);
                userCenterData.setSignature(userData.signature);
                userCenterData.setSex(userData.sex);
                userCenterData.setPhone(userData.phone);
                userCenterData.setProfilePicUrl(userData.profilePicUrl);
                UserTable.insert(userCenterData);
                Account account = new Account();
                account.setUserId(userData.id);
                account.setUserAccount(eventData.getString("userAccount"));
                // The account row keeps only the login name from the event's userAccount. The
                // password is stored as an empty string.
                account.setUserPassword("");
                AccountTable.insert(account);
                if (userFamilyTask.getResult().isSuccess()) {
                    Logger.logInfo("Sync family list data success!");
                    FamilyListResult familyList = userFamilyTask.getResult().data;
                    List<FamilyListResult.FamilyItem> familyInfoList = familyList.list;
                    if (familyInfoList != null && !familyInfoList.isEmpty()) {
                        for (FamilyListResult.FamilyItem info : familyInfoList) {
                            Family family = new Family();
                            family.setFamilyId(info.id);
                            family.setFamilyName(info.name);
                            family.setFamilyNumber(info.number);
                            family.setFamilyCreateTime(info.createTime);
                            family.setFamilyCoordinate(info.coordinate);
                            family.setFamilyAddress(info.address);
                            family.setFamilyBg(info.profilePicUrl);
                            family.setFamilyDescription(info.des);
                            familyInfoDao.insert(family);
                            UserFamily userFamily = new UserFamily();
                            userFamily.setFamilyId(info.id);
                            userFamily.setUserId(SdkConfig.getInstance().userId);
                            // Rows are inserted without an existence check because the tables were
                            // cleared above. If several families are marked default, the last one
                            // in the list becomes SdkConfig's default.
                            userFamily.setDefaultFamily("1".equals(info.isDefault));
                            userFamily.setRoleId(info.roleId);
                            familyDao.insert(userFamily);
                            if (userFamily.isDefaultFamily()) {
                                SdkConfig.getInstance().defaultFamilyId = info.id;
                            }
                        }
                    }
                    if (homeListTask.getResult().isSuccess()) {
                        Logger.logInfo("Sync family device data success!");
                        final HomeListResult homeList = homeListTask.getResult().data;
                        List<HomeListResult.HomeGroupItem> homeGroupList = homeList.homeList;
                        if (homeGroupList != null && !homeGroupList.isEmpty()) {
                            for (HomeListResult.HomeGroupItem homeGroup : homeGroupList) {
                                List<HomeListResult.HomeApplianceItem> applianceList = homeGroup.applianceList;
                                if (applianceList != null && !applianceList.isEmpty()) {
                                    for (HomeListResult.HomeApplianceItem info : applianceList) {
                                        String deviceSn = CryptoUtils.decryptAesWithKey(info.sn, SdkConfig.getInstance().dataKey);
                                        Device device = new Device();
                                        device.setDeviceSN(deviceSn);
                                        device.setDeviceID(info.id);
                                        device.setWanOnline(("1".equals(info.onlineStatus)));
                                        device.setDeviceType(info.type);
                                        // An empty model number is stored as "0". The protocol
                                        // version is always reset to "0" for cloud devices.
                                        device.setDeviceSubtype(TextUtils.isEmpty(info.modelNumber) ? "0" : info.modelNumber);
                                        device.setDeviceName(info.name);
                                        device.setDeviceDescription(info.des);
                                        device.setLanOnline(false);
                                        device.setDeviceProtocolVersion("0");
                                        Device localDeviceInfo = deviceDao.findBySn(deviceSn);

                                        // Device rows for inactive links survive the clear above,
                                        // so insert-or-update by SN is still needed. An update
                                        // keeps the previous LAN online flag instead of forcing it
                                        // to false.
                                        if (localDeviceInfo == null) {
                                            deviceDao.insert(device);
                                        } else {
                                            device.setLanOnline(localDeviceInfo.isLanOnline());
                                            deviceDao.update(device);
                                        }
                                        // Every cloud device becomes an activated link to its home
                                        // group, replacing any earlier family link for that SN.
                                        FamilyDevice familyDevice = new FamilyDevice();
                                        familyDevice.setActivated(true);
                                        familyDevice.setFamilyId(homeGroup.homegroupId);
                                        familyDevice.setDeviceSN(deviceSn);

                                        if (familyDeviceDao.findByDeviceSn(deviceSn) == null) {
                                            familyDeviceDao.insert(familyDevice);
                                        } else {
                                            familyDeviceDao.update(familyDevice);
                                        }
                                        DeviceCache.getInstance().registerDevice(device);
                                        // Registers the cloud ID to SN pairing with DeviceRegistry
                                        // right after caching the device.
                                        DeviceRegistry.getInstance().bindSn(device.getDeviceID(), device.getDeviceSN());
                                    }
                                }
                            }
                        }

                        // After a successful sync, a LanListScanner with timeout 10000 and no
                        // callback is queued on the single-thread executor. The method returns
                        // without waiting for it.
                        LanListScanner lanListScanner = new LanListScanner(10000);
                        ThreadPools.getSingleThreadExecutor().execute(lanListScanner);
                        Logger.logInfo("Sync data after login coast time: " + (System.currentTimeMillis() - start));
                        return null;
                    } else {
                        Logger.logWarn("Sync family device data failed: " + homeListTask.getResult().toString());
                        return ErrorConverter.toErrorMessage(homeListTask.getResult());
                    }
                } else {
                    Logger.logWarn("Sync family list data failed: " + userFamilyTask.getResult().toString());
                    return ErrorConverter.toErrorMessage(userFamilyTask.getResult());
                }
            } else {
                Logger.logWarn("Sync user info failed: " + userCenterTask.getResult().toString());
                return ErrorConverter.toErrorMessage(userCenterTask.getResult());
            }
        } else {
            Logger.logWarn("Sync device type data failed: " + deviceListTask.getResult().toString());
            return ErrorConverter.toErrorMessage(deviceListTask.getResult());
        }
    }

    /**
     * Handles the internal add event. It stores the device and links it to the family without any
     * cloud call. A null device or empty family ID throws instead of returning an error.
     */
    private synchronized MSmartErrorMessage addDeviceToFamily(Device deviceInfo, String familyId) {
        if (deviceInfo != null && !TextUtils.isEmpty(familyId)) {
            // An existing row with this SN is left untouched, name included. Only a new device is
            // inserted.
            Device localDeviceInfo = deviceDao.findBySn(deviceInfo.getDeviceSN());
            if (localDeviceInfo == null) {
                // A missing name is generated from the type name in deviceTypeDao, the SN and the
                // SSID. The type must therefore already be known locally.
                if (TextUtils.isEmpty(deviceInfo.getDeviceName())) {
                    final DeviceTypeName typeName =
                            deviceTypeDao.findByType(deviceInfo.getDeviceType());
                    deviceInfo.setDeviceName(DeviceUtils.buildDeviceKey(typeName.deviceTypeName,
                            deviceInfo.getDeviceSN(), deviceInfo.getDeviceSSID()));
                }
                deviceDao.insert(deviceInfo);
            }
            final UserFamily userFamily = familyDao.findByFamilyAndUser(familyId, SdkConfig.getInstance().userId);
            // 仅家庭所有者(角色1001)可添加设备
            if (userFamily != null && FamilyMemberListResult.ROLE_OWNER.equals(userFamily.getRoleId())) {
                // A new link is created inactive. An existing link keeps its activated flag and
                // only moves to the new family.
                FamilyDevice familyDevice = familyDeviceDao.findByDeviceSn(deviceInfo.getDeviceSN());
                if (familyDevice == null) {
                    familyDevice = new FamilyDevice();
                    familyDevice.setDeviceSN(deviceInfo.getDeviceSN());
                    familyDevice.setFamilyId(familyId);
                    familyDevice.setActivated(false);
                    familyDeviceDao.insert(familyDevice);
                } else {
                    familyDevice.setFamilyId(familyId);
                    familyDeviceDao.update(familyDevice);
                }
                // The device passed in the event is cached, even when a stored row for the SN was
                // kept above.
                DeviceCache.getInstance().registerDevice(deviceInfo);
                return null;
            } else {
                // A non-owner or non-member gets 4947, but a new device row inserted above stays
                // in the table.
                final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4947, "User not family owner!", null);
                Logger.logWarn("Add device failed: " + errorMessage.toString());
                return errorMessage;
            }
        } else {
            throw new IllegalArgumentException("Add device but device or family ID illegal!");
        }
    }

    /**
     * Handles the internal activate event. It binds the device in the cloud, writes the DB row,
     * family link and cache, and on success returns a message with code 0 that carries the device.
     */
    private synchronized MSmartErrorMessage activeDeviceBySn(final Device deviceInfo, String familyId, String tsn) {
        if (deviceInfo != null && !TextUtils.isEmpty(familyId)) {
            // Same naming rule as addDeviceToFamily, but applied before the bind, so the cloud
            // receives the generated name.
            if (TextUtils.isEmpty(deviceInfo.getDeviceName())) {
                final DeviceTypeName typeName =
                        deviceTypeDao.findByType(deviceInfo.getDeviceType());
                deviceInfo.setDeviceName(DeviceUtils.buildDeviceKey(typeName.deviceTypeName,
                        deviceInfo.getDeviceSN(), deviceInfo.getDeviceSSID()));
            }
            final ApiCall<ApplianceInfo> request =
                    apiClient.bindAppliance(familyId, deviceInfo.getDeviceSN(), deviceInfo.getDeviceName(),
                            deviceInfo.getDeviceType(), deviceInfo.getDeviceSubtype(), tsn, null, null);
            ApiResponse<ApplianceInfo> httpTask = request.execute(null);
            final HttpResponse<ApplianceInfo> response = httpTask.getResult();
            if (response.isSuccess()) {
                Logger.logDebug(tag, "Active device by SN success! ");
                String deviceId = response.data.id;
                final ApiCall<ApplianceDetail> detailRequest = apiClient.getApplianceBindInfo(deviceId);
                ApiResponse<ApplianceDetail> detailHttpTask = detailRequest.execute(null);
                final HttpResponse<ApplianceDetail> detailResponse = detailHttpTask.getResult();
                Device localDeviceInfo = deviceDao.findBySn(deviceInfo.getDeviceSN());
                // Online status comes from the detail response when it succeeds; otherwise from
                // the stored row; otherwise from the event's device.
                boolean status = localDeviceInfo == null ? deviceInfo.isWanOnline() : localDeviceInfo.isWanOnline();
                if (detailResponse.isSuccess()) {
                    final ApplianceDetail data = detailResponse.data;
                    status = "1".equals(data.onlineStatus);
                } else {
                    Logger.logWarn("Active device success,while request device bind info failed: " + detailResponse.toString());
                }
                deviceInfo.setDeviceID(deviceId);
                deviceInfo.setWanOnline(status);
                // A stored row is updated field by field, not replaced. Its type, subtype, SSID
                // and description keep their stored values, while the ID, both online flags and
                // the name come from the event.
                if (localDeviceInfo == null) {
                    Logger.logInfo("Add device to db: " + deviceId);
                    deviceDao.insert(deviceInfo);
                } else {
                    Logger.logInfo("Add device to db: " + deviceId);
                    localDeviceInfo.setDeviceID(deviceId);
                    localDeviceInfo.setWanOnline(status);
                    localDeviceInfo.setLanOnline(deviceInfo.isLanOnline());
                    localDeviceInfo.setDeviceName(deviceInfo.getDeviceName());
                    deviceDao.update(localDeviceInfo);
                }

                FamilyDevice familyDevice = familyDeviceDao.findByDeviceSn(deviceInfo.getDeviceSN());
                if (familyDevice == null) {
                    familyDevice = new FamilyDevice();
                    familyDevice.setDeviceSN(deviceInfo.getDeviceSN());
                    familyDevice.setFamilyId(familyId);
                    familyDevice.setActivated(true);

                    familyDeviceDao.insert(familyDevice);
                } else {
                    familyDevice.setFamilyId(familyId);
                    familyDevice.setActivated(true);
                    familyDeviceDao.update(familyDevice);
                }
                // The device is registered only if the cache has no entry for this SN. Otherwise
                // only its ID is updated, so other cached fields stay as they were.
                if (DeviceCache.getInstance().getDeviceBySn(deviceInfo.getDeviceSN()) == null) {
                    DeviceCache.getInstance().registerDevice(deviceInfo);
                } else {
                    DeviceCache.getInstance().updateDeviceId(deviceInfo.getDeviceSN(), deviceId);
                }
                // Success is signalled with code 0 and the updated device in extras under device,
                // not with null as addDeviceToFamily returns.
                final MSmartErrorMessage eventMessage = new MSmartErrorMessage(0);
                Bundle data = new Bundle();
                data.putSerializable("device", deviceInfo);
                eventMessage.setExtras(data);
                return eventMessage;
            } else {
                final MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                Logger.logWarn(tag, "Active device by SN failed: " + errorMessage.toString());
                return errorMessage;
            }
        } else {
            throw new IllegalArgumentException("Add device but device or family ID illegal!");
        }
    }

    /**
     * Read at call time, so each task sees the user ID current when its doInBackground runs, not
     * when it was scheduled.
     */
    static String getUserId() {
        return SdkConfig.getInstance().userId;
    }

    /**
     * Merge sync used by syncCloudData. Nothing is cleared first, type names are not fetched, and
     * rows are inserted or updated by key. At the end, local family links missing from the cloud
     * are deleted.
     */
    final synchronized MSmartErrorMessage syncAllData() {
        Logger.logInfo("Sync data!");
        final long start = System.currentTimeMillis();

        Logger.logInfo("Begin request data");
        //获取用户信息
        final ApiCall<UserInfo> userRequest = userApi.getUserInfo();
        ApiResponse<UserInfo> userCenterTask = userRequest.execute(null);
        //获取用户家庭信息
        final ApiCall<FamilyListResult> familyRequest = familyApi.listHomegroups();
        ApiResponse<FamilyListResult> userFamilyTask = familyRequest.execute(null);
        //获取家庭设备信息
        final ApiCall<HomeListResult> homeRequest = apiClient.listHomegroups();
        ApiResponse<HomeListResult> homeListTask = homeRequest.execute(null);

        // Results are handled in the order user, families, family devices, and the first failure
        // returns. No account row is written on this path.
        if (userCenterTask.getResult().isSuccess()) {
            Logger.logInfo("Sync user info success!");
            final UserInfo userData = userCenterTask.getResult().data;
            AccountInfo userCenterData = new AccountInfo();
            userCenterData.setUserId(SdkConfig.getInstance().userId);
            userCenterData.setMobile(userData.mobile);
            userCenterData.setEmail(userData.email);
            userCenterData.setAddress(userData.address);
            userCenterData.setAge(userData.age);
            userCenterData.setNickname(userData.nickname);
            userCenterData.setSignature(userData.signature);
            userCenterData.setSex(userData.sex);
            userCenterData.setPhone(userData.phone);
            userCenterData.setProfilePicUrl(userData.profilePicUrl);
            if (UserTable.findByUserId(userCenterData.getUserId()) == null) {
                UserTable.insert(userCenterData);
            } else {
                UserTable.update(userCenterData);
            }
            if (userFamilyTask.getResult().isSuccess()) {
                Logger.logInfo("Sync family list data success!");
                FamilyListResult familyList = userFamilyTask.getResult().data;
                List<FamilyListResult.FamilyItem> familyInfoList = familyList.list;
                if (familyInfoList != null && !familyInfoList.isEmpty()) {
                    for (FamilyListResult.FamilyItem info : familyInfoList) {
                        Family family = new Family();
                        family.setFamilyId(info.id);
                        family.setFamilyName(info.name);
                        family.setFamilyNumber(info.number);
                        family.setFamilyCreateTime(info.createTime);
                        family.setFamilyCoordinate(info.coordinate);
                        family.setFamilyAddress(info.address);
                        family.setFamilyBg(info.profilePicUrl);
                        family.setFamilyDescription(info.des);
                        if (familyInfoDao.findById(family.getFamilyId()) == null) {
                            familyInfoDao.insert(family);
                        } else {
                            familyInfoDao.update(family);
                        }
                        UserFamily userFamily = new UserFamily();
                        userFamily.setFamilyId(info.id);
                        userFamily.setUserId(SdkConfig.getInstance().userId);
                        userFamily.setDefaultFamily("1".equals(info.isDefault));
                        userFamily.setRoleId(info.roleId);
                        // Families the cloud no longer lists are not removed here. defaultFamilyId
                        // is set when a default is found and otherwise keeps its previous value.
                        if (familyDao.findByFamilyAndUser(userFamily.getFamilyId(), userFamily.getUserId()) == null) {
                            familyDao.insert(userFamily);
                        } else {
                            familyDao.update(userFamily);
                        }
                        if (userFamily.isDefaultFamily()) {
                            SdkConfig.getInstance().defaultFamilyId = info.id;
                        }
                    }
                }
                if (homeListTask.getResult().isSuccess()) {
                    Logger.logInfo("Sync family device data success!");
                    final HomeListResult homeList = homeListTask.getResult().data;
                    // All local links are snapshotted by SN, and each SN found in the cloud is
                    // removed from the map, so whatever remains is deleted below. For example,
                    // with local links A and B and cloud devices B and C: C is inserted, B is
                    // updated and A is deleted. Inactive local-only links are in the map too.
                    final List<FamilyDevice> familyDevices = familyDeviceDao.findAll();
                    final Map<String, FamilyDevice> map = new HashMap<>(familyDevices.size());
                    for (FamilyDevice familyDevice : familyDevices) {
                        map.put(familyDevice.getDeviceSN(), familyDevice);
                    }
                    List<HomeListResult.HomeGroupItem> homeGroupList = homeList.homeList;
                    if (homeGroupList != null && !homeGroupList.isEmpty()) {
                        for (HomeListResult.HomeGroupItem homeGroup : homeGroupList) {
                            List<HomeListResult.HomeApplianceItem> applianceList = homeGroup.applianceList;
                            if (applianceList != null && !applianceList.isEmpty()) {
                                for (HomeListResult.HomeApplianceItem info : applianceList) {
                                    String deviceSn = CryptoUtils.decryptAesWithKey(info.sn, SdkConfig.getInstance().dataKey);
                                    Device device = new Device();
                                    device.setDeviceSN(deviceSn);
                                    device.setDeviceID(info.id);
                                    device.setWanOnline(("1".equals(info.onlineStatus)));
                                    device.setDeviceType(info.type);
                                    device.setDeviceSubtype(TextUtils.isEmpty(info.modelNumber) ? "0" : info.modelNumber);
                                    device.setDeviceName(info.name);
                                    device.setDeviceDescription(info.des);
                                    device.setLanOnline(false);
                                    device.setDeviceProtocolVersion("0");
                                    Device localDeviceInfo = deviceDao.findBySn(deviceSn);
                                    if (localDeviceInfo == null) {
                                        deviceDao.insert(device);
                                    } else {
                                        device.setLanOnline(localDeviceInfo.isLanOnline());
                                        deviceDao.update(device);
                                    }
                                    FamilyDevice familyDevice = new FamilyDevice();
                                    familyDevice.setActivated(true);
                                    familyDevice.setFamilyId(homeGroup.homegroupId);
                                    familyDevice.setDeviceSN(deviceSn);
                                    // Only newly linked devices are cached and registered. For
                                    // existing links the cache entry is not refreshed, although
                                    // the DB row above was.
                                    if (map.get(deviceSn) == null) {
                                        familyDeviceDao.insert(familyDevice);
                                        DeviceCache.getInstance().registerDevice(device);
                                        DeviceRegistry.getInstance().bindSn(device.getDeviceID(), device.getDeviceSN());
                                    } else {
                                        familyDeviceDao.update(familyDevice);
                                        map.remove(deviceSn);
                                    }
                                }
                            }
                        }
                    }
                    // 云端已不存在的本地家庭设备予以删除
                    for (String key : map.keySet()) {
                        // Only the link and the cache entry are removed. The device row itself
                        // stays, as in deleteDevice.
                        familyDeviceDao.delete(map.get(key));
                        DeviceCache.getInstance().removeDevice(key);
                    }
                    Logger.logInfo("Sync data coast time: " + (System.currentTimeMillis() - start));
                    return null;
                } else {
                    Logger.logWarn("Sync family device data failed: " + homeListTask.getResult().toString());
                    return ErrorConverter.toErrorMessage(homeListTask.getResult());
                }
            } else {
                Logger.logWarn("Sync family list data failed: " + userFamilyTask.getResult().toString());
                return ErrorConverter.toErrorMessage(userFamilyTask.getResult());
            }
        } else {
            Logger.logWarn("Sync user info failed: " + userCenterTask.getResult().toString());
            return ErrorConverter.toErrorMessage(userCenterTask.getResult());
        }
    }
}
