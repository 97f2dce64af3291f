/*
 * Forwards every user-account operation to one UserManagerImpl and runs each forwarded call on the
 * Android main thread. Each operation logs its name, checks its arguments on the caller's thread
 * and throws IllegalArgumentException if they are empty, and some also require a logged-in user.
 * The login gate is checkLoggedIn, which reads the shared SdkConfig flag and reports
 * CODE_USER_NOT_LOGGED through the callback instead of throwing. Calls made on the main thread
 * reach the delegate inline. Calls made elsewhere are posted through one main-looper Handler, so
 * they return before the delegate runs.
 */
package com.branoro.iot.sdk.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.iot.sdk.DeviceUtils;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.SdkConfig;
import com.branoro.iot.sdk.UserManagerImpl;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.io.File;

public class MSmartUserManagerProxy implements MSmartUserManager {

    /**
     * Created once in the constructor and never replaced, so every forwarded call from this proxy
     * reaches the same UserManagerImpl instance.
     */
    private final MSmartUserManager delegate;
    /**
     * Bound to the main looper and shared by every method. It posts delegate calls from worker
     * threads, and checkLoggedIn uses it to post not-logged-in errors.
     */
    private final Handler mainHandler;

    /**
     * Passing the main looper explicitly makes the handler target the main thread whichever thread
     * runs this constructor.
     */
    public MSmartUserManagerProxy() {
        mainHandler = new Handler(Looper.getMainLooper());
        delegate = new UserManagerImpl();
    }

