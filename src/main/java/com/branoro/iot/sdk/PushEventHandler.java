/*
 * Turns server push messages into local data changes and app events for this SDK.
 * registerResolvers maps each push type string to the class its body is read into. dispatchMessage
 * picks a branch by the same string and updates the shared stores: the SdkConfig session fields,
 * the DeviceCache singleton and the device, family and membership tables. It then reports the
 * result to listeners as an MSmartEvent with a Bundle, sent through EventDispatcher. Device
 * lookups try the cache first and then the table, and most family pushes check the current user's
 * membership before touching any row.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.List;

/**
 * Listeners get their results only through the events it dispatches; the boolean that
 * dispatchMessage returns only says whether a push was acted on.
 */
public final class PushEventHandler extends PushMessageHandlerBase {
    private DeviceDao deviceDao;
    private FamilyDeviceTable familyDeviceDao;
    private UserFamilyTable homegroupMemberDao;
    private FamilyTable homegroupDao;
    private UserTable accountDao;

    /**
     * Reads the five table accessors from the DatabaseManager singleton once per handler instance.
     */
    public PushEventHandler() {
        deviceDao = DatabaseManager.getInstance().getDeviceDao();
        familyDeviceDao = DatabaseManager.getInstance().getFamilyDeviceTable();
        homegroupMemberDao = DatabaseManager.getInstance().getUserFamilyTable();
        homegroupDao = DatabaseManager.getInstance().getFamilyTable();
        accountDao = DatabaseManager.getInstance().getUserTable();
    }

    @Override
    protected final void registerResolvers() {
        resolverMap.put("user/login", UserLoginMessage.class);
        // The on and off pushes share one body class, so dispatchMessage can tell them apart only
        // by the type string.
        resolverMap.put("appliance/online/status/on", ApplianceOnlineBody.class);
        resolverMap.put("appliance/online/status/off", ApplianceOnlineBody.class);
        // Both report types parse into the same class and both end up in handleDeviceStatusReport.
        resolverMap.put("appliance/status/report", DeviceStatusReportMessage.class);
        resolverMap.put("appliance/vital/data/report", DeviceStatusReportMessage.class);
        resolverMap.put("appliance/active", HomegroupUpdateInfo.class);
        resolverMap.put("pro2base/msg/push", MessageBody.class);
        resolverMap.put("appliance/add", ApplianceAddBody.class);
        resolverMap.put("appliance/delete", ApplianceDeleteBody.class);
        resolverMap.put("homegroup/delete", HomegroupDismissBody.class);
        resolverMap.put("homegroup/member/add/send", HomegroupInviteBody.class);
        resolverMap.put("homegroup/member/add/response", HomegroupInviteResponseBody.class);
        resolverMap.put("homegroup/member/delete", HomegroupLeaveBody.class);
        resolverMap.put("homegroup/member/join/send", HomegroupJoinBody.class);
        resolverMap.put("homegroup/member/join/response", HomegroupAuditBody.class);
        resolverMap.put("homegroup/member/quit", HomegroupExitBody.class);
        resolverMap.put("appliance/owner/delete", ApplianceInfoBody.class);
        resolverMap.put("gas/alarm/push", GasAlarmBody.class);
    }

