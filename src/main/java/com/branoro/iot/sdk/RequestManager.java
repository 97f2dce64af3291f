/*
 * Carries out the SDK's data requests. Plain GET, POST and upload calls all follow the same path:
 * a session request is built through RequestFactory, parameters and files are attached, the
 * request is signed with the app secret, and it is sent on one shared HttpClient, using the secure
 * variant when SdkConfig.secure is set. The raw body or a converted error goes to the caller's
 * callback. Local lists are built by walking the user's family rows, then the family-device rows,
 * then the family or device tables. Device activation runs on an AsyncTask: it derives the serial
 * number from the SSID, binds it remotely, and then brings the local tables and DeviceCache up to
 * date.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartRequestManager;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据请求接口实现
 * <pre>
 *     内部请求处理类
 * </pre>
 */

public final class RequestManager extends AbstractDeviceManager implements MSmartRequestManager {

    /**
     * Exists only to reach ApiClient's newSessionRequest through buildRequest; see RequestFactory
     * below.
     */
    private RequestFactory requestFactory = new RequestFactory();

    /**
     * Instance DAO used by activation to check family membership.
     */
    UserFamilyTable userFamilyDao = DatabaseManager.getInstance().getUserFamilyTable();

    /**
     * Instance DAO used by activation to insert or update the device-to-family link.
     */
    FamilyDeviceTable familyDeviceDao = DatabaseManager.getInstance().getFamilyDeviceTable();

    private FamilyTable familyDao = DatabaseManager.getInstance().getFamilyTable();

    /**
     * Static, so every RequestManager sends through the same client and its cached thread pool.
     */
    private static final HttpClient requestExecutor = new HttpClient(ThreadPools.getCachedExecutor());

    /**
     * 获取登录session
     */
    @Override
    public String getLoginSession() {
        // Read from the config on each call, so it follows the latest value stored there.
        return SdkConfig.getInstance().sessionId;
    }

    /**
     * 发起http post 请求
     *
     * @param url      请求目标url
     * @param params   请求参数，无参数可以传入null
     * @param callback 回调
     */
    @Override
    public void submitPostRequest(String url, Map<String, String> params, final MSmartDataCallback<String> callback) {

        // Every request starts as a session request, so the session handling in newSessionRequest
        // applies to all three submit methods.
        HttpRequest httpRequest = requestFactory.buildRequest(url);

        //构造请求参数
        httpRequest.addParams(params);

        // Signing comes after the parameters are attached. Any parameter added to the request
        // should be attached before this call.
        ApiClient.signRequest(httpRequest, SdkConfig.getInstance().appSecret, null);

        // The secure flag only picks postSecure or post; both branches forward results in the same
        // way.
        if (SdkConfig.getInstance().secure) {
            requestExecutor.postSecure(httpRequest, null, new ResponseCallback<String>() {
                @Override
                protected void onSuccess(HttpResponse<String> response) {
                    // Hands back the body unparsed; turning it into data is left to the caller.
                    callback.onComplete(response.rawData);
                }

                @Override
                protected void onFailure(HttpResponse<String> response) {
                    // Every failure is turned into an MSmartErrorMessage before it reaches the
                    // caller.
                    callback.onError(ErrorConverter.toErrorMessage(response));
                }
            });
        } else {
            requestExecutor.post(httpRequest, null, new ResponseCallback<String>() {
                @Override
                protected void onSuccess(HttpResponse<String> response) {
                    callback.onComplete(response.rawData);
                }

                @Override
                protected void onFailure(HttpResponse<String> response) {
                    callback.onError(ErrorConverter.toErrorMessage(response));
                }
            });
        }
    }

    /**
     * 发起http get 请求
     *
     * @param url      请求目标url
     * @param params   请求参数，无参数可以传入null
     * @param callback 回调
     */
    @Override
    public void submitGetRequest(String url, Map<String, String> params, final MSmartDataCallback<String> callback) {

        // Same build, parameter and sign sequence as the POST path, sent with the GET methods.
        HttpRequest httpRequest = requestFactory.buildRequest(url);

        //构造请求参数
        httpRequest.addParams(params);

        ApiClient.signRequest(httpRequest, SdkConfig.getInstance().appSecret, null);

        // The secure flag chooses getSecure or get.
        if (SdkConfig.getInstance().secure) {
            //发起get请求
            requestExecutor.getSecure(httpRequest, null, new ResponseCallback<String>() {
                @Override
                protected void onSuccess(HttpResponse<String> response) {
                    // Forwards the raw response body to the caller unparsed.
                    callback.onComplete(response.rawData);
                }

                @Override
                protected void onFailure(HttpResponse<String> response) {
                    // Every GET failure is turned into an MSmartErrorMessage before it reaches the
                    // caller.
                    callback.onError(ErrorConverter.toErrorMessage(response));
                }
            });
        } else {
            //发起get请求
            requestExecutor.get(httpRequest, null, new ResponseCallback<String>() {
                @Override
                protected void onSuccess(HttpResponse<String> response) {
                    callback.onComplete(response.rawData);
                }

                @Override
                protected void onFailure(HttpResponse<String> response) {
                    // Same error conversion on the non-secure GET path.
                    callback.onError(ErrorConverter.toErrorMessage(response));
                }
            });
        }
    }

