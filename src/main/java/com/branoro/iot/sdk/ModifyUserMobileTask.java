/*
 * Changes the account's mobile number on the server using the password and a verification code. On
 * success it stores the new number in the cached local account row. onPostExecute calls back,
 * converting any failure and reporting it with type 4 first.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ModifyUserMobileTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    final UserManagerImpl userManager;
    final String password;
    final String newMobile;
    final String verifyCode;
    final MSmartCallback callback;

    ModifyUserMobileTask(UserManagerImpl userManager, String password, String newMobile, String verificationCode, MSmartCallback callback) {
        this.userManager = userManager;
        this.password = password;
        this.newMobile = newMobile;
        this.verifyCode = verificationCode;
        this.callback = callback;
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... params) {
        // The password and code go only to the server; newMobile is the only value written
        // locally.
        ApiResponse modifyMobileTask = userManager.userApi.modifyMobile(password, newMobile, verifyCode).execute(null);
        if (modifyMobileTask.getResult().isSuccess()) {
            Logger.logInfo("Modify user mobile phone success!");

            UserTable accountInfoTable = userManager.userInfoStore;
            AccountInfo accountInfo = accountInfoTable.findByUserId(SdkConfig.getInstance().userId);
            // If no local row matches the current user ID, the server change still counts as
            // success and the local cache stays as it was.
            if (null != accountInfo) {
                accountInfo.mobile = newMobile;
                accountInfoTable.update(accountInfo);
            }
            return null;
        } else {
            Logger.logInfo("Modify user mobile phone failed: " + modifyMobileTask.getResult().toString());
            return ErrorConverter.toErrorMessage(modifyMobileTask.getResult());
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
