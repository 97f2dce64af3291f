/*
 * Builds the user-account HTTP calls: login, registration, password and profile changes, and
 * sub-accounts. Each method takes a request from a base-class factory (newRequest, newAppRequest
 * or newSessionRequest), adds form parameters, and returns an ApiCall marked POST whose JSON reply
 * JsonApiRequest parses into the result type, or Void when no body is used. Password arguments are
 * not sent as given: each goes out as shaHex(password) and as an md5(md5(password)) iampwd, salted
 * with loginId and appKey at login and AES-encrypted with config.dataKey in session calls.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

/**
 * Extends ApiClient, which supplies appId, appKey, appSecret, config and the request factories
 * used below.
 */
public final class UserApi extends ApiClient {

    /**
     * Built with newRequest, so appId is added explicitly; type is passed through untouched.
     */
    public final ApiCall<Void> getMobileVerifyCode(String mobile, String type) {
        HttpRequest request = newRequest("user/mobile/verify/get");
        request.addParam("appId", appId);
        request.addParam("mobile", mobile);
        request.addParam("type", type);
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    public final ApiCall<Void> registerByMobile(String mobile, String verifyCode, String nickName,
                                       String password) {
        // Registration sends the password in two digests, shaHex and md5 of md5, matching what
        // login salts and the reset and modify methods send.
        HttpRequest request = newAppRequest("user/mobile/register");
        request.addParam("mobile", mobile);
        request.addParam("verifyCode", verifyCode);
        // An empty or null nickname is left out of the request.
        if (!TextUtils.isEmpty(nickName)) {
            request.addParam("nickname", nickName);
        }
        // needActive is taken from config and sent as "true" or "false".
        request.addParam("needActive", Boolean.toString(config.needActive));
        request.addParam("password", CryptoUtils.shaHex(password));
        request.addParam("iampwd", CryptoUtils.md5(CryptoUtils.md5(password)));
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    public final ApiCall<Void> registerByEmail(String email, String nickName, String password) {
        HttpRequest request = newAppRequest("user/email/register");
        request.addParam("email", email);
        if (!TextUtils.isEmpty(nickName)) {
            request.addParam("nickname", nickName);
        }
        request.addParam("needActive", Boolean.toString(config.needActive));
        request.addParam("password", CryptoUtils.shaHex(password));
        request.addParam("iampwd", CryptoUtils.md5(CryptoUtils.md5(password)));
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    public final ApiCall<Void> registerVendorAccount(String loginAccount, String md5Password, String nickName,
                                    String midea_token) {
        // Hashes md5Password the same way as the other registrations, so pass the same string that
        // login will later receive.
        HttpRequest request = newAppRequest("midea/user/register");
        request.addParam("password", CryptoUtils.shaHex(md5Password));
        request.addParam("iampwd", CryptoUtils.md5(CryptoUtils.md5(md5Password)));
        request.addParam("nickname", nickName);
        request.addParam("needActive", Boolean.toString(this.config.needActive));
        request.addParam("token", midea_token);
        // AccountUtils.isMobileAccount decides whether the account is sent as mobile or,
        // otherwise, as email.
        if (AccountUtils.isMobileAccount(loginAccount)) {
            request.addParam("mobile", loginAccount);
        } else {
            request.addParam("email", loginAccount);
        }
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    /**
     * First step of login: the loginId it returns must be passed to login, which mixes it into
     * both password digests.
     */
    public final ApiCall<LoginIdResult> getLoginId(String loginAccount) {
        HttpRequest request = newAppRequest("user/login/id/get");
        // appSecret is sent under the clientType name, as in login, loginVendorAccount and
        // loginThird.
        request.addParam("clientType", appSecret);
        request.addParam("loginAccount", loginAccount);
        return new ApiCall<LoginIdResult>(request, new JsonApiRequest<LoginIdResult>(LoginIdResult.class), "POST");
    }

    public final ApiCall<LoginResult> login(String loginAccount, String md5Password, String loginId,
                                   Bundle args) {
        // Defaults to empty and is replaced by the args entry when present; it may still end up
        // null, since Bundle.getString returns null for a non-string value.
        String pushToken = "";
        if (args != null && args.containsKey("pushToken")) {
            pushToken = args.getString("pushToken");
        }

        HttpRequest request = newAppRequest("user/login");
        request.addParam("clientType", appSecret);
        request.addParam("loginAccount", loginAccount);
        // password = shaHex(loginId + shaHex(md5Password) + appKey), so the inner term equals the
        // password digest registration sent for the same string.
        request.addParam("password",
                CryptoUtils.shaHex(loginId + CryptoUtils.shaHex(md5Password) + appKey));
        request.addParam("pushType", "1");
        // An empty or null push token is sent as the text "false".
        request.addParam("pushToken", TextUtils.isEmpty(pushToken) ? "false" : pushToken);
        // After this reassignment md5(md5Password) is md5 of md5 of the caller's string, the
        // iampwd form used at registration, again wrapped with loginId and appKey.
        md5Password = CryptoUtils.md5(md5Password);
        request.addParam("iampwd",
                CryptoUtils.shaHex(loginId + CryptoUtils.md5(md5Password) + appKey));
        // Every args entry, pushToken included, is added after the fixed parameters with
        // getString, so non-string values are sent as null.
        if (args != null && args.size() > 0) {
            for (String s : args.keySet()) {
                request.addParam(s, args.getString(s));
            }
        }
        return new ApiCall<LoginResult>(request, new JsonApiRequest<LoginResult>(LoginResult.class), "POST");
    }

    public final ApiCall<LoginResult> loginVendorAccount(String loginAccount, String token) {
        HttpRequest request = newAppRequest("midea/user/login");
        request.addParam("clientType", appSecret);
        request.addParam("token", token);
        if (AccountUtils.isMobileAccount(loginAccount)) {
            request.addParam("mobile", loginAccount);
        } else {
            request.addParam("email", loginAccount);
        }
        return new ApiCall<LoginResult>(request, new JsonApiRequest<LoginResult>(LoginResult.class), "POST");
    }

    /**
     * thirdUid is AES-encrypted with appKey; src and the token go as given, and args entries are
     * appended as in login.
     */
    public final ApiCall<LoginResult> loginThird(String tAccessToken, String thirdUid, String src, Bundle args) {
        HttpRequest request = newAppRequest("user/third/login");
        request.addParam("clientType", appSecret);
        request.addParam("tAccessToken", tAccessToken);
        request.addParam("thirdUID", CryptoUtils.encryptAes(thirdUid, appKey));
        request.addParam("src", src);

        if (args != null && args.size() > 0) {
            for (String s : args.keySet()) {
                request.addParam(s, args.getString(s));
            }
        }

        return new ApiCall<LoginResult>(request, new JsonApiRequest<LoginResult>(LoginResult.class), "POST");
    }

    public final ApiCall<Void> logout() {
        // Uses newSessionRequest, as do all calls that act on the logged-in user.
        HttpRequest request = newSessionRequest("user/logout");
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    public final ApiCall<UserInfo> getUserInfo() {
        HttpRequest request = newSessionRequest("user/info/get");
        return new ApiCall<UserInfo>(request, new JsonApiRequest<UserInfo>(UserInfo.class), "POST");
    }

    public final ApiCall<Void> resetPasswordByEmail(String loginAccount) {
        HttpRequest request = newAppRequest("user/password/email/reset");
        request.addParam("loginAccount", loginAccount);
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    /**
     * First step of mobile reset: the resetId returned here is what resetPasswordByMobile expects.
     */
    public final ApiCall<ResetIdResult> verifyResetMobile(String mobile, String verifyCode) {
        HttpRequest request = newAppRequest("user/reset/mobile/verify");
        request.addParam("mobile", mobile);
        request.addParam("verifyCode", verifyCode);
        return new ApiCall<ResetIdResult>(request, new JsonApiRequest<ResetIdResult>(
                ResetIdResult.class), "POST");
    }

    /**
     * New password goes in the same two digest forms as at registration, without encryption.
     */
    public final ApiCall<Void> resetPasswordByMobile(String mobile, String resetId, String newPwd) {
        HttpRequest request = newAppRequest("user/password/mobile/reset");
        request.addParam("mobile", mobile);
        request.addParam("resetId", resetId);
        request.addParam("password", CryptoUtils.shaHex(newPwd));
        request.addParam("iampwd", CryptoUtils.md5(CryptoUtils.md5(newPwd)));
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    /**
     * Each digest is AES-encrypted with config.dataKey; the new password also gets a newIampwd,
     * but the old one is sent only as its shaHex form.
     */
    public final ApiCall<Void> modifyPassword(String oldPwd, String newPwd) {
        HttpRequest request = newSessionRequest("user/password/modify");
        request.addParam("oldPassword",
                CryptoUtils.encryptAesWithKey(CryptoUtils.shaHex(oldPwd), config.dataKey));
        request.addParam("newPassword",
                CryptoUtils.encryptAesWithKey(CryptoUtils.shaHex(newPwd), config.dataKey));
        request.addParam("newIampwd",
                CryptoUtils.encryptAesWithKey(CryptoUtils.md5(CryptoUtils.md5(newPwd)), config.dataKey));
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    public final ApiCall<UserInfo> searchAccount(String loginAccount) {
        HttpRequest request = newSessionRequest("user/account/search");
        request.addParam("loginAccount", loginAccount);
        return new ApiCall<UserInfo>(request, new JsonApiRequest<UserInfo>(UserInfo.class), "POST");
    }

    /**
     * The current password is sent as both digests encrypted with config.dataKey, alongside
     * newMobile and verifyCode.
     */
    public final ApiCall<Void> modifyMobile(String password, String newMobile, String verifyCode) {
        HttpRequest request = newSessionRequest("user/mobile/modify");
        request.addParam("password",
                CryptoUtils.encryptAesWithKey(CryptoUtils.shaHex(password), config.dataKey));
        request.addParam("newMobile", newMobile);
        request.addParam("verifyCode", verifyCode);
        request.addParam("iampwd",
                CryptoUtils.encryptAesWithKey(CryptoUtils.md5(CryptoUtils.md5(password)), config.dataKey));
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    public final ApiCall<Void> updateSession() {
        HttpRequest request = newSessionRequest("user/session/update");
        return new ApiCall<Void>(request, new JsonApiRequest<Void>(Void.class), "POST");
    }

    /**
     * messageType is always sent as "1".
     */
    public final ApiCall<Void> updatePushToken(String pushToken) {
        JsonApiRequest process = new JsonApiRequest<Void>(Void.class);
        HttpRequest request = newSessionRequest("user/push/token/update");
        request.addParam("pushToken", pushToken);
        request.addParam("messageType", "1");
        return new ApiCall<Void>(request, process, "POST");
    }

    /**
     * Attaches the file at picPath under the name pic; the path is not checked here.
     */
    public final ApiCall<ProfilePicUploadResult> uploadProfilePic(String picPath) {
        JsonApiRequest process = new JsonApiRequest<ProfilePicUploadResult>(
                ProfilePicUploadResult.class);
        HttpRequest request = newSessionRequest("user/profile/pic/upload");
        request.addFile("pic", new File(picPath));
        return new ApiCall<ProfilePicUploadResult>(request, process, "POST");
    }

    /**
     * Only non-empty text fields are sent, so empty or null ones are left out; sex is always sent.
     */
    public final ApiCall<Void> modifyUserInfo(String nickname, boolean sex, String age, String address, String phone, String signature) {
        JsonApiRequest process = new JsonApiRequest<Void>(Void.class);
        HttpRequest request = newSessionRequest("user/info/modify");
        if (!TextUtils.isEmpty(nickname)) {
            request.addParam("nickname", nickname);
        }
        // true maps to "1" and false to "2".
        if (sex) {
            request.addParam("sex", "1");
        } else {
            request.addParam("sex", "2");
        }
        if (!TextUtils.isEmpty(age)) {
            request.addParam("age", age);
        }
        if (!TextUtils.isEmpty(address)) {
            request.addParam("address", address);
        }
        if (!TextUtils.isEmpty(phone)) {
            request.addParam("phone", phone);
        }
        if (!TextUtils.isEmpty(signature)) {
            request.addParam("signature", signature);
        }
        return new ApiCall<Void>(request, process, "POST");
    }

    /**
     * Uses an app request, not a session one, with uuid AES-encrypted under appKey.
     */
    public final ApiCall<SubAccountCreateResult> createSubAccount(String uuid) {
        JsonApiRequest process = new JsonApiRequest<SubAccountCreateResult>(SubAccountCreateResult.class);
        HttpRequest request = newAppRequest("subAccount/create");
        request.addParam("uuid", CryptoUtils.encryptAes(uuid, appKey));
        return new ApiCall<SubAccountCreateResult>(request, process, "POST");
    }

    /**
     * Unlike createSubAccount, needs a session and encrypts uuid with config.dataKey; appId is
     * added explicitly.
     */
    public final ApiCall<Void> bindSubAccount(String uuid, String subAccount) {
        JsonApiRequest process = new JsonApiRequest<Void>(Void.class);
        HttpRequest request = newSessionRequest("subAccount/bind");
        request.addParam("uuid", CryptoUtils.encryptAesWithKey(uuid, config.dataKey));
        request.addParam("subAccount", subAccount);
        request.addParam("appId", appId);
        return new ApiCall<Void>(request, process, "POST");
    }

    /**
     * uuid is encrypted with the caller's randomStr as key instead of appKey or dataKey.
     */
    public final ApiCall<SubAccountBindResult> querySubAccountBind(String uuid, String subAccount, String randomStr) {
        JsonApiRequest process = new JsonApiRequest<SubAccountBindResult>(SubAccountBindResult.class);
        HttpRequest request = newAppRequest("subAccount/bind/query");
        request.addParam("uuid", CryptoUtils.encryptAes(uuid, randomStr));
        request.addParam("subAccount", subAccount);
        return new ApiCall<SubAccountBindResult>(request, process, "POST");
    }

    /**
     * Logs in without a password: uuid encrypted with appKey, plus subAccount and userId.
     */
    public final ApiCall<LoginResult> loginSubAccount(String uuid, String subAccount, String userId) {
        JsonApiRequest process = new JsonApiRequest<LoginResult>(LoginResult.class);
        HttpRequest request = newAppRequest("subAccount/login");
        request.addParam("uuid", CryptoUtils.encryptAes(uuid, this.appKey));
        request.addParam("subAccount", subAccount);
        request.addParam("userId", userId);
        return new ApiCall<LoginResult>(request, process, "POST");
    }
}
