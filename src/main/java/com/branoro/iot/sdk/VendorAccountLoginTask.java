/*
 * Logs in with a vendor account and token in a single request, then follows the same session steps
 * as the other login tasks. It clears SdkConfig, fills the session ID, user ID and decrypted
 * dataKey, marks loggedIn, and offers the login-success event to interceptors that may undo it.
 * onPostExecute reports the elapsed time for the account on success, or an error report on
 * failure.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

final class VendorAccountLoginTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    final UserManagerImpl userManager;
    final String account;
    final String token;
    final MSmartCallback callback;
    /**
     * Holds the start time, then the elapsed milliseconds once the login succeeds.
     */
    private long startTime = 0;

    VendorAccountLoginTask(UserManagerImpl userManager, String account, String token, MSmartCallback callback) {
        this.userManager = userManager;
        this.account = account;
        this.token = token;
        this.callback = callback;
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... voids) {
        startTime = System.currentTimeMillis();

        // Clearing before the request means a failed request leaves the user logged out rather
        // than on the old session.
        SdkConfig.getInstance().loggedIn = false;
        SdkConfig.getInstance().userId = null;
        SdkConfig.getInstance().sessionId = null;
        SdkConfig.getInstance().dataKey = null;
        ApiResponse<LoginResult> loginTask = userManager.userApi.loginVendorAccount(account, token).execute(null);
        HttpResponse<LoginResult> response = loginTask.getResult();
        if (!response.isSuccess()) {
            Logger.logWarn("Login failed: " + response.toString());
            return ErrorConverter.toErrorMessage(response);
        }

        SdkConfig.getInstance().sessionId = response.data.sessionId;
        SdkConfig.getInstance().userId = response.data.userId;
        // The server's access token is decrypted with SdkConfig.appSecret as the key, and loggedIn
        // is set only after dataKey is in place.
        String accessToken = CryptoUtils.decryptAes(response.data.accessToken, SdkConfig.getInstance().appSecret);
        SdkConfig.getInstance().dataKey = accessToken;
        SdkConfig.getInstance().loggedIn = true;

        Bundle eventData = new Bundle();
        eventData.putString("userAccount", account);
        eventData.putString("userID", response.data.userId);
        MSmartEvent loginEvent = new MSmartEvent(MSmartEventCode.EVENT_CODE_LOGIN_SUCCESS, "Login success", eventData);
        MSmartErrorMessage loginError = EventDispatcher.getInstance().interceptEvent(loginEvent);
        // Interceptor results that are null or carry code 0 pass; any other code clears all four
        // session fields and is returned.
        if (null != loginError && 0 != loginError.getErrorCode()) {
            Logger.logWarn("SLK initialization failure: " + loginError.toString());
            SdkConfig.getInstance().loggedIn = false;
            SdkConfig.getInstance().userId = null;
            SdkConfig.getInstance().sessionId = null;
            SdkConfig.getInstance().dataKey = null;
            return loginError;
        }

        Logger.logInfo("SLK initialization success");
        // For example, a start of 2000 and an end of 2600 give 600 ms for the app-info record.
        startTime = System.currentTimeMillis() - startTime;
        return null;
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (null == errorMessage) {
            SdkInfoParams sdkInfoParams = ReportBuilder.buildAppInfoRecord(account, startTime);
            LogUploader.getInstance().enqueue(sdkInfoParams);
            callback.onComplete();
        } else {
            ErrorParams errorParams = ReportBuilder.buildErrorReport(errorMessage);
            LogUploader.getInstance().enqueue(errorParams);
            callback.onError(errorMessage);
        }
    }
}
