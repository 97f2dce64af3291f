/*
 * Makes a family the current user's default on the server, then brings local state into line. When
 * the family differs from the configured default, the config field is switched, the new link is
 * flagged default and the old one is cleared. The task then needs both the family row and the
 * user's link to build the Bundle; if either is missing, it returns the fixed 4945 error after the
 * server and config changes have been made.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class SetDefaultFamilyTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String familyId;
    private final MSmartDataCallback callback;
    private Bundle result;

    SetDefaultFamilyTask(FamilyManagerImpl familyManager, String familyId, MSmartDataCallback callback) {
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
        ApiResponse<Void> response;
        if ((response = familyManager.familyApi.setDefaultHomegroup(familyId).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Request set default family success!");

            UserFamily myUserFamily = null;
            final String oldDefaultFamilyId = SdkConfig.getInstance().defaultFamilyId;
            // When the family is already the default, no flags are written. For example, with old
            // default A and new family B, the config becomes B, B's link gets true and A's link
            // gets false.
            if (!familyId.equals(oldDefaultFamilyId)) {
                // 用新的家庭ID替换本地缓存，把新家庭表的isDefaultFamily改成true，老家庭表的isDefaultFamily改成false
                SdkConfig.getInstance().defaultFamilyId = familyId;
                if ((myUserFamily = familyManager.familyUserStore.findByFamilyAndUser(familyId, SdkConfig.getInstance().userId)) != null) {
                    myUserFamily.isDefaultFamily = true;
                    familyManager.familyUserStore.update(myUserFamily);
                }

                // The old link is cleared only if it exists locally; when it is missing there is
                // nothing to reset.
                UserFamily oldUserFamily = familyManager.familyUserStore.findByFamilyAndUser(oldDefaultFamilyId, SdkConfig.getInstance().userId);
                if (oldUserFamily != null) {
                    oldUserFamily.isDefaultFamily = false;
                    familyManager.familyUserStore.update(oldUserFamily);
                }
            }
            // 已是默认家庭时，仍需读取本地家庭用户信息
            if (myUserFamily == null) {
                myUserFamily = familyManager.familyUserStore.findByFamilyAndUser(familyId, SdkConfig.getInstance().userId);
            }

            Family family;
            if ((family = familyManager.familyStore.findById(familyId)) != null && myUserFamily != null) {
                result = new Bundle();
                result.putString("familyID", family.familyId);
                result.putString("familyNumber", family.familyNumber);
                result.putString("familyName", family.familyName);
                // Written as true directly instead of being read from the link, which the
                // already-default path does not touch.
                result.putBoolean("isDefaultFamily", true);
                result.putBoolean("isFamilyOwner", FamilyMemberListResult.ROLE_OWNER.equals(myUserFamily.roleId));
                result.putString("familyDescription", family.familyDescription);
                result.putString("familyAddress", family.familyAddress);
                result.putString("familyBG", family.familyBg);
                result.putString("familyCoordinate", family.familyCoordinate);
                result.putString("familyCreateTime", family.familyCreateTime);
                return null;
            }
            Logger.logWarn("Family not exist in local!");
            return new MSmartErrorMessage(4945, "Family not exist in local!", null);
        } else {
            Logger.logError("MSmartFamilyManager", "Request set default family failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
    }
}