    @Override
    public void getVerifyCodeBySMS(final String mobileNum, final String action, final MSmartCallback callback) {
        Logger.logDebug("getVerifyCodeBySMS");
        // Checks run synchronously on the caller's thread before any thread hop, so a bad call
        // throws even from a worker thread. The message embeds the raw values: mobileNum "123"
        // with an empty action gives "Illegal params:123 type:".
        if (TextUtils.isEmpty(mobileNum) || TextUtils.isEmpty(action) || callback == null) {
            throw new IllegalArgumentException("Illegal params:" + mobileNum + " type:" + action);
        }

        // On the main thread the delegate runs before this method returns. From a worker thread
        // the call is queued and this method returns at once, and the delegate runs when the main
        // looper reaches the message.
        if (DeviceUtils.isMainThread()) {
            delegate.getVerifyCodeBySMS(mobileNum, action, callback);
        } else {
            // The parameters are final so that this anonymous Runnable can capture them. Runnables
            // posted from one thread reach the delegate in the order they were posted.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.getVerifyCodeBySMS(mobileNum, action, callback);
                }
            });
        }
    }

    @Override
    public void registerWithMobileNum(final String mobileNum, final String password, final String verifyCode,
                                      final String nickName, final MSmartCallback callback) {
        Logger.logDebug("registerWithMobileNum");
        // nickName is not checked and may be empty or null.
        if (TextUtils.isEmpty(mobileNum) || TextUtils.isEmpty(password) || TextUtils.isEmpty(verifyCode) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.registerWithMobileNum(mobileNum, password, verifyCode, nickName, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.registerWithMobileNum(mobileNum, password, verifyCode, nickName, callback);
                }
            });
        }
    }

    @Override
    public void registerWithEmail(final String email, final String password, final String nickname, final MSmartCallback callback) {
        Logger.logDebug("registerWithEmail");
        // Only email, password and callback are checked. The nickname is forwarded as given, null
        // included.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.registerWithEmail(email, password, nickname, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.registerWithEmail(email, password, nickname, callback);
                }
            });
        }
    }

    @Override
    public void registerWithMideaAccount(final String account, final String password, final String nickName, final String token, final MSmartCallback callback) {
        Logger.logDebug("registerWithMideaAccount");
        // Here token is required and nickName may be empty, as in
        // registerWithMobileNum.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(token) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.registerWithMideaAccount(account, password, nickName, token, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.registerWithMideaAccount(account, password, nickName, token, callback);
                }
            });
        }
    }

    @Override
    public void loginWithAccount(final String account, final String password, final Bundle extra, final MSmartCallback callback) {
        Logger.logDebug("loginWithAccount: " + account);
        // The extra Bundle is not checked and may be null when forwarded. The account value is
        // written to the debug log above.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.loginWithAccount(account, password, extra, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.loginWithAccount(account, password, extra, callback);
                }
            });
        }
    }

    @Override
    public void loginWithThirdAccessToken(final String accessToken, final String openId, final int loginType, final Bundle opts, final MSmartCallback callback) {
        Logger.logDebug("loginWithThirdAccessToken: " + loginType);
        // The loginType is neither range-checked nor validated, and opts may be null. Only openId,
        // accessToken and callback are required.
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.loginWithThirdAccessToken(accessToken, openId, loginType, opts, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.loginWithThirdAccessToken(accessToken, openId, loginType, opts, callback);
                }
            });
        }
    }

    @Override
    public void loginWithMideaAccount(final String account, final String password, final String token, final MSmartCallback callback) {
        Logger.logDebug("loginWithMideaAccount");
        // token is required here, alongside account and password.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(token) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.loginWithMideaAccount(account, password, token, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.loginWithMideaAccount(account, password, token, callback);
                }
            });
        }
    }

    @Override
    public void logout() {
        Logger.logDebug("logout");
        // Passing null means a logged-out call returns silently with only the warning log, because
        // there is no callback to receive the error. When logged in, the logout is forwarded like
        // the other calls.
        if (!checkLoggedIn(null)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.logout();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.logout();
                }
            });
        }
    }

    @Override
    public String getUserID() {
        // Unlike every other method, this one has no login check and no thread hop. It returns the
        // delegate's value directly on the caller's thread.
        return delegate.getUserID();
    }

    @Override
    public void getUserInfo(final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("getUserInfo");
        // Checking callback before checkLoggedIn matters: a null callback would make checkLoggedIn
        // fail silently, but throwing here guarantees the not-logged-in error always has a
        // receiver.
        if (null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // When logged out, the callback receives CODE_USER_NOT_LOGGED and the delegate is never
        // called.
        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.getUserInfo(callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.getUserInfo(callback);
                }
            });
        }
    }

    @Override
    public void resetPwdByEmail(final String email, final MSmartCallback callback) {
        Logger.logDebug("resetPwdByEmail: " + email);
        // There is no login check, so a reset request is forwarded whether or not a user is logged
        // in.
        if (TextUtils.isEmpty(email) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.resetPwdByEmail(email, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.resetPwdByEmail(email, callback);
                }
            });
        }
    }

    @Override
    public void resetPwdByMobile(final String mobile, final String verifyCode, final String newPwd, final MSmartCallback callback) {
        Logger.logDebug("resetPwdByMobile: " + mobile);
        // All three values are required and no login is needed, matching resetPwdByEmail.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(newPwd) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.resetPwdByMobile(mobile, verifyCode, newPwd, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.resetPwdByMobile(mobile, verifyCode, newPwd, callback);
                }
            });
        }
    }

    @Override
    public void modifyPassword(final String oldPwd, final String newPwd, final MSmartCallback callback) {
        Logger.logDebug("modifyPassword");
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // The argument check comes first, so empty passwords throw even for a logged-out user.
        // Only valid arguments reach the login gate.
        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.modifyPassword(oldPwd, newPwd, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.modifyPassword(oldPwd, newPwd, callback);
                }
            });
        }
    }

    @Override
    public void searchUserByAccount(final String account, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("searchUserByAccount: " + account);
        if (TextUtils.isEmpty(account) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // Searching requires a logged-in user. Otherwise the callback gets the not-logged-in error
        // and the search is never forwarded.
        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.searchUserByAccount(account, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.searchUserByAccount(account, callback);
                }
            });
        }
    }

    @Override
    public void modifyUserMobile(final String password, final String newMobile, final String verifyCode, final MSmartCallback callback) {
        Logger.logDebug("modifyUserMobile: " + newMobile);
        // Password, new mobile and verification code must all be non-empty before the login gate
        // is consulted.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(newMobile) || TextUtils.isEmpty(verifyCode) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.modifyUserMobile(password, newMobile, verifyCode, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.modifyUserMobile(password, newMobile, verifyCode, callback);
                }
            });
        }
    }

    @Override
    public void updateUserSession(final MSmartCallback callback) {
        Logger.logDebug("updateUserSession");
        // The callback is the only argument, so it is the only precondition before the login gate.
        if (null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.updateUserSession(callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.updateUserSession(callback);
                }
            });
        }
    }

    @Override
    public void modifyUserInfo(final String nickname, final boolean isMale, final String age, final String address,
                               final String phone, final String signature, final MSmartCallback callback) {
        Logger.logDebug("modifyUserInfo");
        // Only the callback is required. Each profile field, null and empty strings included, is
        // passed through unchanged for the delegate to handle.
        if (null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.modifyUserInfo(nickname, isMale, age, address, phone, signature, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.modifyUserInfo(nickname, isMale, age, address, phone, signature, callback);
                }
            });
        }
    }

    @Override
    public void uploadUserProfilePhoto(final String filePath, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("uploadUserProfilePhoto");
        if (TextUtils.isEmpty(filePath) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // The login gate runs before the file check. For a missing file, a logged-out caller gets
        // onError, while a logged-in caller gets IllegalArgumentException from the existence test
        // below.
        if (!checkLoggedIn(callback)) {
            return;
        }

        // Existence is tested on the caller's thread at call time, before any post. The delegate
        // receives the path string, not this File object.
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            throw new IllegalArgumentException("File not exists!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.uploadUserProfilePhoto(filePath, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.uploadUserProfilePhoto(filePath, callback);
                }
            });
        }
    }

    @Override
    public void updatePushToken(final String pushToken, final MSmartCallback callback) {
        Logger.logDebug("updatePushToken");
        // An empty push token throws before the login gate, so the token is validated even when
        // the user is logged out.
        if (TextUtils.isEmpty(pushToken) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.updatePushToken(pushToken, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.updatePushToken(pushToken, callback);
                }
            });
        }
    }

    @Override
    public void bindSubAccount(final String subAccountAlias, final String subAccount, final MSmartCallback callback) {
        Logger.logDebug("bind Sub Account");

        // Among the sub-account methods, only bindSubAccount goes through checkLoggedIn. The
        // create, check and sub-account login methods below forward without it.
        if (TextUtils.isEmpty(subAccountAlias) || TextUtils.isEmpty(subAccount) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (DeviceUtils.isMainThread()) {
            delegate.bindSubAccount(subAccountAlias,subAccount,callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.bindSubAccount(subAccountAlias,subAccount, callback);
                }
            });
        }
    }

    @Override
    public void createSubAccount(final String subAccountAlias, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("bind Sub Account");

        // There is no login gate here, unlike bindSubAccount. Only the alias and callback are
        // checked.
        if (TextUtils.isEmpty(subAccountAlias) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            delegate.createSubAccount(subAccountAlias,callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.createSubAccount(subAccountAlias, callback);
                }
            });
        }
    }

    /**
     * No login check; forwarded whatever the login state, with all three values required.
     */
    @Override
    public void checkSubAccountState(final String subAccountAlias, final String subAccount, final String randomStr, final MSmartDataCallback<Bundle> callback) {
        Logger.logDebug("bind Sub Account");

        if (TextUtils.isEmpty(subAccountAlias) || TextUtils.isEmpty(subAccount) || TextUtils.isEmpty(randomStr) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // The arguments are forwarded as alias, subAccount, randomStr. loginWithSubAccount below
        // takes randomStr before subAccount, so callers switching between the two must swap those
        // arguments.
        if (DeviceUtils.isMainThread()) {
            delegate.checkSubAccountState(subAccountAlias,subAccount,randomStr,callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.checkSubAccountState(subAccountAlias,subAccount,randomStr, callback);
                }
            });
        }
    }

    @Override
    public void loginWithSubAccount(final String subAccountAlias, final String randomStr, final String subAccount, final MSmartCallback callback) {
        Logger.logDebug("bind Sub Account");

        // All three strings are required and none are checked against login state. The check order
        // differs from the parameter order but covers the same values.
        if (TextUtils.isEmpty(subAccountAlias) || TextUtils.isEmpty(subAccount) || TextUtils.isEmpty(randomStr) || null == callback) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (DeviceUtils.isMainThread()) {
            // The forwarding order matches this method's own signature (alias, randomStr,
            // subAccount). Since all three are Strings, a swapped pair would still compile.
            delegate.loginWithSubAccount(subAccountAlias,randomStr,subAccount,callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.loginWithSubAccount(subAccountAlias, randomStr,subAccount, callback);
                }
            });
        }
    }

    /**
     * The flag is read fresh from the SdkConfig singleton on every call and nothing is cached
     * here. A login that sets the flag therefore changes the outcome of the next gated call.
     * Accepting MSmartErrorCallback lets both MSmartCallback and MSmartDataCallback arguments be
     * passed, and null means report nothing.
     */
    private boolean checkLoggedIn(final MSmartErrorCallback callback) {
        if (!SdkConfig.getInstance().loggedIn) {
            Logger.logWarn("User not login," + "please login first!");
            if (callback != null) {

                // The error is delivered on the main thread, like delegate results. From a worker
                // thread, onError runs after this method has already returned false and the caller
                // has returned.
                if (DeviceUtils.isMainThread()) {
                    callback.onError(new MSmartErrorMessage(
                            MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!", null));
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new MSmartErrorMessage(
                                    MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!", null));
                        }
                    });
                }
            }
            // False is returned whether or not a callback was notified. Every caller returns
            // straight away on false, so the delegate is never reached while logged out.
            return false;
        }

        return true;
    }
}
