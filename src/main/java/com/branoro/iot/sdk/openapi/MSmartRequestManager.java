/*
 * Declares lower-level access: raw GET, POST and file-upload requests whose responses come back as
 * Strings through callbacks. It also offers String-to-String AES helpers and synchronous reads of
 * the device and family lists kept locally.
 */
package com.branoro.iot.sdk.openapi;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface MSmartRequestManager extends MSmartKeyDefine {
    /**
     * getLoginSession, the AES helpers and the local list reads return their results directly,
     * with no callback.
     */
    String getLoginSession();

    void submitPostRequest(String url, Map<String, String> params, MSmartDataCallback<String> callback);

    void submitGetRequest(String url, Map<String, String> params, MSmartDataCallback<String> callback);

    void submitUploadFileRequest(String url, Map<String, String> params, Map<String, File> files, MSmartDataCallback<String> callback);

    String encodeByAESByDataKey(String data);

    String decodeByAESByDataKey(String data);

    List<Bundle> getDeviceListFromLocal();

    List<Bundle> getFamilyListFromLocal();

    /**
     * Activation takes the device SSID, family id, subtype and an activeKey/activeToken pair, and
     * delivers a Bundle.
     */
    void activeDeviceByActiveCode(String deviceSsid, String familyId, String deviceSubtype, String activeKey, String activeToken, MSmartDataCallback<Bundle> cb);
}
