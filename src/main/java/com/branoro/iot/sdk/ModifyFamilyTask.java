/*
 * Changes a family's name and description on the server, then applies the same two changes to the
 * local family row. On success it also needs the current user's link, because the returned Bundle
 * carries the default and owner flags from it. If the server accepts but either local row is
 * missing, the task returns the fixed 4945 error instead of a Bundle.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ModifyFamilyTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String familyId;
    private final String familyName;
    private final String familyDescription;
    private final MSmartDataCallback callback;
    /**
     * Set only when both local rows exist; onPostExecute passes it on only when no error was
     * returned.
     */
    private Bundle result = null;

    ModifyFamilyTask(FamilyManagerImpl familyManager, String familyId, String familyName, String familyDescription, MSmartDataCallback callback) {
        this.familyManager = familyManager;
        this.familyId = familyId;
        this.familyName = familyName;
        this.familyDescription = familyDescription;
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
        ApiResponse<Void> response;
        if ((response = familyManager.familyApi.modifyHomegroupInfo(familyId, familyName, familyDescription).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Request modify family success!");

            // Read before the family row so that both can be checked together; if either is null,
            // nothing local is written.
            UserFamily userFamily = familyManager.familyUserStore.findByFamilyAndUser(familyId, SdkConfig.getInstance().userId);
            Family family;
            if ((family = familyManager.familyStore.findById(familyId)) != null && userFamily != null) {
                // 家庭可修改信息：名称，描述
                family.familyName = familyName;
                family.familyDescription = familyDescription;
                familyManager.familyStore.update(family);

                result = new Bundle();
                result.putString("familyID", family.familyId);
                result.putString("familyNumber", family.familyNumber);
                result.putString("familyName", family.familyName);
                result.putBoolean("isDefaultFamily", userFamily.isDefaultFamily);
                result.putBoolean("isFamilyOwner", FamilyMemberListResult.ROLE_OWNER.equals(userFamily.roleId));
                result.putString("familyDescription", family.familyDescription);
                result.putString("familyAddress", family.familyAddress);
                result.putString("familyBG", family.familyBg);
                result.putString("familyCoordinate", family.familyCoordinate);
                result.putString("familyCreateTime", family.familyCreateTime);
                // Null here tells onPostExecute the task succeeded, and it then hands over the
                // Bundle just built.
                return null;
            }
            Logger.logError("Request modify family,but family not exist in local!");
            return new MSmartErrorMessage(4945, "Family not exist in local!", null);
        }
        // Reached only when the server refuses; the local rows are not touched.
        Logger.logError("MSmartFamilyManager", "Request modify family failed: " + response.getResult().toString());
        return ErrorConverter.toErrorMessage(response.getResult());
    }
}
