/*
 * Looks up a family on the server by the value it was given and returns what the server knows as a
 * Bundle, including the creator's email, mobile and nickname. Local tables are neither read nor
 * written, so the result has no default or owner flags. A failed request is converted into an
 * error that onPostExecute reports before calling onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class SearchFamilyTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String familyId;
    private final MSmartDataCallback callback;
    /**
     * Set only on success; onComplete receives it, and the error path leaves it null.
     */
    private Bundle result = null;

    SearchFamilyTask(FamilyManagerImpl familyManager, String familyId, MSmartDataCallback callback) {
        this.familyManager = familyManager;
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
        ApiResponse<HomegroupInfoResult> response;
        // The value stored as familyId is sent to searchHomegroup; FamilyManagerImpl passes a
        // family number into it.
        if ((response = familyManager.familyApi.searchHomegroup(familyId).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Search family by ID success!");
            HomegroupInfoResult homegroupInfoResult = response.getResult().data;
            result = new Bundle();
            result.putString("familyID", homegroupInfoResult.homegroup.id);
            result.putString("familyNumber", homegroupInfoResult.homegroup.number);
            result.putString("familyName", homegroupInfoResult.homegroup.name);
            result.putString("familyDescription", homegroupInfoResult.homegroup.des);
            result.putString("familyAddress", homegroupInfoResult.homegroup.address);
            result.putString("familyBG", homegroupInfoResult.homegroup.profilePicUrl);
            result.putString("familyCoordinate", homegroupInfoResult.homegroup.coordinate);
            result.putString("familyCreateTime", homegroupInfoResult.homegroup.createTime);
            // These three creator fields come only from this server reply and are absent from the
            // Bundles built from local rows.
            result.putString("familyOwnerEmail", homegroupInfoResult.homegroup.creatorEmail);
            result.putString("familyOwnerMobile", homegroupInfoResult.homegroup.creatorMobile);
            result.putString("familyOwnerNickName", homegroupInfoResult.homegroup.creatorNickname);
        } else {
            Logger.logError("MSmartFamilyManager", "Search family by ID failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        return null;
    }
}
