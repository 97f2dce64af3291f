/*
 * Sends edited profile fields to the server. Once the server accepts them, it writes the same
 * values into the cached local account row so later reads of the local table match. The callback
 * runs from onPostExecute; failures are converted to an error message and reported with type 4
 * before onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ModifyUserInfoTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    final UserManagerImpl userManager;
    final String nickname;
    /**
     * Sent to the server as a boolean but stored locally as a text code.
     */
    final boolean male;
    final String age;
    final String address;
    final String phone;
    final String signature;
    final MSmartCallback callback;

    ModifyUserInfoTask(UserManagerImpl userManager, String nickname, boolean isMale, String age, String address, String phone, String signature, MSmartCallback callback) {
        this.userManager = userManager;
        this.nickname = nickname;
        this.male = isMale;
        this.age = age;
        this.address = address;
        this.phone = phone;
        this.signature = signature;
        this.callback = callback;
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... params) {
        ApiResponse modifyUserInfoTask = userManager.userApi.modifyUserInfo(nickname, male, age, address, phone, signature).execute(null);
        if (modifyUserInfoTask.getResult().isSuccess()) {
            Logger.logInfo("Modify user information success!");

            UserTable accountInfoTable = userManager.userInfoStore;
            // Looks up by SdkConfig.userId directly rather than through getUserID, so no loggedIn
            // check is made here. A missing row skips the local update, and the call still
            // succeeds.
            AccountInfo accountInfo = accountInfoTable.findByUserId(SdkConfig.getInstance().userId);
            if (null != accountInfo) {
                accountInfo.nickname = nickname;
                // Local sex codes: true maps to "1" and false to "2".
                accountInfo.sex = male ? "1" : "2";
                accountInfo.age = age;
                accountInfo.address = address;
                accountInfo.phone = phone;
                accountInfo.signature = signature;
                accountInfoTable.update(accountInfo);
            }
            return null;
        } else {
            Logger.logInfo("Modify user information failed: " + modifyUserInfoTask.getResult().toString());
            return ErrorConverter.toErrorMessage(modifyUserInfoTask.getResult());
        }
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (null == errorMessage) {
            callback.onComplete();
        } else {
            ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(errorParams);
            callback.onError(errorMessage);
        }
    }
}
