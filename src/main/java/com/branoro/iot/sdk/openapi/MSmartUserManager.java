/*
 * Declares the account operations: SMS verification codes, registration and login in several
 * forms, session refresh, profile and password changes, push token update, and sub-accounts. Apart
 * from logout and getUserID, every method returns void and reports through an MSmartCallback, or
 * an MSmartDataCallback carrying a Bundle.
 */
package com.branoro.iot.sdk.openapi;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartConstant;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;

public interface MSmartUserManager extends MSmartConstant, MSmartKeyDefine {


    void getVerifyCodeBySMS(String mobile, String type, MSmartCallback cb);

    /**
     * Mobile registration takes a code argument; email registration does not.
     */
    void registerWithMobileNum(String account, String pwd, String code, String nickName, final MSmartCallback cb);


    void registerWithEmail(String account, String pwd, String nickName, final MSmartCallback cb);

    void registerWithMideaAccount(String account, String pwd, String nickName, String token, final MSmartCallback cb);

    /**
     * The account parameter is named num here. The extra Bundle carries additional login data,
     * also used by the third-party token login.
     */
    void loginWithAccount(String num, String pwd, Bundle extra, final MSmartCallback cb);

    /**
     * The int type parameter selects among third-party login kinds defined outside this interface.
     */
    void loginWithThirdAccessToken(String accessToken, String openId, int type, Bundle extra, final MSmartCallback cb);

    void loginWithMideaAccount(String account, String password, String token, final MSmartCallback cb);


    /**
     * logout has no callback, and getUserID returns its String directly; these are the only two
     * methods without one.
     */
    void logout();

    String getUserID();


    void getUserInfo(final MSmartDataCallback<Bundle> cb);


    void resetPwdByEmail(String email, final MSmartCallback cb);

    /**
     * The argument order is number, code, then new password, while registerWithMobileNum puts the
     * password before the code.
     */
    void resetPwdByMobile(String num, String code, String pwd, final MSmartCallback cb);

    void modifyPassword(String oldPwd, String newPwd, final MSmartCallback cb);

    void searchUserByAccount(String account, final MSmartDataCallback<Bundle> cb);

    void modifyUserMobile(String password, String newMobile, String code, final MSmartCallback cb);

    void updateUserSession(final MSmartCallback cb);


    /**
     * Age and phone are passed as Strings and sex as a boolean, alongside the other profile
     * fields.
     */
    void modifyUserInfo(String nickName, boolean isMale, String age, String address, String phone, String signature, final MSmartCallback cb);


    void uploadUserProfilePhoto(String avatarPath, final MSmartDataCallback<Bundle> cb);

    void updatePushToken(final String pushToken, final MSmartCallback cb);

    void bindSubAccount(String subAccountAlias, final String subAccount, final MSmartCallback callback);

    /**
     * Unlike bindSubAccount, which reports only a status, creating a sub-account delivers a Bundle
     * result.
     */
    void createSubAccount(final String subAccountAlias, final MSmartDataCallback<Bundle> callback);

    /**
     * The argument order is alias, sub-account, random string. loginWithSubAccount instead takes alias,
     * random string, sub-account, so keep the order straight when forwarding values.
     */
    void checkSubAccountState(String subAccountAlias, String subAccount, String randomStr, final MSmartDataCallback<Bundle> callback);

    void loginWithSubAccount(String subAccountAlias, String randomStr, String subAccount, final MSmartCallback callback);
}
