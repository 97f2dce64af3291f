/*
 * Uploads a background picture for a family and returns the resulting picture URL. After a
 * successful upload the URL is stored in the local family row if that row exists, and the Bundle
 * holds only that one value. A failed upload is converted into an error that onPostExecute reports
 * before calling onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class UploadFamilyBgTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    /**
     * Holds the file path given to uploadFamilyBGPhoto; it is passed to the upload call as it is.
     */
    private final String photo;
    private final String familyId;
    private final MSmartDataCallback callback;
    private Bundle result;

    UploadFamilyBgTask(FamilyManagerImpl familyManager, String photo, String familyId, MSmartDataCallback callback) {
        this.familyManager = familyManager;
        this.photo = photo;
        this.familyId = familyId;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (errorMessage == null) {
            callback.onComplete(result);
        } else {
            ErrorParams report = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(report);
            callback.onError(errorMessage);
        }
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... voids) {
        ApiResponse<ProfilePicInfo> response;
        if ((response = familyManager.familyApi.uploadHomegroupPic(photo, familyId).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("Request upload family bg photo success!");
            Family family;
            // A missing local family row does not fail the task; the callback still receives the
            // URL.
            if ((family = familyManager.familyStore.findById(familyId)) != null) {
                family.familyBg = response.getResult().data.profilePicUrl;
                familyManager.familyStore.update(family);
            }
            result = new Bundle();
            // The bundle carries the server's URL, not the uploaded file's path.
            result.putString("familyBG", response.getResult().data.profilePicUrl);
        } else {
            // On this path no Bundle is built and the local row is not touched.
            Logger.logInfo("Request upload family bg photo failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        return null;
    }
}
