/*
 * Builds the appliance endpoints of the server API as ApiCall objects. Each method starts a
 * session-bound request, adds its own parameters, and pairs it with a JsonApiRequest for the
 * expected result type and POST. Serial numbers and transmitted data are AES-encrypted with
 * config.dataKey before being added. The exceptions are getSecureToken, getLuaProtocol and an
 * all-zero SN in checkSnExists.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

public final class ApplianceApi extends ApiClient {

    /**
     * The homegroupId is sent unchanged, next to the src and sessionId that newSessionRequest
     * adds.
     */
    public final ApiCall<HomegroupApplianceList> listAppliances(final String homegroupId) {
        final HttpRequest request = newSessionRequest("appliance/list/get");
        request.addParam("homegroupId", homegroupId);
        return new ApiCall<>(request, new JsonApiRequest<>(HomegroupApplianceList.class), "POST");
    }

    /**
     * Takes no arguments; apart from the common parameters, only the session ID goes with this
     * request.
     */
    public final ApiCall<HomeListResult> listHomegroups() {
        final HttpRequest request = newSessionRequest("appliance/home/list/get");
        return new ApiCall<>(request, new JsonApiRequest<>(HomeListResult.class), "POST");
    }

    /**
     * Typed Void, so no result object is parsed from the reply; only the code and message are
     * relevant.
     */
    public final ApiCall<Void> deleteAppliance(String applianceId) {
        final HttpRequest request = newSessionRequest("appliance/delete");
        request.addParam("applianceId", applianceId);

        return new ApiCall<>(request, new JsonApiRequest<>(Void.class), "POST");
    }

    /**
     * @return request ApplianceInfo
     */
    public final ApiCall<ApplianceInfo> bindAppliance(final String homegroupId, final String sn,
                                                          final String name, final String applianceType,
                                                          final String modelNumber,
                                                          final String tsn, final String verificationCodeKey,
                                                          final String verificationCode) {
        final HttpRequest request = newSessionRequest("appliance/home/bind");
        // The SN is AES-encrypted with config.dataKey; the other fields go as given.
        request.addParam("referSn", CryptoUtils.encryptAesWithKey(sn, config.dataKey));
        request.addParam("homegroupId", homegroupId);
        // The name argument travels as applianceName, the same key modifyApplianceInfo uses.
        request.addParam("applianceName", name);
        request.addParam("applianceType", applianceType);
        request.addParam("modelNumber", modelNumber);
        request.addParam("tsn", tsn);
        request.addParam("verificationCode", verificationCode);
        request.addParam("verificationCodeKey", verificationCodeKey);

        return new ApiCall<>(request, new JsonApiRequest<>(ApplianceInfo.class), "POST");
    }

    /**
     * @return request ApplianceStatus
     */
    public final ApiCall<ApplianceStatus> bindApplianceBy2g(final String sn, final String homegroupId) {
        final HttpRequest request = newSessionRequest("appliance/2g/bind");
        // Unlike bindAppliance, the encrypted SN goes under applianceSn, not referSn.
        request.addParam("applianceSn", CryptoUtils.encryptAesWithKey(sn, config.dataKey));
        request.addParam("homegroupId", homegroupId);

        return new ApiCall<>(request, new JsonApiRequest<>(ApplianceStatus.class), "POST");
    }

    public final ApiCall<Void> modifyApplianceInfo(final String applianceId, final String name,
                                                       final String des) {

        final HttpRequest request = newSessionRequest("appliance/info/modify");
        request.addParam("applianceId", applianceId);
        request.addParam("applianceName", name);
        // TextUtils.isEmpty treats null and "" alike, so either value leaves applianceDes out of
        // the request.
        if (!TextUtils.isEmpty(des)) {
            request.addParam("applianceDes", des);
        }

        return new ApiCall<>(request, new JsonApiRequest<>(Void.class), "POST");
    }

    /**
     * send transparent order request
     */
    public final ApiCall<ReplyResult> sendTransparentOrder(final String order, final String applianceId) {

        final HttpRequest request = newSessionRequest("appliance/transparent/send");
        request.addParam("applianceId", applianceId);
        // funId is the fixed value 0000, and order is passed through without encryption.
        request.addParam("funId", "0000");
        request.addParam("order", order);

        return new ApiCall<>(request, new JsonApiRequest<>(ReplyResult.class), "POST");
    }

    /**
     * query appliance type request
     */
    public final ApiCall<ApplianceListResult> listApplianceTypes() {

        final HttpRequest request = newSessionRequest("appliance/type/list/get");
        // The type filter is always the fixed value 0xFF; no argument narrows it.
        request.addParam("applianceType", "0xFF");

        return new ApiCall<>(request, new JsonApiRequest<>(ApplianceListResult.class), "POST");
    }

    /**
     * 获取设备安全传输token
     *
     * @param sn 设备id
     */
    public final ApiCall<TokenListResult> getSecureToken(final String sn) {

        final HttpRequest request = newSessionRequest("iot/secure/getToken");
        // The SN goes out as udpid and, unlike in the bind calls, without encryption.
        request.addParam("udpid", sn);

        return new ApiCall<>(request, new JsonApiRequest<>(TokenListResult.class), "POST");
    }

    /**
     * 得到设备绑定相关信息
     *
     * @param applianceId 设备id
     * @return 设备详情封装
     */
    public final ApiCall<ApplianceDetail> getApplianceBindInfo(final String applianceId) {

        final HttpRequest request = newSessionRequest("appliance/info/bind/get");
        request.addParam("applianceId", applianceId);

        return new ApiCall<>(request, new JsonApiRequest<>(ApplianceDetail.class), "POST");
    }

    /**
     * 上传产码.
     *
     * @param applianceSn 设备的SN.
     * @param productCode 设备的产码
     * @return 请求
     */
    public final ApiCall<Void> uploadProductCode(final String applianceSn, final String productCode) {

        final HttpRequest request = newSessionRequest("productcode/upload");
        // appId is added by hand because newSessionRequest, unlike newAppRequest, does not include
        // it.
        request.addParam("appId", appId);
        request.addParam("applianceSn", CryptoUtils.encryptAesWithKey(applianceSn, config.dataKey));
        request.addParam("productCode", productCode);

        return new ApiCall<>(request, new JsonApiRequest<>(Void.class), "POST");
    }

    /**
     * 检查Wifi升级信息
     */
    public final ApiCall<UpdateInfo> checkWifiUpdate(final String wifiVersion) {

        final HttpRequest request = newSessionRequest("appliance/wifi/update/check");
        request.addParam("wifiVersion", wifiVersion);

        return new ApiCall<>(request, new JsonApiRequest<>(UpdateInfo.class), "POST");
    }

    /**
     * AP模式检查设备是否存在，全零的SN不加密
     */
    public final ApiCall<SnListResult> checkSnExists(final String sn, final String randomCode) {

        final HttpRequest request = newSessionRequest("appliance/sn/apExists");
        request.addParam("appId", appId);

        // replaceAll strips every 0. An SN of only zeros, e.g. 0000, or an empty SN leaves "" and
        // is sent unencrypted, while 00A1 leaves A1 and is encrypted. sn must not be null.
        if (sn.replaceAll("0", "").equals("")) {
            request.addParam("sn", sn);
        } else {
            request.addParam("sn", CryptoUtils.encryptAesWithKey(sn, config.dataKey));
        }
        request.addParam("randomCode", randomCode);

        return new ApiCall<>(request, new JsonApiRequest<>(SnListResult.class), "POST");
    }


    public final ApiCall<BaseResult> transmitData(final String applianceId,final String proType,final String data) {
        final HttpRequest request = newSessionRequest("app2base/data/transmit");
        // Only data is encrypted; proType is sent in plain form.
        request.addParam("proType", proType);
        // data is encrypted before sending; applianceId goes to ApiCall, not into the params.
        request.addParam("data", CryptoUtils.encryptAesWithKey(data, config.dataKey));

        return new ApiCall<>(request, new JsonApiRequest<>(BaseResult.class), "POST",applianceId);
    }

    /**
     * 获取lua文件
     */
    public final ApiCall<ApplianceModelInfo> getLuaProtocol(final String applianceMFCode, final String
            applianceType, final String declaredModelNumber, final String applianceSn, final String version) {
        // This is the only call here that sends appKey, and it also adds appId by hand.
        final HttpRequest request = newSessionRequest("appliance/protocol/lua/get");
        request.addParam("appId", appId);
        // appKey here holds config.appKey; applianceSn is sent unencrypted, unlike the bind calls.
        request.addParam("appKey", appKey);
        request.addParam("applianceMFCode", applianceMFCode);
        request.addParam("applianceType", applianceType);
        // declaredModelNumber is sent under the key modelNumber.
        request.addParam("modelNumber", declaredModelNumber);
        request.addParam("applianceSn", applianceSn);
        request.addParam("version", version);
        return new ApiCall<>(request, new JsonApiRequest<>(ApplianceModelInfo.class), "POST");
    }

    /**
     * 检查设备升级版本
     */
    public final ApiCall<FirmwareListResult> checkDeviceUpdate(String applianceId) {
        // The check and confirmDeviceUpdate share the device/update path and the applianceId key;
        // confirm adds only confirm=1.
        final HttpRequest request = newSessionRequest("device/update/check");
        request.addParam("applianceId", applianceId);
        return new ApiCall<>(request, new JsonApiRequest<>(FirmwareListResult.class), "POST");
    }

    /**
     * 确认设备升级版本
     */
    public final ApiCall<Void> confirmDeviceUpdate(String applianceId) {

        final HttpRequest request = newSessionRequest("device/update/confirm");
        request.addParam("applianceId", applianceId);
        // Always sends 1; this method offers no way to send any other confirm value.
        request.addParam("confirm", "1");
        return new ApiCall<>(request, new JsonApiRequest<>(Void.class), "POST");
    }

}
