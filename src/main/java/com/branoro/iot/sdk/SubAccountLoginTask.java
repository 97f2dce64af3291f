/*
 * Logs in as a sub-account in one request carrying the alias, the user account and a credential.
 * On success it fills the shared SdkConfig session and decrypts the access token into dataKey. It
 * then lets EventDispatcher's interceptors accept or reject the login-success event; a rejection
 * clears the session again. onPostExecute reports timing for the user account on success, or an
 * error report on failure, before calling back.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class SubAccountLoginTask extends AsyncTask<Void, Void, MSmartErrorMessage> {

    final UserManagerImpl userManager;
    final String subAccountAlias;
    final String userAccount;
    /**
     * Holds the value that loginWithSubAccount receives as subAccountRandomStr.
     */
    final String credential;
    final MSmartCallback callback;
    /**
     * Start time in milliseconds, turned into elapsed milliseconds only on full success.
     */
    private long startTime = 0;

    SubAccountLoginTask(UserManagerImpl userManager, String subAccountAlias, String userAccount, String credential, MSmartCallback callback) {
        this.userManager = userManager;
        this.subAccountAlias = subAccountAlias;
        this.userAccount = userAccount;
        this.credential = credential;
        this.callback = callback;
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... params) {
        return doLogin();
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        // Null from doLogin means the server accepted the login and no interceptor vetoed it.
        if (null == errorMessage) {
            SdkInfoParams sdkInfoParams = ReportBuilder.buildAppInfoRecord(userAccount, startTime);
            LogUploader.getInstance().enqueue(sdkInfoParams);
            callback.onComplete();
        } else {
            ErrorParams errorParams = ReportBuilder.buildErrorReport(errorMessage);
            LogUploader.getInstance().enqueue(errorParams);
            callback.onError(errorMessage);
        }
    }

    private MSmartErrorMessage doLogin() {
        startTime = System.currentTimeMillis();

        // Cleared up front so that any failure below leaves no session from an earlier user.
        SdkConfig.getInstance().loggedIn = false;
        SdkConfig.getInstance().userId = null;
        SdkConfig.getInstance().sessionId = null;
        SdkConfig.getInstance().dataKey = null;
        HttpResponse<LoginResult> response = userManager.userApi.loginSubAccount(subAccountAlias, userAccount, credential).execute(null).getResult();
        if (!response.isSuccess()) {
            Logger.logWarn("Login failed: " + response.toString());
            MSmartErrorMessage mSmartErrorMessage = ErrorConverter.toErrorMessage(response);
            // Same extras rule as the account login: on code 3101, each entry of the body's result
            // object becomes a string extra, so a value of false becomes "false". On a JSON parse
            // error the trace is printed and the error is returned without extras.
            if (3101 == response.serverErrorCode && null!=response.rawData) {
                // pass the server's "result" object on as error extras
                if (response.rawData.contains("result")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.rawData);
                        if (jsonObject.has("result")) {
                            JSONObject resultObj = jsonObject.getJSONObject("result");

                            if (null!=resultObj) {
                                Map<String, Object> map = HexUtils.jsonToMap(resultObj);

                                if (map.size() > 0) {
                                    Bundle bundle = new Bundle();
                                    for (String str : map.keySet()) {
                                        bundle.putString(str, map.get(str) + "");
                                        mSmartErrorMessage.setExtras(bundle);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return mSmartErrorMessage;
        }

        SdkConfig.getInstance().sessionId = response.data.sessionId;
        SdkConfig.getInstance().userId = response.data.userId;
        // dataKey is the access token decrypted with the app secret, and loggedIn is set only
        // after it.
        String accessToken = CryptoUtils.decryptAes(response.data.accessToken, SdkConfig.getInstance().appSecret);
        SdkConfig.getInstance().dataKey = accessToken;
        SdkConfig.getInstance().loggedIn = true;

        Bundle eventData = new Bundle();
        eventData.putString("userAccount", userAccount);
        eventData.putString("userID", response.data.userId);
        MSmartEvent loginEvent = new MSmartEvent(MSmartEventCode.EVENT_CODE_LOGIN_SUCCESS, "Login success", eventData);
        MSmartErrorMessage loginError = EventDispatcher.getInstance().interceptEvent(loginEvent);
        // A null message or code 0 from the interceptors means success; anything else is returned
        // as the task's error.
        if (null != loginError && 0 != loginError.getErrorCode()) {
            Logger.logWarn("SLK initialization failure: " + loginError.toString());
            // Resets the same four fields that were cleared at the start.
            SdkConfig.getInstance().loggedIn = false;
            SdkConfig.getInstance().userId = null;
            SdkConfig.getInstance().sessionId = null;
            SdkConfig.getInstance().dataKey = null;
            return loginError;
        }

        Logger.logInfo("SLK initialization success");
        // For example, a start of 5000 and an end of 5420 leave 420, which onPostExecute sends
        // along with userAccount.
        startTime = System.currentTimeMillis() - startTime;
        return null;
    }
}
