/*
 * Wraps a RequestManager so that raw requests, local data reads, data-key encryption and device
 * activation are allowed only while the SDK reports a logged-in user. Callback methods follow one
 * pattern: argument checks throw on the caller's thread, a logged-out state is reported through
 * onError, and the delegate call runs on the main thread, inline or posted through mainHandler.
 * Synchronous methods instead pass a null callback to checkLoggedIn, which then only logs, and
 * return a fallback value of null or an empty list. getLoginSession alone skips the login check.
 */
package com.branoro.iot.sdk.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.iot.sdk.DeviceUtils;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.RequestManager;
import com.branoro.iot.sdk.SdkConfig;
import com.branoro.iot.sdk.openapi.MSmartRequestManager;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSmartRequestManagerProxy implements MSmartRequestManager {

    /**
     * Delegate that every method forwards to. It is created once in the constructor and never
     * replaced.
     */
    private final MSmartRequestManager requestManager;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MSmartRequestManagerProxy() {
        requestManager = new RequestManager();
    }

    @Override
    public String getLoginSession() {
        return requestManager.getLoginSession();
    }

    @Override
    public void submitPostRequest(final String url, final Map<String, String> params, final MSmartDataCallback<String> callback) {
        Logger.logDebug("getUserInfo");
        // Only the callback is checked. url and params go to the delegate as given, including null
        // or empty values.
        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        // A posted request runs after this method has returned, and the login flag is not
        // rechecked at that point.
        if (DeviceUtils.isMainThread()) {
            requestManager.submitPostRequest(url, params, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestManager.submitPostRequest(url, params, callback);
                }
            });
        }
    }

    @Override
    public void submitGetRequest(final String url, final Map<String, String> params, final MSmartDataCallback<String> callback) {
        Logger.logDebug("getUserInfo");
        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }
        if (DeviceUtils.isMainThread()) {
            requestManager.submitGetRequest(url, params, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestManager.submitGetRequest(url, params, callback);
                }
            });
        }
    }

    @Override
    public void submitUploadFileRequest(final String url, final Map<String, String> params, final Map<String, File> files, final MSmartDataCallback<String> callback) {
        Logger.logDebug("getUserInfo");
        // Unlike the family photo upload, nothing here tests that the files in the map exist. Both
        // maps go to the delegate as given.
        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }
        if (DeviceUtils.isMainThread()) {
            requestManager.submitUploadFileRequest(url, params, files, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestManager.submitUploadFileRequest(url, params, files, callback);
                }
            });
        }
    }

    @Override
    public String encodeByAESByDataKey(final String data) {
        // With a null callback, checkLoggedIn only logs a warning, so a logged-out caller just
        // receives null. These synchronous methods run on the caller's thread with no move to the
        // main thread.
        if (!checkLoggedIn(null)) {
            return null;
        }

        return requestManager.encodeByAESByDataKey(data);
    }

    @Override
    public String decodeByAESByDataKey(final String data) {
        if (!checkLoggedIn(null)) {
            return null;
        }

        return requestManager.decodeByAESByDataKey(data);
    }

    @Override
    public List<Bundle> getDeviceListFromLocal() {
        if (!checkLoggedIn(null)) {
            // A logged-out caller gets a new, empty, modifiable list rather than null, so the
            // result can be iterated without a null check.
            return new ArrayList<>();
        }

        return requestManager.getDeviceListFromLocal();
    }

    @Override
    public List<Bundle> getFamilyListFromLocal() {
        if (!checkLoggedIn(null)) {
            return new ArrayList<>();
        }

        return requestManager.getFamilyListFromLocal();
    }

    @Override
    public void activeDeviceByActiveCode(final String deviceSsid,
                                         final String familyId,
                                         final String deviceSubtype,
                                         final String activeKey,
                                         final String activeToken,
                                         final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("activeDeviceByActiveCode");
        // The subtype is not checked and may be null or empty. The other four strings must be
        // non-empty.
        if (TextUtils.isEmpty(deviceSsid) || TextUtils.isEmpty(familyId) || TextUtils.isEmpty(activeKey) || TextUtils.isEmpty(activeToken) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            // The subtype is forwarded even when it is null or empty. All six arguments keep their
            // order.
            requestManager.activeDeviceByActiveCode(deviceSsid, familyId, deviceSubtype, activeKey, activeToken, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestManager.activeDeviceByActiveCode(deviceSsid, familyId, deviceSubtype, activeKey, activeToken, callback);
                }
            });
        }
    }

    /**
     * Returns the logged-in flag from SdkConfig. When it is false, the method logs, and for a
     * non-null callback it reports error 4353 on the main thread. The error is delivered inline
     * when already there and posted otherwise.
     */
    private boolean checkLoggedIn(final MSmartErrorCallback callback) {
        if (!SdkConfig.getInstance().loggedIn) {
            Logger.logWarn("User not login,please login first!");
            if (callback != null) {
                if (DeviceUtils.isMainThread()) {
                    callback.onError(new MSmartErrorMessage(4353, "User not login, please login first!", null));
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new MSmartErrorMessage(4353, "User not login, please login first!", null));
                        }
                    });
                }
            }
            return false;
        }
        return true;
    }
}
