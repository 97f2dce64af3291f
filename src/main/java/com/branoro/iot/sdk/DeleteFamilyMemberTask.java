/*
 * Removes a member from a family on the server and, on success, drops the matching local
 * family-user row. The background step returns null on success or a converted error. onPostExecute
 * then calls onComplete, or enqueues an error report and calls onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class DeleteFamilyMemberTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String familyId;
    private final String userId;
    private final MSmartCallback callback;

    DeleteFamilyMemberTask(FamilyManagerImpl familyManager, String familyId, String userId, MSmartCallback callback) {
        this.familyManager = familyManager;
        this.familyId = familyId;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (errorMessage == null) {
            callback.onComplete();
        } else {
            ErrorParams report = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(report);
            callback.onError(errorMessage);
        }
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... voids) {
        ApiResponse<Void> response;
        if ((response = familyManager.familyApi.deleteMember(familyId, userId).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Delete family member success!");
            // 删除本地家庭用户信息
            UserFamily userFamily;
            // The local row may be absent; then only the server side changes and the task still
            // succeeds.
            if ((userFamily = familyManager.familyUserStore.findByFamilyAndUser(familyId, userId)) != null) {
                familyManager.familyUserStore.delete(userFamily);
            }
        } else {
            Logger.logError("MSmartFamilyManager", "Delete family member failed: " + response.getResult());
            // Local data is left untouched when the server refuses, so local storage keeps the
            // member.
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        return null;
    }
}
