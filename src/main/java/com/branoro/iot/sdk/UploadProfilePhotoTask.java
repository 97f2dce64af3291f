/*
 * Uploads a local image file as the user's profile photo. It then copies the URL the server
 * returns into the cached local account row and into a Bundle for the callback. onPostExecute
 * delivers that Bundle on success, or reports the error with type 4 and calls onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class UploadProfilePhotoTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    final UserManagerImpl userManager;
    final String filePath;
    final MSmartDataCallback callback;
    /**
     * Filled only on success in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards.
     */
    private Bundle profileBundle;

    UploadProfilePhotoTask(UserManagerImpl userManager, String filePath, MSmartDataCallback callback) {
        this.userManager = userManager;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... params) {
        ApiResponse<ProfilePicUploadResult> uploadProfilePicTask = userManager.userApi.uploadProfilePic(filePath).execute(null);
        if (uploadProfilePicTask.getResult().isSuccess()) {
            Logger.logInfo("Request upload user profile photo success!");

            UserTable accountTable = userManager.userInfoStore;
            AccountInfo accountInfo = accountTable.findByUserId(SdkConfig.getInstance().userId);
            // A missing local row skips the cache update, but the callback still gets the URL.
            if (null != accountInfo) {
                accountInfo.profilePicUrl = uploadProfilePicTask.getResult().data.profilePicUrl;
                accountTable.update(accountInfo);
            }
            profileBundle = new Bundle();
            // The Bundle holds only profilePicUrl, the same key GetUserInfoTask uses, so callers
            // can read both the same way.
            profileBundle.putString("profilePicUrl", uploadProfilePicTask.getResult().data.profilePicUrl);
            return null;
        } else {
            Logger.logInfo("Request upload user profile photo failed: " + uploadProfilePicTask.getResult().toString());
            return ErrorConverter.toErrorMessage(uploadProfilePicTask.getResult());
        }
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (null == errorMessage) {
            callback.onComplete(profileBundle);
        } else {
            ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(errorParams);
            callback.onError(errorMessage);
        }
    }
}