    /**
     * 发起文件上传请求
     *
     * @param url      请求目标url
     * @param params   请求参数，无参数可以传入null
     * @param files    需要上传的文件，无文件可以传入null
     * @param callback 回调
     */
    @Override
    public void submitUploadFileRequest(String url, Map<String, String> params, final Map<String, File> files, final MSmartDataCallback<String> callback) {

        // Uploads go out through post or postSecure, with the files attached to the same request.
        HttpRequest httpRequest = requestFactory.buildRequest(url);

        //构造请求参数
        httpRequest.addParams(params);

        //添加文件
        if (files != null && files.size() > 0) {
            // Each map key becomes the form field name for its file. A null or empty map skips
            // this loop, so no files are attached.
            for (String key : files.keySet()) {
                httpRequest.addFile(key, files.get(key));
            }
        }

        // Signed only after both the parameters and the files are attached.
        ApiClient.signRequest(httpRequest, SdkConfig.getInstance().appSecret, null);

        if (SdkConfig.getInstance().secure) {
            // Secure upload path; the result is forwarded as the raw body string.
            requestExecutor.postSecure(httpRequest, null, new ResponseCallback<String>() {
                @Override
                protected void onSuccess(HttpResponse<String> response) {
                    callback.onComplete(response.rawData);
                }

                @Override
                protected void onFailure(HttpResponse<String> response) {
                    callback.onError(ErrorConverter.toErrorMessage(response));
                }
            });
        } else {
            // Non-secure upload path; it forwards results exactly like the secure branch.
            requestExecutor.post(httpRequest, null, new ResponseCallback<String>() {
                @Override
                protected void onSuccess(HttpResponse<String> response) {
                    callback.onComplete(response.rawData);
                }

                @Override
                protected void onFailure(HttpResponse<String> response) {
                    callback.onError(ErrorConverter.toErrorMessage(response));
                }
            });
        }
    }

    /**
     * 使用数据密钥进行AES加密
     *
     * @param dataToEncode 需要加密的数据
     */
    @Override
    public String encodeByAESByDataKey(String dataToEncode) {
        // The data key is read from the config at call time, so a key change applies to the next
        // call.
        return CryptoUtils.encryptAesWithKey(dataToEncode, SdkConfig.getInstance().dataKey);
    }

    /**
     * 使用数据密钥进行AES解密
     *
     * @param dataToDecode 需要解密的数据
     */
    @Override
    public String decodeByAESByDataKey(String dataToDecode) {
        // Decryption uses the same config data key as encodeByAESByDataKey.
        return CryptoUtils.decryptAesWithKey(dataToDecode, SdkConfig.getInstance().dataKey);
    }

    /**
     * 从本地数据库获取设备列表
     * Bundle : 封装了设备信息
     */
    @Override
    public List<Bundle> getDeviceListFromLocal() {

        // Walks from the current user's families to their device links to the device rows,
        // building one Bundle per device found.
        List<Bundle> result = new ArrayList<Bundle>();

        List<UserFamily> userFamilyList = UserFamilyTable.findByUserId(SdkConfig.getInstance().userId);

        for (UserFamily userFamily : userFamilyList) {
            // A device linked to several of the user's families appears once for each family, each
            // time with that family's ID.
            List<FamilyDevice> familyDeviceList = FamilyDeviceTable.findByFamilyId(userFamily.familyId);

            for (FamilyDevice familyDevice : familyDeviceList) {

                Device device = DeviceDao.findBySn(familyDevice.deviceSN);

                // Links whose serial number has no device row are skipped silently.
                if (device != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("deviceName", device.deviceName);
                    bundle.putString("deviceID", device.deviceID);
                    bundle.putString("deviceType", device.deviceType);
                    bundle.putString("deviceSubType", device.deviceSubtype);
                    bundle.putString("deviceSSID", device.deviceSSID);
                    bundle.putString("deviceDes", device.deviceDescription);
                    // Every device listed comes from a family link, so isAdded is always true
                    // here.
                    bundle.putBoolean("isAdded", true);
                    bundle.putBoolean("isActivated", familyDevice.isActivated);
                    // The device counts as online if it is reachable over either the LAN or the
                    // WAN.
                    bundle.putBoolean("isOnline", device.isLanOnline || device.isWanOnline);
                    bundle.putString("deviceSN", device.deviceSN);
                    bundle.putString("familyID", familyDevice.familyId);

                    result.add(bundle);
                }
            }
        }

        return result;
    }

