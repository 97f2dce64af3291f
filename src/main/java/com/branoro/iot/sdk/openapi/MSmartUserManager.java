package com.branoro.iot.sdk.openapi;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartConstant;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;

/**
 * Registered under USER_MANAGER_NAME in every configuration and built directly rather than by
 * reflection, so this lookup does not depend on feature flags.
 */
public interface MSmartUserManager extends MSmartConstant, MSmartKeyDefine {


    void getVerifyCodeBySMS(String countryCode, String mobile, MSmartCallback cb);

    void registerWithMobileNum(String account, String pwd, String code, String nickName, final MSmartCallback cb);


    void registerWithEmail(String account, String pwd, String nickName, final MSmartCallback cb);

    void registerWithMideaAccount(String account, String pwd, String name, String countryCode, final MSmartCallback cb);

    void loginWithAccount(String num, String pwd, Bundle extra, final MSmartCallback cb);

    void loginWithThirdAccessToken(String mAccessToken, String mOpenId, int type, Bundle extra, final MSmartCallback cb);

    void loginWithMideaAccount(String account, String password, String countryCode, final MSmartCallback cb);


    /**
     * logout takes no callback and returns nothing.
     */
    void logout();

    /**
     * Returns synchronously; the other account calls complete through callbacks.
     */
    String getUserID();


    void getUserInfo(final MSmartDataCallback<Bundle> cb);


    void resetPwdByEmail(String email, final MSmartCallback cb);

    void resetPwdByMobile(String num, String pwd, String code, final MSmartCallback cb);

    void modifyPassword(String oldPwd, String newPwd, final MSmartCallback cb);

    void searchUserByAccount(String account, final MSmartDataCallback<Bundle> cb);

    void modifyUserMobile(String password, String oldMobile, String newMobile, final MSmartCallback cb);

    void updateUserSession(final MSmartCallback cb);


    void modifyUserInfo(String nickName, boolean gender, String avatar, String birthday, String signature, String address, final MSmartCallback cb);


    void uploadUserProfilePhoto(String avatarPath, final MSmartDataCallback<Bundle> cb);

    void updatePushToken(final String pushToken, final MSmartCallback cb);

    void bindSubAccount(String account, final String password, final MSmartCallback callback);

    void createSubAccount(final String password, final MSmartDataCallback<Bundle> callback);

    /**
     * The argument order is name, type, account. loginWithSubAccount instead takes password, name,
     * type, so keep the order straight when forwarding values.
     */
    void checkSubAccountState(String name, String type, String account, final MSmartDataCallback<Bundle> callback);

    void loginWithSubAccount(String password, String name, String type, final MSmartCallback callback);
}
