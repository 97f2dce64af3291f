/*
 * Wraps a FamilyManagerImpl so that each family operation is validated, allowed only while the SDK
 * reports a logged-in user, and then run on the Android main thread. Every public method takes the
 * same path. First, required arguments are checked on the caller's thread and rejected with
 * IllegalArgumentException. Next, checkLoggedIn reports a logged-out state through the callback's
 * onError and stops the call. Last, the call goes to the delegate, inline when already on the main
 * thread or posted through mainHandler otherwise. The delegate and the handler are the only state,
 * and this class never reassigns either.
 */
package com.branoro.iot.sdk.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.iot.sdk.DeviceUtils;
import com.branoro.iot.sdk.FamilyManagerImpl;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.SdkConfig;
import com.branoro.iot.sdk.openapi.MSmartFamilyManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.io.File;
import java.util.List;

public class MSmartFamilyManagerProxy implements MSmartFamilyManager {

    /**
     * Delegate that does the real work. Every public method ends by forwarding its own arguments,
     * unchanged, to the same-named method here.
     */
    private final MSmartFamilyManager familyManager;

    /**
     * Handler bound to the main looper. Runnables posted from other threads run on the main thread
     * in the order they were posted, so two calls made from one worker thread reach the delegate
     * in call order.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The delegate is built eagerly here. The handler comes from the field initializer, so each
     * proxy instance holds its own handler on the same main looper.
     */
    public MSmartFamilyManagerProxy() {
        familyManager = new FamilyManagerImpl();
    }

