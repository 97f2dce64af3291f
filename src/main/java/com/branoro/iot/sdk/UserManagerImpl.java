/*
 * Backs each public user-account call with either a single UserApi request or a task object.
 * Request-only calls pass a ResponseCallback that logs the outcome and calls back. Of these, the
 * registration and SMS-code calls convert failures without reporting them, while the rest enqueue
 * a type-4 error report first. Task-backed calls construct a task with this manager, whose userApi
 * and userInfoStore the tasks use, and run it on the static executor. Login state lives in the
 * SdkConfig singleton: the login tasks fill it, logout clears it, and getUserID reads it.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

import java.util.concurrent.ExecutorService;

/**
 * Implements the public user-account API. Single-request calls use ResponseCallbacks directly.
 * Logins and calls that also touch the local account store run as AsyncTasks on the shared
 * executor and answer from onPostExecute.
 */
public final class UserManagerImpl implements MSmartUserManager {

    /**
     * Shared with every task this manager creates; the tasks reach it as userManager.userApi.
     */
    UserApi userApi = new UserApi();
    /**
     * The local account table, obtained once per instance from DatabaseManager. The profile tasks
     * read and update rows in it by user ID.
     */
    UserTable userInfoStore = DatabaseManager.getInstance().getUserTable();
    /**
     * Static, so every UserManagerImpl instance queues its tasks on the same executor obtained
     * from ThreadPools.getSingleThreadExecutor.
     */
    protected static ExecutorService executor = ThreadPools.getSingleThreadExecutor();

