/*
 * Looks up a family in local tables only and returns it as a Bundle. doInBackground first needs
 * the current user's link to the family and then the family row; if either is missing it returns
 * null. onPostExecute treats a null Bundle as an error: it builds a fixed 4945 error, enqueues its
 * report and calls onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class GetFamilyByIdTask extends AsyncTask<Void, Void, Bundle> {
    private final FamilyManagerImpl familyManager;
    private final String familyId;
    private final MSmartDataCallback callback;

    GetFamilyByIdTask(FamilyManagerImpl familyManager, String familyId, MSmartDataCallback callback) {
        this.familyManager = familyManager;
        this.familyId = familyId;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        if (result != null) {
            callback.onComplete(result);
        } else {
            final MSmartErrorMessage errorMessage = new MSmartErrorMessage(4945, "Family not exist in local!", null);
            ErrorParams report = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(report);
            callback.onError(errorMessage);
        }
    }

    @Override
    protected Bundle doInBackground(Void... voids) {
        UserFamily userFamily;
        // Checked first because the user's link supplies isDefaultFamily and the owner flag;
        // without the link the family row is not read at all.
        if ((userFamily = familyManager.familyUserStore.findByFamilyAndUser(familyId, SdkConfig.getInstance().userId)) == null) {
            Logger.logWarn("Family not exist in local!");
            return null;
        }
        Family family;
        if ((family = familyManager.familyStore.findById(familyId)) != null) {
            Bundle result = new Bundle();
            result.putString("familyID", family.familyId);
            result.putString("familyNumber", family.familyNumber);
            result.putString("familyName", family.familyName);
            result.putBoolean("isDefaultFamily", userFamily.isDefaultFamily);
            // The owner flag is true only when the stored role equals ROLE_OWNER; comparing from
            // the constant side means a null role gives false.
            result.putBoolean("isFamilyOwner", FamilyMemberListResult.ROLE_OWNER.equals(userFamily.roleId));
            result.putString("familyDescription", family.familyDescription);
            result.putString("familyAddress", family.familyAddress);
            result.putString("familyBG", family.familyBg);
            result.putString("familyCoordinate", family.familyCoordinate);
            result.putString("familyCreateTime", family.familyCreateTime);
            return result;
        } else {
            Logger.logError("Family not exist in local!");
            return null;
        }
    }
}