    @Override
    public void joinFamily(final String familyId, final MSmartCallback callback) {
        Logger.logDebug("joinFamily: " + familyId);
        // Argument errors are thrown on the caller's thread before the login check, so a bad call
        // fails the same way whether or not a user is logged in. TextUtils.isEmpty treats an empty
        // string as missing, just like null.
        if (TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // When no user is logged in, checkLoggedIn has already delivered or queued onError, and
        // the delegate is never called for this request.
        if (!checkLoggedIn(callback)) {
            return;
        }

        // Delegate calls are kept on the main thread. From a worker thread the call is posted, so
        // this method returns before the delegate runs. The login flag checked above is not read
        // again when the posted call executes.
        if (DeviceUtils.isMainThread()) {
            familyManager.joinFamily(familyId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The arguments are declared final so the anonymous Runnable can capture them;
                    // it runs later, on the main thread.
                    familyManager.joinFamily(familyId, callback);
                }
            });
        }
    }

    @Override
    public void joinFamilyResponse(final boolean accept, final String familyId, final String account, final MSmartCallback callback) {
        Logger.logDebug("joinFamilyResponse: " + familyId + "  accept: " + accept + "  account: " + account);
        // Both the family id and the account must be non-empty. The boolean accept is a primitive
        // and needs no check.
        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(account) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.joinFamilyResponse(accept, familyId, account, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.joinFamilyResponse(accept, familyId, account, callback);
                }
            });
        }
    }

    @Override
    public void quitFamily(final String familyId, final MSmartCallback callback) {
        Logger.logDebug("quitFamily: " + familyId);
        // The same id-and-callback check as joinFamily, so an empty id throws even for a
        // logged-out user.
        if (TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.quitFamily(familyId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.quitFamily(familyId, callback);
                }
            });
        }
    }

    @Override
    public void deleteFamily(final String familyId, final MSmartCallback callback) {
        Logger.logDebug("deleteFamily: " + familyId);
        if (TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.deleteFamily(familyId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.deleteFamily(familyId, callback);
                }
            });
        }
    }

    @Override
    public void inviteFamilyMember(final String familyId, final String account, final MSmartCallback callback) {
        Logger.logDebug("inviteFamilyMember: " + familyId + " account: " + account);
        // The invitee account is required in addition to the family id.
        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(account) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }
        if (DeviceUtils.isMainThread()) {
            familyManager.inviteFamilyMember(familyId, account, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.inviteFamilyMember(familyId, account, callback);
                }
            });
        }
    }

    @Override
    public void inviteFamilyMemberResponse(final String familyId, final boolean accept, final MSmartCallback callback) {
        Logger.logDebug("inviteFamilyMemberResponse: " + familyId + " accept: " + accept);
        // Only the family id and callback are checked here, because no account is passed to this
        // response.
        if (TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.inviteFamilyMemberResponse(familyId, accept, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.inviteFamilyMemberResponse(familyId, accept, callback);
                }
            });
        }
    }

    @Override
    public void deleteFamilyMember(final String familyId, final String memberId, final MSmartCallback callback) {
        Logger.logDebug("deleteFamilyMember: " + familyId);
        // The member id is required as well. The log line records only the family id, not the
        // member being removed.
        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(memberId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.deleteFamilyMember(familyId, memberId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.deleteFamilyMember(familyId, memberId, callback);
                }
            });
        }
    }

    @Override
    public void createFamily(final String familyName, final String familyDescription, final String familyAddress, final String familyCoordinate, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("createFamily: " + familyName);
        // Only the name is required. Description, address and coordinate may be null or empty and
        // are passed through unchanged.
        if (TextUtils.isEmpty(familyName) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // checkLoggedIn takes an MSmartErrorCallback, so passing this MSmartDataCallback compiles
        // only because the data callback type is a subtype of it. That lets one login check serve
        // both callback kinds.
        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.createFamily(familyName, familyDescription, familyAddress, familyCoordinate, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.createFamily(familyName, familyDescription, familyAddress, familyCoordinate, callback);
                }
            });
        }
    }

    @Override
    public void getFamilyByID(final String familyId, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("getFamilyByID: " + familyId);
        if (TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.getFamilyByID(familyId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.getFamilyByID(familyId, callback);
                }
            });
        }
    }

    @Override
    public void modifyFamilyInfo(final String familyId, final String familyName, final String familyDescription, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("modifyFamilyInfo: " + familyId);
        // The description may be null or empty, but the id and name must be non-empty.
        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(familyName) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.modifyFamilyInfo(familyId, familyName, familyDescription, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.modifyFamilyInfo(familyId, familyName, familyDescription, callback);
                }
            });
        }
    }

    @Override
    public void setDefaultFamily(final String familyId, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("setDefaultFamily: " + familyId);
        if (TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.setDefaultFamily(familyId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.setDefaultFamily(familyId, callback);
                }
            });
        }
    }

    @Override
    public void getFamilyList(final MSmartDataCallback<List<Bundle>> callback) {
        Logger.logDebug("getFamilyList");
        // No id is involved, so only the callback is checked. A null callback still throws before
        // the login state is looked at.
        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.getFamilyList(callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.getFamilyList(callback);
                }
            });
        }
    }

    @Override
    public void getFamilyMemberList(final String familyId, final MSmartDataCallback<List<Bundle>> callback) {
        Logger.logDebug("getFamilyMemberList");
        // The log line omits the family id, but the id is still required.
        if (TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.getFamilyMemberList(familyId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.getFamilyMemberList(familyId, callback);
                }
            });
        }
    }

    @Override
    public void searchFamilyByFamilyId(final String familyId, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("searchFamilyByFamilyId");
        if (TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.searchFamilyByFamilyId(familyId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.searchFamilyByFamilyId(familyId, callback);
                }
            });
        }
    }

    @Override
    public void uploadFamilyBGPhoto(final String filePath, final String familyId, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("uploadFamilyBGPhoto");
        // Both the path and the family id must be non-empty before anything else is checked.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(familyId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // The login check comes before the file check. A logged-out caller therefore gets onError,
        // not an exception, even when the file is missing.
        if (!checkLoggedIn(callback)) {
            return;
        }

        // The file's existence is tested on the caller's thread at call time. A missing file
        // throws IllegalArgumentException instead of reaching the callback. Only the path string,
        // not this File object, is passed on, so a posted upload works from the same path later.
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IllegalArgumentException("File not exists!");
        }

        if (DeviceUtils.isMainThread()) {
            familyManager.uploadFamilyBGPhoto(filePath, familyId, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    familyManager.uploadFamilyBGPhoto(filePath, familyId, callback);
                }
            });
        }
    }

    /**
     * Returns true when SdkConfig reports a logged-in user. Otherwise it logs a warning and sends
     * onError with code 4353 to a non-null callback, then returns false. The error is delivered
     * synchronously when already on the main thread. Otherwise it is posted and arrives after the
     * public method has returned.
     */
    private boolean checkLoggedIn(final MSmartErrorCallback callback) {
        if (!SdkConfig.getInstance().loggedIn) {
            Logger.logWarn("User not login,please login first!");
            // A null callback is tolerated here even though every public caller has already
            // rejected one, so the warning is the only effect in that case.
            if (callback != null) {
                if (DeviceUtils.isMainThread()) {
                    callback.onError(new MSmartErrorMessage(4353, "User not login, please login first!", null));
                } else {
                    // Posting keeps onError on the main thread, matching the thread the delegate's
                    // own callbacks are started from.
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