    /**
     * 从本地数据库中获取家庭列表
     */
    @Override
    public List<Bundle> getFamilyListFromLocal() {

        List<Bundle> result = new ArrayList<Bundle>();

        // One Bundle per user-family row whose family row still exists locally.
        List<UserFamily> userFamilyList = UserFamilyTable.findByUserId(SdkConfig.getInstance().userId);

        for (UserFamily userFamily : userFamilyList) {

            Family family = FamilyTable.findById(userFamily.familyId);

            if (family != null) {
                Bundle bundle = new Bundle();
                bundle.putString("familyID", family.familyId);
                bundle.putString("familyNumber", family.familyNumber);
                bundle.putString("familyName", family.familyName);
                bundle.putBoolean("isDefaultFamily", userFamily.isDefaultFamily);
                // True only when the stored roleId equals ROLE_OWNER; a null roleId gives false.
                bundle.putBoolean("isFamilyOwner", FamilyMemberListResult.ROLE_OWNER.equals(userFamily.roleId));
                bundle.putString("familyDescription", family.familyDescription);
                bundle.putString("familyAddress", family.familyAddress);
                bundle.putString("familyBG", family.familyBg);
                bundle.putString("familyCoordinate", family.familyCoordinate);
                bundle.putString("familyCreateTime", family.familyCreateTime);
                result.add(bundle);
            } else {
                // The family link is skipped and logged instead of failing the whole list.
                Logger.logWarn("Family not exist in local,but found it int user family list!");
            }
        }

        return result;
    }

