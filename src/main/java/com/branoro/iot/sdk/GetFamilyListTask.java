/*
 * Builds the current user's family list from local tables, with no network call. For each of the
 * user's family-user links it reads the family row and turns the pair into a Bundle. Links whose
 * family row is missing are logged and skipped. The background step returns null, so the callback
 * receives the list, which may be empty.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.ArrayList;
import java.util.List;

final class GetFamilyListTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final MSmartDataCallback callback;
    /**
     * Filled in doInBackground and handed to onComplete. It starts empty, so a user with no links
     * gets an empty list rather than null.
     */
    private List<Bundle> bundles = new ArrayList<>();

    GetFamilyListTask(FamilyManagerImpl familyManager, MSmartDataCallback callback) {
        this.familyManager = familyManager;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (errorMessage == null) {
            callback.onComplete(bundles);
        } else {
            ErrorParams report = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(report);
            callback.onError(errorMessage);
        }
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... voids) {
        List<UserFamily> userFamilyList = familyManager.familyUserStore.findByUserId(SdkConfig.getInstance().userId);
        for (UserFamily userFamily : userFamilyList) {
            Family family;
            // A link can outlive its family row. For example, with three links and one family row
            // missing, the callback receives two Bundles.
            if ((family = familyManager.familyStore.findById(userFamily.familyId)) != null) {
                Bundle bundle = new Bundle();
                bundle.putString("familyID", family.familyId);
                bundle.putString("familyNumber", family.familyNumber);
                bundle.putString("familyName", family.familyName);
                // The default and owner flags come from the link, while all other fields come from
                // the family row.
                bundle.putBoolean("isDefaultFamily", userFamily.isDefaultFamily);
                bundle.putBoolean("isFamilyOwner", FamilyMemberListResult.ROLE_OWNER.equals(userFamily.roleId));
                bundle.putString("familyDescription", family.familyDescription);
                bundle.putString("familyAddress", family.familyAddress);
                bundle.putString("familyBG", family.familyBg);
                bundle.putString("familyCoordinate", family.familyCoordinate);
                bundle.putString("familyCreateTime", family.familyCreateTime);
                bundles.add(bundle);
            } else {
                Logger.logWarn("Family not exist in local,but found it int user family list!");
            }
        }
        return null;
    }
}
