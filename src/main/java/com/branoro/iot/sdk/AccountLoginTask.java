/*
 * Logs a user in with an account and password in two requests. doInBackground first asks the
 * server for a login ID for the account, then sends the account, password, that ID and the
 * caller's extras. On success it fills the shared SdkConfig session fields, decrypts the access
 * token with the app secret into dataKey, and offers a login-success event to EventDispatcher's
 * interceptors, which can still undo the login. onPostExecute then enqueues either a timing record
 * or an error report to LogUploader before calling back.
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

final class AccountLoginTask extends AsyncTask<Void, Void, MSmartErrorMessage> {

    final UserManagerImpl userManager;
    final String account;
    final String password;
    final MSmartCallback callback;
    /**
     * Passed unchanged to the second (login) request only; the login-ID request does not receive
     * it.
     */
    final Bundle extras;
    /**
     * Holds the wall-clock start in milliseconds, then is overwritten with the elapsed
     * milliseconds only once the login fully succeeds; onPostExecute reads it only on that path.
     */
    private long startTime = 0;

    AccountLoginTask(UserManagerImpl userManager, String account, String password, Bundle extras, MSmartCallback callback) {
        this.userManager = userManager;
        this.account = account;
        this.password = password;
        this.extras = extras;
        this.callback = callback;
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... voids) {
        return doLoginWithLoginId();
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        // A null result is the success signal from doLoginWithLoginId, so the elapsed-time record
        // is sent only then; any non-null message, including one returned by an interceptor, takes
        // the error path.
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

    private MSmartErrorMessage doLoginWithLoginId() {
        startTime = System.currentTimeMillis();

        // Session state is cleared before any request, so a failed or rejected attempt does not
        // leave the previous user's session ID, user ID or data key in place.
        SdkConfig.getInstance().loggedIn = false;
        SdkConfig.getInstance().userId = null;
        SdkConfig.getInstance().sessionId = null;
        SdkConfig.getInstance().dataKey = null;
        ApiResponse<LoginIdResult> loginIdTask = userManager.userApi.getLoginId(account).execute(null);
        // If the login-ID request fails, the password request is never sent.
        if (loginIdTask.getResult().isSuccess()) {
            String loginId = loginIdTask.getResult().data.loginId;

            HttpResponse<LoginResult> response = userManager.userApi.login(account, password, loginId, extras).execute(null).getResult();
            if (response.isSuccess()) {
                SdkConfig.getInstance().sessionId = response.data.sessionId;
                SdkConfig.getInstance().userId = response.data.userId;
                // The server's access token is decrypted with SdkConfig.appSecret as the key, and
                // the result becomes dataKey.
                String accessToken = CryptoUtils.decryptAes(response.data.accessToken, SdkConfig.getInstance().appSecret);
                SdkConfig.getInstance().dataKey = accessToken;
                // loggedIn is set only after the session fields are filled, because getUserID
                // returns userId only while loggedIn is true.
                SdkConfig.getInstance().loggedIn = true;

                Bundle eventData = new Bundle();
                eventData.putString("userAccount", account);
                eventData.putString("userID", response.data.userId);
                MSmartEvent loginEvent = new MSmartEvent(MSmartEventCode.EVENT_CODE_LOGIN_SUCCESS, "Login success", eventData);
                // Interceptors can veto the login: a non-null message with a non-zero code undoes
                // the session and becomes this task's error, while null or code 0 counts as
                // success.
                MSmartErrorMessage loginError = EventDispatcher.getInstance().interceptEvent(loginEvent);
                if (null != loginError && 0 != loginError.getErrorCode()) {
                    Logger.logWarn("SLK initialization failure: " + loginError.toString());
                    SdkConfig.getInstance().loggedIn = false;
                    SdkConfig.getInstance().userId = null;
                    SdkConfig.getInstance().sessionId = null;
                    SdkConfig.getInstance().dataKey = null;
                    return loginError;
                }

                Logger.logInfo("SLK initialization success");
                // Converts startTime into a duration: a start of 1000 and a current time of 1350
                // leave 350 ms for the app-info record.
                startTime = System.currentTimeMillis() - startTime;
                return null;
            }

            Logger.logWarn("Login failed: " + response.toString());
            MSmartErrorMessage mSmartErrorMessage = ErrorConverter.toErrorMessage(response);
            // Only server code 3101 with a raw body gets extras. Each entry of the map built from
            // the body's result object is stored as a string, so a null value becomes the text
            // "null". Malformed JSON prints its trace, and the plain error is returned.
            if (3101 == response.serverErrorCode && null!=response.rawData) {
                // pass the server's "result" object on as error extras
                if (response.rawData.contains("result")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.rawData);
                        if (jsonObject.has("result")) {
                            JSONObject resultObj = jsonObject.getJSONObject("result");

                            if (null!=resultObj) {
                                Map<String, Object> map = HexUtils.jsonToMap(resultObj);

                                // An empty result object leaves the error without extras.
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
        } else {
            Logger.logWarn("Request login id failed: " + loginIdTask.getResult().toString());
            return ErrorConverter.toErrorMessage(loginIdTask.getResult());
        }
    }
}
