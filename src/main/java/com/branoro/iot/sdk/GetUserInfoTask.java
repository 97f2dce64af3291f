/*
 * Reads the logged-in user's profile from the local user table on a background thread and copies
 * its fields into a Bundle under fixed keys. That Bundle is handed to the callback on success; no
 * network request is made.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class GetUserInfoTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it, so the
     * Bundle is complete when delivered.
     */
    private Bundle userInfo;
    final UserManagerImpl userManager;
    final MSmartDataCallback callback;

    GetUserInfoTask(UserManagerImpl userManager, MSmartDataCallback callback) {
        this.userManager = userManager;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (null == errorMessage) {
            callback.onComplete(userInfo);
        } else {
            ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(errorParams);
            callback.onError(errorMessage);
        }
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... params) {
        UserTable accountInfoTable = userManager.userInfoStore;
        // getUserID returns null unless SdkConfig.loggedIn is true, so this lookup depends on a
        // prior successful login.
        AccountInfo accountInfo = accountInfoTable.findByUserId(userManager.getUserID());
        userInfo = new Bundle();
        // Key names here match those used by searchUserByAccount, so callers can read both Bundles
        // the same way.
        userInfo.putString("userID", accountInfo.userId);
        userInfo.putString("userNickName", accountInfo.nickname);
        userInfo.putString("userMobile", accountInfo.mobile);
        userInfo.putString("userEmail", accountInfo.email);
        userInfo.putString("userSex", accountInfo.sex);
        userInfo.putString("userAge", accountInfo.age);
        userInfo.putString("userAddress", accountInfo.address);
        userInfo.putString("userPhone", accountInfo.phone);
        userInfo.putString("profilePicUrl", accountInfo.profilePicUrl);
        userInfo.putString("userSignature", accountInfo.signature);
        return null;
    }
}
