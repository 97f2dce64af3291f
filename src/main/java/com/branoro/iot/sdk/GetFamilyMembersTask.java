/*
 * Fetches a family's members from the server and returns them as Bundles. Nothing is written to
 * local tables. Each non-null member item becomes a Bundle with its id, email, mobile, nickname,
 * picture URL and owner flag. A server failure is converted into an error that onPostExecute
 * reports and passes to onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.ArrayList;
import java.util.List;

final class GetFamilyMembersTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String familyId;
    private final MSmartDataCallback callback;
    /**
     * Stays empty when the server returns no list or an empty one, so onComplete then gets an
     * empty list.
     */
    private List<Bundle> members = new ArrayList<>();

    GetFamilyMembersTask(FamilyManagerImpl familyManager, String familyId, MSmartDataCallback callback) {
        this.familyManager = familyManager;
        this.familyId = familyId;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (errorMessage == null) {
            callback.onComplete(members);
        } else {
            ErrorParams report = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(report);
            callback.onError(errorMessage);
        }
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... voids) {
        ApiResponse<FamilyMemberListResult> response;
        if ((response = familyManager.familyApi.getMembers(familyId).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Request family members success!");
            FamilyMemberListResult result = response.getResult().data;
            // A null list is treated like an empty one, and null items inside it are skipped; two
            // items with one null give one Bundle.
            if (result.list != null && !result.list.isEmpty()) {
                for (FamilyMemberListResult.FamilyMemberItem item : result.list) {
                    if (item != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("userID", item.userId);
                        bundle.putString("userEmail", item.email);
                        bundle.putString("userMobile", item.mobile);
                        bundle.putString("userNickName", item.nickname);
                        bundle.putString("profilePicUrl", item.profilePicUrl);
                        // Ownership is decided per member by comparing its role id with
                        // ROLE_OWNER.
                        bundle.putBoolean("isFamilyOwner", FamilyMemberListResult.ROLE_OWNER.equals(item.roleId));
                        members.add(bundle);
                    }
                }
            }
        } else {
            Logger.logError("Request family members failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        return null;
    }
}