    /**
     * 通过SN激活设备至指定家庭
     */
    @Override
    public void activeDeviceByActiveCode(String deviceSSID, String targetFamilyId, String deviceSubtype, String activeKey, String activeToken, MSmartDataCallback<Bundle> callback) {

        // The database and network work runs in doInBackground; the callback is called from
        // onPostExecute with either the bundle or the error.
        AsyncTask<Void, Void, MSmartErrorMessage> task = new AsyncTask<Void, Void, MSmartErrorMessage>() {

            // Set only on the success path; it stays null whenever an error message is returned.
            Bundle resultBundle;

            @Override
            protected MSmartErrorMessage doInBackground(Void... params) {

                // Activation goes ahead only if the current user already has a local link to the
                // target family; otherwise error 4945 is returned.
                UserFamily userFamily = userFamilyDao.findByFamilyAndUser(targetFamilyId, SdkConfig.getInstance().userId);

                if (userFamily != null) {
                    // The SSID must have at least two characters: the first two, in lower case,
                    // give the device type, and the rest is the encrypted serial number. For
                    // example, SSID "ACxxxx" gives type "0xac" and ciphertext "xxxx".
                    String lowerCaseSSID = deviceSSID.toLowerCase();

                    String typeSubString = lowerCaseSSID.substring(0, 2);

                    String keySeed = "0x" + typeSubString + "_msmart";
                    // The AES key is the first 16 characters of the MD5 hex of a seed built from
                    // the type characters, so each device type has its own key.
                    String key = CryptoUtils.md5(keySeed).substring(0, 16);
                    // The decrypted serial number is upper-cased, and that form is the key for
                    // every later lookup and row.
                    String deviceSN = CryptoUtils.decryptAesWithKey(lowerCaseSSID.substring(2), key).toUpperCase();

                    String name = "";

                    // If the type is not in the local table, the name part stays empty when the
                    // device key is built.
                    DeviceTypeName deviceTypeName = deviceTypeDao.findByType("0x" + typeSubString);

                    if (deviceTypeName != null) {
                        name = deviceTypeName.deviceTypeName;
                    }

                    String deviceName = DeviceUtils.buildDeviceKey(name, deviceSN, null);

                    // An existing device row is reused. SSID is set only on a new row, so an
                    // existing row keeps its stored SSID.
                    Device localDevice = deviceDao.findBySn(deviceSN);
                    if (localDevice == null) {
                        localDevice = new Device();
                        localDevice.deviceSSID = deviceSSID;
                    }
                    localDevice.deviceSN = deviceSN;
                    localDevice.deviceName = deviceName;
                    localDevice.setDeviceType("0x" + typeSubString);
                    localDevice.deviceSubtype = deviceSubtype;

                    String activeStatus = null;
                    String applianceId = null;
                    boolean wanOnline = false;

                    // A blocking call, which is allowed here only because it runs on the
                    // background thread. If binding fails, the method returns before any local
                    // table is written.
                    ApiResponse<ApplianceInfo> activeTask = apiClient.bindAppliance(targetFamilyId, localDevice.deviceSN, localDevice.deviceName, localDevice.deviceType, localDevice.deviceSubtype, null, activeKey, activeToken).execute(null);

                    if (activeTask.getResult().isSuccess()) {

                        Logger.logInfo("Active device by SN success! ");

                        applianceId = activeTask.getResult().data.id;
                        // A failed bind-info query is not fatal: activeStatus stays null and
                        // wanOnline stays false, so the device is stored as not activated and
                        // offline.
                        ApiResponse<ApplianceDetail> queryBindTask = apiClient.getApplianceBindInfo(applianceId).execute(null);
                        if (queryBindTask.getResult().isSuccess()) {
                            ApplianceDetail detail = queryBindTask.getResult().data;
                            activeStatus = detail.activeStatus;

                            // Only the string "1" counts as online.
                            wanOnline = ("1".equals(detail.onlineStatus));
                        } else {
                            Logger.logWarn("Active device success,while request device bind info failed: " + queryBindTask.getResult().toString());
                        }
                    } else {
                        Logger.logError("Active device by SN failed: " + activeTask.getResult().toString());

                        return ErrorConverter.toErrorMessage(activeTask.getResult());
                    }

                    // The link is looked up by serial number alone. A device already linked to
                    // another family is moved to the target family, not linked twice.
                    FamilyDevice familyDevice = familyDeviceDao.findByDeviceSn(deviceSN);

                    if (familyDevice == null) {
                        familyDevice = new FamilyDevice();
                        familyDevice.deviceSN = deviceSN;
                        familyDevice.familyId = targetFamilyId;
                        // isActivated is true only for activeStatus "1", so it is false when the
                        // bind-info query failed.
                        familyDevice.isActivated = "1".equals(activeStatus);

                        familyDeviceDao.insert(familyDevice);
                    } else {
                        familyDevice.familyId = targetFamilyId;
                        familyDevice.isActivated = "1".equals(activeStatus);

                        familyDeviceDao.update(familyDevice);
                    }

                    // The cache gets the new appliance id before the device row is written.
                    DeviceCache.getInstance().updateDeviceId(deviceSN, applianceId);

                    localDevice.deviceID = applianceId;
                    localDevice.isWanOnline = wanOnline;
                    // This second lookup decides between update and insert for the row prepared
                    // above.
                    if (deviceDao.findBySn(deviceSN) != null) {
                        deviceDao.update(localDevice);
                    } else {
                        deviceDao.insert(localDevice);
                    }

                    // Uses the same keys as getDeviceListFromLocal, so callers can read both
                    // results the same way.
                    resultBundle = new Bundle();
                    resultBundle.putString("deviceName", localDevice.deviceName);
                    resultBundle.putString("deviceID", localDevice.deviceID);
                    resultBundle.putString("deviceType", localDevice.deviceType);
                    resultBundle.putString("deviceSubType", localDevice.deviceSubtype);
                    resultBundle.putString("deviceSSID", localDevice.deviceSSID);
                    resultBundle.putString("deviceDes", localDevice.deviceDescription);
                    resultBundle.putBoolean("isAdded", true);
                    resultBundle.putBoolean("isActivated", familyDevice.isActivated);
                    resultBundle.putBoolean("isOnline", localDevice.isLanOnline || localDevice.isWanOnline);
                    resultBundle.putString("deviceSN", localDevice.deviceSN);
                    resultBundle.putString("familyID", familyDevice.familyId);
                } else {
                    Logger.logWarn("Active device to family,but user have no such family in local");
                    return new MSmartErrorMessage(4945, "Family not exist", null);
                }

                return null;
            }

            @Override
            protected void onPostExecute(MSmartErrorMessage errorMessage) {

                // A null error marks success and resultBundle is delivered; otherwise the error
                // goes to onError.
                if (errorMessage == null) {
                    callback.onComplete(resultBundle);
                } else {
                    callback.onError(errorMessage);
                }
            }
        };

        // Runs on the manager's executor field rather than AsyncTask's default executor.
        task.executeOnExecutor(executor);
    }

    /**
     * Inner subclass of ApiClient whose buildRequest gives RequestManager access to
     * newSessionRequest.
     */
    final class RequestFactory extends ApiClient {

        private RequestFactory() {
        }

        public HttpRequest buildRequest(String url) {
            return newSessionRequest(url);
        }
    }
}
