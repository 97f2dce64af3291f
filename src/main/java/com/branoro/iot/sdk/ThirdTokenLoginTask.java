/*
 * Logs in with a third-party access token and open ID in one request, sending the third-party type
 * as a decimal string along with the caller's extras. Success fills the shared SdkConfig session,
 * decrypts the server's access token into dataKey, and lets EventDispatcher's interceptors veto
 * through the login-success event. Unlike the other logins, the reported account is the email from
 * the server response rather than a value from the caller.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

final class ThirdTokenLoginTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    final UserManagerImpl userManager;
    /**
     * The third-party token sent to the server. It is distinct from the local accessToken in
     * doInBackground, which holds the decrypted server token.
     */
    final String accessToken;
    final String openId;
    final MSmartCallback callback;
    final int thirdType;
    final Bundle extras;
    private long startTime = 0;
    /**
     * Starts empty and is set to the response email only after full success, so onPostExecute
     * reports a real address only on that path.
     */
    private String loginEmail = "";

    ThirdTokenLoginTask(UserManagerImpl userManager, String accessToken, String openId, int thirdType, Bundle extras, final MSmartCallback callback) {
        this.userManager = userManager;
        this.accessToken = accessToken;
        this.openId = openId;
        this.thirdType = thirdType;
        this.extras = extras;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (null == errorMessage) {
            SdkInfoParams sdkInfoParams = ReportBuilder.buildAppInfoRecord(loginEmail, startTime);
            LogUploader.getInstance().enqueue(sdkInfoParams);
            callback.onComplete();
        } else {
            ErrorParams errorParams = ReportBuilder.buildErrorReport(errorMessage);
            LogUploader.getInstance().enqueue(errorParams);
            callback.onError(errorMessage);
        }
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... voids) {
        startTime = System.currentTimeMillis();

        SdkConfig.getInstance().loggedIn = false;
        SdkConfig.getInstance().userId = null;
        SdkConfig.getInstance().sessionId = null;
        SdkConfig.getInstance().dataKey = null;
        // thirdType + "" turns, for example, 3 into "3" for the request.
        HttpResponse<LoginResult> response = userManager.userApi.loginThird(accessToken, openId, thirdType + "", extras).execute(null).getResult();
        if (!response.isSuccess()) {
            Logger.logWarn("Request login id failed: " + response.toString());
            return ErrorConverter.toErrorMessage(response);
        }

        SdkConfig.getInstance().sessionId = response.data.sessionId;
        SdkConfig.getInstance().userId = response.data.userId;
        // This local shadows the field of the same name: the field is the token that was sent, and
        // this one is the decrypted key stored as dataKey.
        String accessToken = CryptoUtils.decryptAes(response.data.accessToken, SdkConfig.getInstance().appSecret);
        SdkConfig.getInstance().dataKey = accessToken;
        SdkConfig.getInstance().loggedIn = true;

        Bundle eventData = new Bundle();
        eventData.putString("userAccount", response.data.email);
        eventData.putString("userID", response.data.userId);
        MSmartEvent loginEvent = new MSmartEvent(MSmartEventCode.EVENT_CODE_LOGIN_SUCCESS, "Login success", eventData);
        MSmartErrorMessage loginError = EventDispatcher.getInstance().interceptEvent(loginEvent);
        // A non-null message with a non-zero code from interceptEvent undoes the session fields
        // and ends the login with that error, leaving loginEmail empty.
        if (null != loginError && 0 != loginError.getErrorCode()) {
            Logger.logWarn("SLK initialization failure after third user logged in: " + loginError.toString());
            SdkConfig.getInstance().loggedIn = false;
            SdkConfig.getInstance().userId = null;
            SdkConfig.getInstance().sessionId = null;
            SdkConfig.getInstance().dataKey = null;
            return loginError;
        }

        Logger.logInfo("SLK initialization success");
        startTime = System.currentTimeMillis() - startTime;
        loginEmail = response.data.email;
        return null;
    }
}