    @Override
    public void getVerifyCodeBySMS(String mobile, String type, MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.getMobileVerifyCode(mobile, type);
        // Passing a ResponseCallback to execute routes the outcome to onSuccess or onFailure,
        // which here only log and forward to the caller's callback.
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logInfo("Request get SMS verify code success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logError("Request get SMS verify code failed: " + response.toString());
                callback.onError(ErrorConverter.toErrorMessage(response));
            }
        });
    }

    @Override
    public void registerWithMobileNum(final String mobile, final String password, final String verifyCode, final String nickName, final MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.registerByMobile(mobile, verifyCode, nickName, password);
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logError("Register with mobile success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logError("Register with mobile failed: " + response.toString());
                callback.onError(ErrorConverter.toErrorMessage(response));
            }
        });
    }

    @Override
    public void registerWithEmail(final String email, final String password, final String nickName, final MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.registerByEmail(email, nickName, password);
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logError("Register with email success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logError("Register with email failed: " + response.toString());
                callback.onError(ErrorConverter.toErrorMessage(response));
            }
        });
    }

    @Override
    public void registerWithMideaAccount(String account, String password, String nickName, String token, final MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.registerVendorAccount(account, password, nickName, token);
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logError("Register with acme account success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logError("Register with acme account failed: " + response.toString());
                callback.onError(ErrorConverter.toErrorMessage(response));
            }
        });
    }

    @Override
    public void loginWithAccount(final String account, final String password, final Bundle extras, final MSmartCallback callback) {

        new AccountLoginTask(this, account, password, extras, callback).executeOnExecutor(executor);
    }

    @Override
    public void loginWithThirdAccessToken(String accessToken, String openId, int thirdType, Bundle extras, final MSmartCallback callback) {

        new ThirdTokenLoginTask(this, accessToken, openId, thirdType, extras, callback).executeOnExecutor(executor);
    }

    @Override
    public void loginWithMideaAccount(String account, String password, String token, final MSmartCallback callback) {

        new VendorAccountLoginTask(this, account, token, callback).executeOnExecutor(executor);
    }

    /**
     * Clears loggedIn, userId and defaultFamilyId and notifies listeners before the server logout
     * request is issued; sessionId stays set until after that request.
     */
    @Override
    public void logout() {
        // clear sdk config
        SdkConfig.getInstance().loggedIn = false;
        SdkConfig.getInstance().userId = null;
        SdkConfig.getInstance().defaultFamilyId = null;

        MSmartEvent event = new MSmartEvent(MSmartEventCode.EVENT_CODE_LOGOUT_SUCCESS, "Logout success");
        // Listeners get the event through dispatchEvent, then interceptors through interceptEvent.
        // The interceptor result is ignored, so interceptors cannot stop a logout.
        EventDispatcher.getInstance().dispatchEvent(event);
        // The SDK's own handlers of 4098 (device cache, LAN scanning) are interceptors.
        EventDispatcher.getInstance().interceptEvent(event);

        // The logout request's result is not checked, and sessionId is cleared after the call
        // returns whatever its outcome.
        userApi.logout().execute(null);
        SdkConfig.getInstance().sessionId = null;
    }

    @Override
    public String getUserID() {
        if (SdkConfig.getInstance().loggedIn) {
            return SdkConfig.getInstance().userId;
        }
        return null;
    }

    @Override
    public void getUserInfo(MSmartDataCallback<Bundle> callback) {
        new GetUserInfoTask(this, callback).executeOnExecutor(executor);
    }

    @Override
    public void resetPwdByEmail(String email, final MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.resetPasswordByEmail(email);
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logInfo("Reset password with email success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logError("Reset password with email failed: " + response.toString());
                // Order on failure: convert the response, enqueue the type-4 report, then call
                // onError, so the report is queued before the caller hears of the failure.
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(errorParams);
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public void resetPwdByMobile(String mobile, String verifyCode, final String newPassword, MSmartCallback callback) {
        new ResetPasswordByMobileTask(this, mobile, newPassword, verifyCode, callback).executeOnExecutor(executor);
    }

    @Override
    public void modifyPassword(final String oldPassword, final String newPassword, final MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.modifyPassword(oldPassword, newPassword);
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logInfo("Modify password success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logError("Modify password failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(errorParams);
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public void searchUserByAccount(String loginId, final MSmartDataCallback<Bundle> callback) {
        ApiCall<UserInfo> apiRequest = userApi.searchAccount(loginId);
        apiRequest.execute(new ResponseCallback<UserInfo>() {
            @Override
            protected void onSuccess(HttpResponse<UserInfo> response) {
                Logger.logInfo("Request search user success!");

                UserInfo userInfo = response.data;
                // Every field is copied as a string under the same keys GetUserInfoTask uses,
                // except that userID comes from UserInfo.id; a null field is stored as a null
                // value.
                Bundle userInfoBundle = new Bundle();
                userInfoBundle.putString("userID", userInfo.id);
                userInfoBundle.putString("userNickName", userInfo.nickname);
                userInfoBundle.putString("userMobile", userInfo.mobile);
                userInfoBundle.putString("userEmail", userInfo.email);
                userInfoBundle.putString("userSex", userInfo.sex);
                userInfoBundle.putString("userAge", userInfo.age);
                userInfoBundle.putString("userAddress", userInfo.address);
                userInfoBundle.putString("userPhone", userInfo.phone);
                userInfoBundle.putString("userRegisterTime", userInfo.registerTime);
                userInfoBundle.putString("profilePicUrl", userInfo.profilePicUrl);
                userInfoBundle.putString("userSignature", userInfo.signature);
                callback.onComplete(userInfoBundle);
            }

            @Override
            protected void onFailure(HttpResponse<UserInfo> response) {
                Logger.logInfo("Request search user failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(errorParams);
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public void modifyUserMobile(String password, String newMobile, String verifyCode, MSmartCallback callback) {
        new ModifyUserMobileTask(this, password, newMobile, verifyCode, callback).executeOnExecutor(executor);
    }

    @Override
    public void updateUserSession(final MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.updateSession();
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logInfo("Update user session success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logInfo("Update user session failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(errorParams);
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public void modifyUserInfo(String nickname, boolean isMale, String age, String address, String phone, String signature, MSmartCallback callback) {
        new ModifyUserInfoTask(this, nickname, isMale, age, address, phone, signature, callback).executeOnExecutor(executor);
    }

    @Override
    public void uploadUserProfilePhoto(String localFilePath, MSmartDataCallback<Bundle> callback) {
        new UploadProfilePhotoTask(this, localFilePath, callback).executeOnExecutor(executor);
    }

    @Override
    public void updatePushToken(String pushToken, final MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.updatePushToken(pushToken);
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logInfo("Update user push token success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logInfo("Update user push token failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(errorParams);
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public void createSubAccount(String subAccountAlias, final MSmartDataCallback<Bundle> callback) {

        ApiCall<SubAccountCreateResult> apiRequest = userApi.createSubAccount(subAccountAlias);

        apiRequest.execute(new ResponseCallback<SubAccountCreateResult>() {
            @Override
            protected void onSuccess(HttpResponse<SubAccountCreateResult> response) {
                Logger.logInfo("Create sub account success!");
                Bundle bundle = new Bundle();
                bundle.putString("subAccount", response.data.subAccount);
                // randomStr is returned to the caller and also used below as the key for the uuid;
                // checkSubAccountState and loginWithSubAccount each take a random-string argument.
                String randomStr = CryptoUtils.decryptAes(response.data.rkey, SdkConfig.getInstance().appSecret);
                bundle.putString("randomStr", randomStr);

                // The alias encrypted under randomStr becomes the uuid value, and String.format
                // fills subAccount and then uuid into the two %s slots in that order.
                String uuid = CryptoUtils.encryptAes(subAccountAlias, randomStr);
                String qrCode = String.format("http://qr.example/downloads/app?subAccount=%s&uuid=%s", response.data.subAccount, uuid);
                bundle.putString("qrCode", qrCode);
                callback.onComplete(bundle);
            }

            @Override
            protected void onFailure(HttpResponse<SubAccountCreateResult> response) {
                Logger.logInfo("Create sub account failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(errorParams);
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public void bindSubAccount(String subAccountAlias, String subAccount, final MSmartCallback callback) {
        ApiCall<Void> apiRequest = userApi.bindSubAccount(subAccountAlias, subAccount);
        apiRequest.execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logInfo("Bind sub account success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logInfo("Bind sub account failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(errorParams);
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public void checkSubAccountState(String subAccountAlias, String subAccount, String randomStr, final MSmartDataCallback<Bundle> callback) {
        ApiCall<SubAccountBindResult> apiRequest = userApi.querySubAccountBind(subAccountAlias, subAccount, randomStr);
        apiRequest.execute(new ResponseCallback<SubAccountBindResult>() {
            @Override
            protected void onSuccess(HttpResponse<SubAccountBindResult> response) {
                Logger.logInfo("Check sub account state success!");
                Bundle bundle = new Bundle();
                bundle.putString("userID", response.data.userId);
                callback.onComplete(bundle);
            }

            @Override
            protected void onFailure(HttpResponse<SubAccountBindResult> response) {
                Logger.logInfo("Check sub account state failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(errorParams);
                callback.onError(errorMessage);
            }
        });
    }

    @Override
    public void loginWithSubAccount(String subAccountAlias, String subAccountRandomStr, String account, MSmartCallback callback) {
        new SubAccountLoginTask(this, subAccountAlias, account, subAccountRandomStr, callback).executeOnExecutor(executor);
    }
}
