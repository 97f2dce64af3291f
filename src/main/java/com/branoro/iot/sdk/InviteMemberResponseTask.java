/*
 * Answers a family's invitation for the current user and, when it is accepted, pulls the family
 * and its devices into local storage. Once the server takes the answer, the user's family link is
 * inserted or updated, and the family row is fetched from the server if it is absent locally. Each
 * device in the family's appliance list is decrypted, upserted into the device and family-device
 * tables, and registered in the device cache. Only the answer request can fail the task; failed
 * family or device lookups are logged and the task still reports success.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;

final class InviteMemberResponseTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final boolean accept;
    private final String familyId;
    private final MSmartCallback callback;

    InviteMemberResponseTask(FamilyManagerImpl familyManager, String familyId, boolean accept, MSmartCallback callback) {
        this.familyManager = familyManager;
        this.familyId = familyId;
        this.accept = accept;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (errorMessage == null) {
            callback.onComplete();
        } else {
            ErrorParams report = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(report);
            callback.onError(errorMessage);
        }
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... voids) {
        ApiResponse<Void> response;
        if ((response = familyManager.familyApi.respondMemberAddRequest(familyId, accept).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Response invite family member success!");
            // A successful reply with accept false ends here with success and no local writes.
            if (accept) {
                // 接收家庭邀请成功
                UserFamily userFamily = null;
                // Either way the link ends up non-default with role id 1002; an existing link is
                // updated rather than duplicated.
                if ((userFamily = familyManager.familyUserStore.findByFamilyAndUser(familyId, SdkConfig.getInstance().userId)) == null) {
                    userFamily = new UserFamily();
                    userFamily.familyId = familyId;
                    userFamily.userId = SdkConfig.getInstance().userId;
                    userFamily.isDefaultFamily = false;
                    userFamily.roleId = "1002";
                    familyManager.familyUserStore.insert(userFamily);
                } else {
                    // 更新isDefaultFamily
                    userFamily.isDefaultFamily = false;
                    userFamily.roleId = "1002";
                    familyManager.familyUserStore.update(userFamily);
                }
                // 请求设备列表，并更新设备列表相关（两张表）
                ApiResponse<HomegroupApplianceList> applianceResponse;
                // Requested before the family lookup but read only after it, so any needed family
                // row insert happens before device rows are written.
                applianceResponse = familyManager.applianceApi.listAppliances(familyId).execute(null);
                // 家庭表信息请求和更新
                if (familyManager.familyStore.findById(familyId) == null) {
                    ApiResponse<HomegroupInfoResult> familyResponse;
                    familyResponse = familyManager.familyApi.searchHomegroup(familyId).execute(null);
                    if (familyResponse.getResult().isSuccess()) {
                        Logger.logInfo("MSmartFamilyManager", "Search home info success!");
                        HomegroupInfoResult result = familyResponse.getResult().data;
                        Family family = new Family();
                        // Every family field, including background and creation time, comes from
                        // the server reply, unlike the row built when a family is created.
                        family.familyId = result.homegroup.id;
                        family.familyNumber = result.homegroup.number;
                        family.familyName = result.homegroup.name;
                        family.familyDescription = result.homegroup.des;
                        family.familyAddress = result.homegroup.address;
                        family.familyBg = result.homegroup.profilePicUrl;
                        family.familyCoordinate = result.homegroup.coordinate;
                        family.familyCreateTime = result.homegroup.createTime;
                        familyManager.familyStore.insert(family);
                    } else {
                        Logger.logWarn("MSmartFamilyManager", "Search home info failed:" + familyResponse.getResult().toString());
                    }
                }
                if (applianceResponse.getResult().isSuccess()) {
                    Logger.logInfo("MSmartFamilyManager", "Request family deviceList success!");
                    // A null or empty device list leaves the device and family-device tables
                    // unchanged.
                    List<HomegroupApplianceList.ApplianceEntry> deviceEntryList = applianceResponse.getResult().data.list;
                    if (deviceEntryList != null && !deviceEntryList.isEmpty()) {
                        for (HomegroupApplianceList.ApplianceEntry item : deviceEntryList) {
                            // 先找设备表，没有就插入，然后通知设备服务刷新
                            String deviceSN = CryptoUtils.decryptAesWithKey(item.sn, SdkConfig.getInstance().dataKey);
                            //解密后的Sn查询
                            Device device;
                            // A new device takes its fields from the entry, with an empty SSID and
                            // LAN offline. An existing device gets only its WAN status and id
                            // refreshed and keeps its stored name and type.
                            if ((device = familyManager.deviceStore.findBySn(deviceSN)) == null) {
                                device = new Device();
                                device.deviceID = item.id;
                                device.deviceSN = deviceSN;
                                // WAN online only when the status string is exactly "1"; any other
                                // value, or null, gives false.
                                device.isWanOnline = "1".equals(item.onlineStatus);
                                device.setDeviceType(item.type);
                                device.deviceSubtype = item.modelNumber;
                                device.deviceName = item.name;
                                device.deviceDescription = item.des;
                                device.deviceSSID = "";
                                device.isLanOnline = false;
                                familyManager.deviceStore.insert(device);
                            } else {
                                // 刷新设备状态：在线状态
                                device.isWanOnline = "1".equals(item.onlineStatus);
                                device.deviceID = item.id;
                                familyManager.deviceStore.update(device);
                            }
                            // 家庭设备表
                            FamilyDevice familyDevice = null;
                            // The lookup is by serial alone, so a device already linked to another
                            // family is moved to this one when its family id is overwritten.
                            if ((familyDevice = familyManager.familyDeviceStore.findByDeviceSn(deviceSN)) == null) {
                                familyDevice = new FamilyDevice();
                                familyDevice.familyId = familyId;
                                familyDevice.isActivated = "1".equals(item.activeStatus);
                                familyDevice.deviceSN = deviceSN;
                                familyManager.familyDeviceStore.insert(familyDevice);
                            } else {
                                // 更新激活状态，和FamilyID
                                familyDevice.familyId = familyId;
                                familyDevice.isActivated = "1".equals(item.activeStatus);
                                familyManager.familyDeviceStore.update(familyDevice);
                            }
                            // Registers the Device object just inserted or updated, so the cache
                            // holds the same values that were stored.
                            DeviceCache.getInstance().registerDevice(device);
                        }
                    }
                } else {
                    Logger.logWarn("MSmartFamilyManager", "Request family deviceList failed: " + applianceResponse.getResult().toString());
                }
            }
        } else {
            Logger.logError("MSmartFamilyManager", "Response invite family member failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        return null;
    }
}