    @Override
    protected final boolean dispatchMessage(final MessageData messageData) {
        String messageType = messageData.getMessageType();
        if ("user/login".equalsIgnoreCase(messageType)) {
            // Another login for this account ends this session. The session fields are cleared
            // before listeners are told, so a listener that reads SdkConfig already sees the
            // logged-out state.
            final UserLoginMessage userLoginMessage = (UserLoginMessage) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle user multi login push message!");
            //Clear login state.
            SdkConfig.getInstance().loggedIn = false;
            SdkConfig.getInstance().userId = null;
            SdkConfig.getInstance().dataKey = null;

            // The event carries only the server's tips text and no bundle.
            MSmartEvent msg = new MSmartEvent(
                    4099,
                    userLoginMessage.tips,
                    null);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("appliance/online/status/on".equalsIgnoreCase(messageType)) {
            final ApplianceOnlineBody onlinePush = (ApplianceOnlineBody) messageData;
            //根据设备的上线消息，更新设备的wan状态为在线
            Logger.logDebug("MSmartEventHandler", "Handle wan device online push message!");

            // Cache first, then the device table, keyed by the appliance id. The same lookup
            // appears in every device-keyed branch and in handleDeviceStatusReport.
            Device device = DeviceCache.getInstance().getDeviceById(onlinePush.applianceId);
            if (device == null) {
                device = DeviceDao.findById(onlinePush.applianceId);
            }
            if (device == null) {
                Logger.logError("MSmartEventHandler", "Device " + onlinePush.applianceId + " not exists local!");
                return false;
            }
            // Records whether the device counted as online before this push, which is true when
            // either the LAN or the WAN flag was set. Example: LAN false and WAN false gives
            // false, so the event below is sent. LAN true gives true, so it is skipped.
            boolean isDeviceGoLine = true;
            if (!device.isLanOnline && !device.isWanOnline) {
                isDeviceGoLine = false;
            }
            // The WAN flag is set and written to the table whether or not the device was online
            // already.
            device.isWanOnline = true;
            DeviceDao.update(device);

            // Sets the cache's suppression flag for this serial to true. The offline branch sets
            // it back to false, so the two branches must stay paired.
            DeviceCache.getInstance().setEventsSuppressed(device.deviceSN, true);

            /**
             * We only process device online push while device is previous offline.
             */
            if (!isDeviceGoLine) {
                // The bundle keys match the offline branch. Listeners of code 4101 read both cases
                // the same way and tell them apart by isOnline.
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", device.deviceID);
                bundle.putString("deviceSN", device.deviceSN);
                bundle.putBoolean("isOnline", true);
                bundle.putString("tips", onlinePush.tips);
                bundle.putString("pushContent", onlinePush.getRawMessage());
                MSmartEvent msg = new MSmartEvent(
                        4101,
                        onlinePush.tips,
                        bundle);
                EventDispatcher.getInstance().dispatchEvent(msg);
            }
            return true;
        } else if ("appliance/online/status/off".equalsIgnoreCase(messageType)) {
            final ApplianceOnlineBody onlinePush = (ApplianceOnlineBody) messageData;
            //根据设备的下线消息，更新设备的wan状态为离线
            Logger.logDebug("MSmartEventHandler", "Handle wan device offline push message!");

            Device device = DeviceCache.getInstance().getDeviceById(onlinePush.applianceId);
            if (device == null) {
                device = DeviceDao.findById(onlinePush.applianceId);
            }
            if (device == null) {
                Logger.logError("MSmartEventHandler", "Device " + onlinePush.applianceId + " not exists local!");
                return false;
            }
            // Only the WAN flag is cleared; the LAN flag stays as it was.
            device.isWanOnline = false;
            DeviceDao.update(device);

            DeviceCache.getInstance().setEventsSuppressed(device.deviceSN, false);

            // An offline event is sent only when the device now has neither path. A device still
            // online on LAN loses WAN without any event. Example: LAN true before the push means
            // no event.
            if (!device.isLanOnline) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", device.deviceID);
                bundle.putString("deviceSN", device.deviceSN);
                bundle.putBoolean("isOnline", false);
                bundle.putString("tips", onlinePush.tips);
                bundle.putString("pushContent", onlinePush.getRawMessage());
                MSmartEvent msg = new MSmartEvent(
                        4101,
                        onlinePush.tips,
                        bundle);
                EventDispatcher.getInstance().dispatchEvent(msg);
            }
            return true;
        } else if ("appliance/status/report".equalsIgnoreCase(messageType)) {
            // Both report types take the same path.
            return handleDeviceStatusReport((DeviceStatusReportMessage) messageData);
        } else if ("appliance/vital/data/report".equalsIgnoreCase(messageType)) {
            return handleDeviceStatusReport((DeviceStatusReportMessage) messageData);
        } else if ("appliance/active".equalsIgnoreCase(messageType)) {
            final HomegroupUpdateInfo appliancePush = (HomegroupUpdateInfo) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle device reactive push message!");

            Device device = DeviceCache.getInstance().getDeviceById(appliancePush.applianceId);
            if (device == null) {
                device = DeviceDao.findById(appliancePush.applianceId);
            }
            if (device == null) {
                Logger.logError("MSmartEventHandler", "Device " + appliancePush.applianceId + " not exists local!");
                return false;
            }

            // Any existing family link for the device is deleted first, whatever family it points
            // to. The same object is then reused below to build the new link.
            FamilyDevice familyDevice = FamilyDeviceTable.findByDeviceSn(device.deviceSN);
            if (familyDevice != null) {
                FamilyDeviceTable.delete(familyDevice);
            }

            // A link is made only when the current user belongs locally to the new homegroup.
            // Otherwise the device is dropped from the cache, but its Device row stays in the
            // table.
            UserFamily newFamily = UserFamilyTable.findByFamilyAndUser(appliancePush.newHomegroupId, SdkConfig.getInstance().userId);
            if (newFamily != null) {
                // When an old link was found and deleted, familyDevice is not null here. That
                // deleted object is filled with the new family id and inserted again.
                if (familyDevice == null) {
                    familyDevice = new FamilyDevice();
                }
                familyDevice.familyId = newFamily.familyId;
                familyDevice.deviceSN = device.deviceSN;
                familyDevice.isActivated = true;
                FamilyDeviceTable.insert(familyDevice);
            } else {
                String deviceSN = device.deviceSN;
                DeviceCache.getInstance().removeDevice(deviceSN);
            }

            // The event is sent in both cases. It carries the old and new family ids and numbers,
            // so listeners can see where the device went.
            Bundle bundle = new Bundle();
            bundle.putString("deviceID", device.deviceID);
            bundle.putString("deviceSN", device.deviceSN);
            bundle.putString("oldFamilyID", appliancePush.oldHomegroupId);
            bundle.putString("oldFamilyNumber", appliancePush.oldHomegroupNumber);
            bundle.putString("newFamilyID", appliancePush.newHomegroupId);
            bundle.putString("newFamilyNumber", appliancePush.newHomegroupNumber);
            bundle.putString("tips", appliancePush.tips);
            bundle.putString("pushContent", appliancePush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    4102,
                    appliancePush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("pro2base/msg/push".equalsIgnoreCase(messageType)) {
            // Needs no local lookup. The server content is forwarded with a fixed title instead of
            // tips, and the branch always returns true.
            final MessageBody appMessage = (MessageBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle pro2Base push message!");

            Bundle bundle = new Bundle();
            bundle.putString("content", appMessage.content);
            bundle.putString("pushContent", appMessage.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    4103,
                    "Application server message",
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("appliance/add".equalsIgnoreCase(messageType)) {
            final ApplianceAddBody applianceAddPush = (ApplianceAddBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle family device added push message!");
            // Goes on only for a family that the current user has locally. The device detail then
            // comes from a server request whose response execute returns directly.
            UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(applianceAddPush.homegroupId, SdkConfig.getInstance().userId);
            if (userFamily == null) {
                Logger.logError("MSmartEventHandler", "Family " + applianceAddPush.homegroupId + " not exists local!");
                return false;
            }

            ApiResponse<ApplianceDetail> httpResult;
            httpResult = new ApplianceApi()
                    .getApplianceBindInfo(applianceAddPush.applianceId).execute(null);
            if (!httpResult.getResult().isSuccess()) {
                Logger.logInfo("MSmartEventHandler", "Request device info failed: " + httpResult.getResult().message);
                return false;
            }

            ApplianceDetail applianceDetail = httpResult.getResult().data;
            // The serial arrives encrypted and is decrypted with the session dataKey, so this
            // branch relies on dataKey being set. The plain serial is the key for both the Device
            // row and the FamilyDevice row.
            String sn = CryptoUtils.decryptAesWithKey(applianceDetail.sn, SdkConfig.getInstance().dataKey);
            Device localDevice = DeviceDao.findBySn(sn);
            // An existing row for this serial is left unchanged. A missing one is built from the
            // server detail, with the LAN flag false, an empty SSID, and WAN online only when
            // onlineStatus is the string "1".
            if (localDevice == null) {
                localDevice = new Device();
                localDevice.deviceID = applianceAddPush.applianceId;
                localDevice.deviceSN = sn;
                localDevice.deviceName = applianceDetail.name;
                localDevice.deviceDescription = applianceDetail.des;
                localDevice.setDeviceType(applianceDetail.type);
                localDevice.deviceSubtype = applianceDetail.modelNumber;
                localDevice.isWanOnline = "1".equals(applianceDetail.onlineStatus);
                localDevice.isLanOnline = false;
                localDevice.deviceSSID = "";
                DeviceDao.insert(localDevice);
            }

            // A device already linked to some family keeps that link, even if it names a different
            // homegroup from the push. The event below still reports the homegroup from the push.
            FamilyDevice localFamilyDevice = FamilyDeviceTable.findByDeviceSn(sn);
            if (localFamilyDevice == null) {
                localFamilyDevice = new FamilyDevice();
                localFamilyDevice.deviceSN = sn;
                localFamilyDevice.familyId = applianceAddPush.homegroupId;
                localFamilyDevice.isActivated = true;
                FamilyDeviceTable.insert(localFamilyDevice);
            }

            // The device is registered in the cache whether its row is new or old, so later pushes
            // find it there without going to the table.
            DeviceCache.getInstance().registerDevice(localDevice);

            Bundle bundle = new Bundle();
            bundle.putString("deviceID", applianceAddPush.applianceId);
            // The link's serial equals the decrypted serial whichever way the link was found.
            bundle.putString("deviceSN", localFamilyDevice.deviceSN);
            bundle.putString("familyID", applianceAddPush.homegroupId);
            bundle.putString("familyNumber", applianceAddPush.homegroupNumber);
            bundle.putString("tips", applianceAddPush.tips);
            bundle.putString("pushContent", applianceAddPush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    8200,
                    applianceAddPush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("appliance/delete".equalsIgnoreCase(messageType)) {
            final ApplianceDeleteBody applianceDeletePush = (ApplianceDeleteBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle family device deleted push message!");
            // Needs the family, the device and a family link for the device. If any one is
            // missing, the branch returns false before any row changes.
            UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(applianceDeletePush.homegroupId, SdkConfig.getInstance().userId);
            if (userFamily == null) {
                Logger.logError("MSmartEventHandler", "Family " + applianceDeletePush.homegroupId + " not exists local!");
                return false;
            }

            Device device = DeviceCache.getInstance().getDeviceById(applianceDeletePush.applianceId);
            if (device == null) {
                device = DeviceDao.findById(applianceDeletePush.applianceId);
            }
            if (device == null) {
                Logger.logError("MSmartEventHandler", "Device " + applianceDeletePush.applianceId + " not exists local!");
                return false;
            }

            FamilyDevice localFamilyDevice = FamilyDeviceTable.findByDeviceSn(device.deviceSN);
            if (localFamilyDevice == null) {
                Logger.logError("MSmartEventHandler", "User has no device " + applianceDeletePush.applianceId);
                return false;
            } else {
                // Deletes the link rows by serial, not just the one object that was found.
                FamilyDeviceTable.deleteByDeviceSn(localFamilyDevice.deviceSN);
            }

            String deviceSN = device.deviceSN;
            // The Device row stays in its table; only the family link and the cache entry are
            // removed.
            DeviceCache.getInstance().removeDevice(deviceSN);

            Bundle bundle = new Bundle();
            bundle.putString("deviceID", applianceDeletePush.applianceId);
            bundle.putString("deviceSN", localFamilyDevice.deviceSN);
            bundle.putString("familyID", applianceDeletePush.homegroupId);
            bundle.putString("familyNumber", applianceDeletePush.homegroupNumber);
            bundle.putString("tips", applianceDeletePush.tips);
            bundle.putString("pushContent", applianceDeletePush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    8201,
                    applianceDeletePush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("homegroup/delete".equalsIgnoreCase(messageType)) {
            return handleHomegroupDeleted((HomegroupDismissBody) messageData);
        } else if ("homegroup/member/add/send".equalsIgnoreCase(messageType)) {
            final HomegroupInviteBody appInvitePush = (HomegroupInviteBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle family invitation push message!");

            // An invitation is reported only when the current user is not yet in that family. If
            // they are already in it, no event is sent but the push still counts as handled.
            UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(appInvitePush.homegroupId, SdkConfig.getInstance().userId);
            if (userFamily == null) {
                Bundle bundle = new Bundle();
                bundle.putString("ownerAccount", appInvitePush.loginAccount);
                bundle.putString("ownerID", appInvitePush.userId);
                bundle.putString("familyID", appInvitePush.homegroupId);
                bundle.putString("familyNumber", appInvitePush.homegroupNumber);
                bundle.putString("tips", appInvitePush.tips);
                bundle.putString("pushContent", appInvitePush.getRawMessage());
                MSmartEvent msg = new MSmartEvent(
                        8194,
                        appInvitePush.tips,
                        bundle);
                EventDispatcher.getInstance().dispatchEvent(msg);
            }
            return true;
        } else if ("homegroup/member/add/response".equalsIgnoreCase(messageType)) {
            final HomegroupInviteResponseBody appInviteResponsePush = (HomegroupInviteResponseBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle family invitation response push message!");
            UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(appInviteResponsePush.homegroupId, SdkConfig.getInstance().userId);
            if (userFamily == null) {
                Logger.logError("MSmartEventHandler", "Family " + appInviteResponsePush.homegroupId + " not exists local!");
                return false;
            }

            Bundle bundle = new Bundle();
            // Only the string "1" counts as an acceptance. On acceptance the named user gets a
            // membership row with role "1002" that is not their default family. If a row for that
            // user and family already exists, none is added, so a repeated push creates no
            // duplicate.
            if ("1".equals(appInviteResponsePush.accept)) {
                UserFamily newFamily = UserFamilyTable.findByFamilyAndUser(appInviteResponsePush.homegroupId, appInviteResponsePush.userId);
                if (newFamily == null) {
                    newFamily = new UserFamily();
                    newFamily.userId = appInviteResponsePush.userId;
                    newFamily.familyId = appInviteResponsePush.homegroupId;
                    newFamily.isDefaultFamily = false;
                    newFamily.roleId = "1002";
                    UserFamilyTable.insert(newFamily);
                }
                bundle.putBoolean("accept", true);
            } else {
                bundle.putBoolean("accept", false);
            }
            bundle.putString("memberAccount", appInviteResponsePush.loginAccount);
            bundle.putString("memberID", appInviteResponsePush.userId);
            bundle.putString("familyID", appInviteResponsePush.homegroupId);
            bundle.putString("familyNumber", appInviteResponsePush.homegroupNumber);
            bundle.putString("tips", appInviteResponsePush.tips);
            bundle.putString("pushContent", appInviteResponsePush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    8195,
                    appInviteResponsePush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("homegroup/member/delete".equalsIgnoreCase(messageType)) {
            return handleHomegroupMemberDeleted((HomegroupLeaveBody) messageData);
        } else if ("homegroup/member/join/send".equalsIgnoreCase(messageType)) {
            final HomegroupJoinBody appAuditPush = (HomegroupJoinBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle family application push message!");
            // Reported only when the current user belongs locally to the family; no table changes
            // in this branch.
            UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(appAuditPush.homegroupId, SdkConfig.getInstance().userId);
            if (userFamily == null) {
                Logger.logError("MSmartEventHandler", "Family " + appAuditPush.homegroupId + " not exists local!");
                return false;
            }

            Bundle bundle = new Bundle();
            bundle.putString("memberAccount", appAuditPush.loginAccount);
            bundle.putString("memberID", appAuditPush.userId);
            bundle.putString("familyID", appAuditPush.homegroupId);
            bundle.putString("familyNumber", appAuditPush.homegroupNumber);
            bundle.putString("tips", appAuditPush.tips);
            bundle.putString("pushContent", appAuditPush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    8197,
                    appAuditPush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("homegroup/member/join/response".equalsIgnoreCase(messageType)) {
            final HomegroupAuditBody appAuditResponsePush = (HomegroupAuditBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle family apply response push message!");
            ////初始化好友族数据
            AccountInfo localAccount = UserTable.findByUserId(SdkConfig.getInstance().userId);
            if (localAccount != null && appAuditResponsePush.memAccount != null
                    && (appAuditResponsePush.memAccount.equalsIgnoreCase(localAccount.email)
                    || appAuditResponsePush.memAccount.equals(localAccount.mobile))
                    && "1".equals(appAuditResponsePush.accept)) {
                // A false result returns false and sends no event. syncHomegroup also returns
                // false when the user already has a membership row for this family, which takes
                // this same exit.
                if (!syncHomegroup(appAuditResponsePush.homegroupId)) {
                    Logger.logError("MSmartEventHandler", "Sync data after add family failed");
                    return false;
                }
            }

            Bundle bundle = new Bundle();
            // Uses the same "1" check as above, so any other value is reported as a refusal.
            bundle.putBoolean("accept", "1".equals(appAuditResponsePush.accept));
            bundle.putString("ownerAccount", appAuditResponsePush.adminAccount);
            bundle.putString("memberAccount", appAuditResponsePush.memAccount);
            bundle.putString("familyID", appAuditResponsePush.homegroupId);
            bundle.putString("familyNumber", appAuditResponsePush.homegroupNumber);
            bundle.putString("tips", appAuditResponsePush.tips);
            bundle.putString("pushContent", appAuditResponsePush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    8198,
                    appAuditResponsePush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("homegroup/member/quit".equalsIgnoreCase(messageType)) {
            final HomegroupExitBody appExitPush = (HomegroupExitBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle family member quit push message!");
            // Deletes the membership row of the user named in the push, once the current user's
            // own membership is confirmed. Family links and devices are left as they are.
            UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(appExitPush.homegroupId, SdkConfig.getInstance().userId);
            if (userFamily != null) {
                UserFamilyTable.deleteByFamilyAndUser(appExitPush.homegroupId, appExitPush.userId);
            } else {
                Logger.logError("MSmartEventHandler", "Family " + appExitPush.homegroupId + " not exists local!");
                return false;
            }

            Bundle bundle = new Bundle();
            bundle.putString("memberAccount", appExitPush.loginAccount);
            bundle.putString("memberID", appExitPush.userId);
            bundle.putString("familyID", appExitPush.homegroupId);
            bundle.putString("familyNumber", appExitPush.homegroupNumber);
            bundle.putString("tips", appExitPush.tips);
            bundle.putString("pushContent", appExitPush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    8199,
                    appExitPush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else if ("gas/alarm/push".equalsIgnoreCase(messageType)) {
            final GasAlarmBody appliancePush = (GasAlarmBody) messageData;
            Logger.logDebug("MSmartEventHandler", "Handle gas alarm push message!");

            // Unlike the other device events, this bundle has no pushContent, only the ids and
            // tips.
            Device device = DeviceCache.getInstance().getDeviceById(appliancePush.applianceId);
            if (device == null) {
                device = DeviceDao.findById(appliancePush.applianceId);
            }
            if (device != null) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", device.deviceID);
                bundle.putString("deviceSN", device.deviceSN);
                bundle.putString("tips", appliancePush.tips);
                MSmartEvent msg = new MSmartEvent(
                        16391,
                        appliancePush.tips,
                        bundle);
                EventDispatcher.getInstance().dispatchEvent(msg);
            } else {
                Logger.logError("MSmartEventHandler", "Device " + appliancePush.applianceId + " not exists local!");
                return false;
            }
            return true;
        } else {
            // Unknown types only log a warning and then fall through to return false.
            Logger.logWarn("MSmartEventHandler", "No result class by push type:" + messageType);
        }
        return false;
    }

    @Override
    public final MSmartErrorMessage checkEvent(final MSmartEvent event) {
        return null;
    }

    /**
     * Decrypts the report and parses it into a Packet. It applies the payload to the cached device
     * state on a worker thread and tells listeners with code 4100. Returns false when the device
     * is unknown locally or the packet does not parse.
     */
    private boolean handleDeviceStatusReport(DeviceStatusReportMessage message) {
        //属性上报
        Logger.logDebug("MSmartEventHandler", "Handle wan device running status push message!");
        Device device = DeviceCache.getInstance().getDeviceById(message.applianceId);
        if (device == null) {
            device = DeviceDao.findById(message.applianceId);
        }
        if (device == null) {
            Logger.logError("MSmartEventHandler", "Device " + message.applianceId + " not exists local!");
            return false;
        }

        // The decryption key string is the message's user id followed by the app key from
        // SdkConfig. The decrypted text is read as hex bytes split by commas, and these bytes go
        // to Packet.parse.
        String status = CryptoUtils.decryptAes(message.msg,
                message.getMessageUserID() + SdkConfig.getInstance().appKey);
        final Packet statusPacket = Packet.parse(HexUtils.hexStringToBytes(status, ","));
        // A null packet means the bytes did not parse. That path logs the text and returns false
        // without any event.
        if (statusPacket != null) {
            Logger.logDebug("MSmartEventHandler", "Handle wan device running status push message: " + status);

            final byte[] payload = statusPacket.payload;
            // The Runnable needs an effectively final reference, and device was reassigned above.
            final Device deviceCopy = device;
            // A null or empty payload skips the state update, but the event below is still sent
            // with that payload.
            if (payload != null && payload.length > 0) {
                // The update runs on the cached executor, so the event below does not wait for it.
                // Listeners may hear of the report before the cache holds the new state.
                ThreadPools.getCachedExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceCache.getInstance().applyStatusData(deviceCopy.deviceSN, payload)) {
                            Logger.logInfo("Device state update success!");
                        }
                    }
                });
            }

            Bundle bundle = new Bundle();
            bundle.putString("deviceID", device.deviceID);
            bundle.putString("deviceSN", device.deviceSN);
            bundle.putByteArray("data", payload);
            bundle.putString("pushContent", message.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    4100,
                    "Wan device status report!",
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else {
            Logger.logError("MSmartEventHandler", "Receive illegal device running state report : " + status);
            return false;
        }
    }

    /**
     * Removes the current user's membership and every family link of that family, drops those
     * devices from the cache, then deletes the family row and reports code 8193. The links are
     * read before they are deleted, so the loop still knows which serials to drop. Device rows
     * remain. Returns false when the user has no membership in that family.
     */
    private static boolean handleHomegroupDeleted(final HomegroupDismissBody appDismissPush) {
        ////删除好友族及其下所有设备
        Logger.logDebug("MSmartEventHandler", "Handle family deleted push message!");
        UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(appDismissPush.homegroupId, SdkConfig.getInstance().userId);
        if (userFamily != null) {
            UserFamilyTable.delete(userFamily);
            List<FamilyDevice> familyDevices = FamilyDeviceTable.findByFamilyId(userFamily.familyId);
            FamilyDeviceTable.deleteByFamilyId(userFamily.familyId);
            for (FamilyDevice familyDevice : familyDevices) {
                DeviceCache.getInstance().removeDevice(familyDevice.deviceSN);
            }
            familyDevices.clear();

            // The family row goes last, after the membership and links that refer to it.
            Family family = FamilyTable.findById(userFamily.familyId);
            if (family != null) {
                FamilyTable.delete(family);
            }

            Bundle bundle = new Bundle();
            bundle.putString("ownerAccount", appDismissPush.loginAccount);
            bundle.putString("ownerID", appDismissPush.userId);
            bundle.putString("familyID", appDismissPush.homegroupId);
            bundle.putString("familyNumber", appDismissPush.homegroupNumber);
            bundle.putString("tips", appDismissPush.tips);
            bundle.putString("pushContent", appDismissPush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    8193,
                    appDismissPush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else {
            Logger.logError("MSmartEventHandler", "Family " + appDismissPush.homegroupId + " not exists local!");
            return false;
        }
    }

    /**
     * Handles a member removed from a family that the current user belongs to. If the removed
     * member is the current user, matched by user id or by a fixed phrase in tips, the membership,
     * the family's links and their cache entries are dropped. For any other member nothing changes
     * locally. The family row is kept in both cases.
     */
    private static boolean handleHomegroupMemberDeleted(final HomegroupLeaveBody appLeavePush) {
        Logger.logDebug("MSmartEventHandler", "Handle family member deleted push message!");
        UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(appLeavePush.homegroupId, SdkConfig.getInstance().userId);
        String memberID = appLeavePush.userId;
        if (userFamily != null) {
            // appLeavePush.userId and tips are dereferenced here, so the push must carry both.
            if (appLeavePush.userId.equals(SdkConfig.getInstance().userId)
                    || appLeavePush.tips
                    .contains("您已被退出")) {
                // The event then reports the current user's id as the member, even when only the
                // tips phrase matched.
                memberID = SdkConfig.getInstance().userId;
                UserFamilyTable.delete(userFamily);
                List<FamilyDevice> familyDevices = FamilyDeviceTable.findByFamilyId(userFamily.familyId);
                FamilyDeviceTable.deleteByFamilyId(userFamily.familyId);
                for (FamilyDevice familyDevice : familyDevices) {
                    DeviceCache.getInstance().removeDevice(familyDevice.deviceSN);
                }
                familyDevices.clear();
            }

            Bundle bundle = new Bundle();
            bundle.putString("memberAccount", appLeavePush.loginAccount);
            bundle.putString("memberID", memberID);
            bundle.putString("familyID", appLeavePush.homegroupId);
            bundle.putString("familyNumber", appLeavePush.homegroupNumber);
            bundle.putString("tips", appLeavePush.tips);
            bundle.putString("pushContent", appLeavePush.getRawMessage());
            MSmartEvent msg = new MSmartEvent(
                    8196,
                    appLeavePush.tips,
                    bundle);
            EventDispatcher.getInstance().dispatchEvent(msg);
            return true;
        } else {
            Logger.logError("MSmartEventHandler", "Family " + appLeavePush.homegroupId + " not exists local!");
            return false;
        }
    }

    /**
     * Pulls a family and its appliances from the server and stores them for the current user. It
     * acts only when the user has no membership row for that family yet; otherwise it returns
     * false with no request. Both requests are made before either result is checked, and nothing
     * is written unless both succeed.
     */
    private static boolean syncHomegroup(String familyID) {
        UserFamily userFamily = UserFamilyTable.findByFamilyAndUser(familyID, SdkConfig.getInstance().userId);
        if (userFamily == null) {
            ApiResponse<HomegroupInfoResult> httpResult = new HomegroupApi().searchHomegroup(familyID).execute(null);

            ApiResponse<HomegroupApplianceList> httpDeviceResult = new ApplianceApi().listAppliances(familyID).execute(null);
            if (httpResult.getResult().isSuccess() && httpDeviceResult.getResult().isSuccess()) {
                HomegroupInfoResult homegroupInfo = httpResult.getResult().data;
                // An existing family row is refreshed field by field but keeps its id and number.
                // A new row takes its id and number from the server.
                Family family = FamilyTable.findById(familyID);
                if (family == null) {
                    family = new Family();
                    family.familyId = homegroupInfo.homegroup.id;
                    family.familyNumber = homegroupInfo.homegroup.number;
                    family.familyName = homegroupInfo.homegroup.name;
                    family.familyAddress = homegroupInfo.homegroup.address;
                    family.familyBg = homegroupInfo.homegroup.profilePicUrl;
                    family.familyDescription = homegroupInfo.homegroup.des;
                    family.familyCreateTime = homegroupInfo.homegroup.createTime;
                    family.familyCoordinate = homegroupInfo.homegroup.coordinate;
                    FamilyTable.insert(family);
                } else {
                    family.familyName = homegroupInfo.homegroup.name;
                    family.familyAddress = homegroupInfo.homegroup.address;
                    family.familyBg = homegroupInfo.homegroup.profilePicUrl;
                    family.familyDescription = homegroupInfo.homegroup.des;
                    family.familyCreateTime = homegroupInfo.homegroup.createTime;
                    family.familyCoordinate = homegroupInfo.homegroup.coordinate;
                    FamilyTable.update(family);
                }

                // The membership row uses role "1002", is not the default family, and takes the
                // family name as its remark.
                userFamily = new UserFamily();
                userFamily.userId = SdkConfig.getInstance().userId;
                userFamily.familyId = family.familyId;
                userFamily.isDefaultFamily = false;
                userFamily.familyRemark = family.familyName;
                userFamily.roleId = "1002";
                UserFamilyTable.insert(userFamily);

                HomegroupApplianceList homegrpDevices = httpDeviceResult.getResult().data;
                // A null or empty list still counts as success and leaves the family with no
                // devices.
                if ((homegrpDevices.list != null) && (homegrpDevices.list.size() > 0)) {
                    //将从服务器下载的设备信息同步至本地数据库.
                    for (HomegroupApplianceList.ApplianceEntry entry : homegrpDevices.list) {
                        // Entries whose serial decrypts to null or empty text are skipped
                        // entirely.
                        String sn = CryptoUtils.decryptAesWithKey(entry.sn, SdkConfig.getInstance().dataKey);
                        if (!TextUtils.isEmpty(sn)) {
                            Device localDevice = DeviceDao.findBySn(sn);
                            // A new device starts with the LAN flag false. An existing one has its
                            // WAN status, name, type, subtype and description refreshed but keeps
                            // its id and LAN flag.
                            if (localDevice == null) {
                                localDevice = new Device();
                                localDevice.deviceSN = sn;
                                localDevice.deviceID = entry.id;
                                localDevice.deviceName = entry.name;
                                localDevice.setDeviceType(entry.type);
                                localDevice.deviceSubtype = entry.modelNumber;
                                localDevice.deviceDescription = entry.des;
                                localDevice.isWanOnline = "1".equals(entry.onlineStatus);
                                localDevice.isLanOnline = false;
                                DeviceDao.insert(localDevice);
                            } else {
                                localDevice.isWanOnline = "1".equals(entry.onlineStatus);
                                localDevice.deviceName = entry.name;
                                localDevice.setDeviceType(entry.type);
                                localDevice.deviceSubtype = entry.modelNumber;
                                localDevice.deviceDescription = entry.des;
                                DeviceDao.update(localDevice);
                            }

                            // An existing link is only set active again; its familyId stays as it
                            // was.
                            FamilyDevice localFamilyDevice = FamilyDeviceTable.findByDeviceSn(sn);
                            if (localFamilyDevice == null) {
                                localFamilyDevice = new FamilyDevice();
                                localFamilyDevice.familyId = family.familyId;
                                localFamilyDevice.isActivated = true;
                                localFamilyDevice.deviceSN = sn;
                                FamilyDeviceTable.insert(localFamilyDevice);
                            } else {
                                localFamilyDevice.isActivated = true;
                                FamilyDeviceTable.update(localFamilyDevice);
                            }
                            DeviceCache.getInstance().registerDevice(localDevice);
                        }
                    }
                }
                return true;
            } else {
                // The log names the family request when that one failed, and otherwise the device
                // list request.
                if (!httpResult.getResult().isSuccess()) {
                    Logger.logWarn("MSmartEventHandler", "Search family failed: " + httpResult.getResult().message);
                } else {
                    Logger.logWarn("MSmartEventHandler", "Request family devices failed: " + httpDeviceResult.getResult().message);
                }
                return false;
            }
        }
        // Reached only when the membership row already exists.
        return false;
    }
}
