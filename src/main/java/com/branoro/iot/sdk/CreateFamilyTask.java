/*
 * Creates a family on the server, then mirrors it in local storage. doInBackground sends the name,
 * description, address and coordinate. On success it inserts a Family row and a UserFamily row
 * that marks the current user as owner, and packs the family into the result Bundle; on failure it
 * returns a converted error. onPostExecute runs on the main thread: it passes the Bundle to the
 * callback when no error came back, or enqueues an error report and then calls onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class CreateFamilyTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String name;
    private final String description;
    private final String address;
    private final String coordinate;
    private final MSmartDataCallback callback;
    /**
     * Filled only on success by doInBackground and read by onPostExecute; it stays null when an
     * error is returned.
     */
    private Bundle result;

    CreateFamilyTask(FamilyManagerImpl familyManager, String name, String description, String address, String coordinate, MSmartDataCallback callback) {
        this.familyManager = familyManager;
        this.name = name;
        this.description = description;
        this.address = address;
        this.coordinate = coordinate;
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
        ApiResponse<HomegroupRef> response;
        // execute(null) returns the response directly, so the request runs here on the background
        // thread, and the result's isSuccess picks the branch.
        if ((response = familyManager.familyApi.addHomegroup(name, description, address, coordinate).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Create family success!");

            HomegroupRef result = response.getResult().data;
            Family family = new Family();
            // Id and number come from the server reply and the rest from the caller's arguments;
            // background and creation time are never set here, so the Bundle carries whatever the
            // new Family holds for them.
            family.familyId = result.id;
            family.familyNumber = result.number;
            family.familyName = name;
            family.familyDescription = description;
            family.familyAddress = address;
            family.familyCoordinate = coordinate;
            familyManager.familyStore.insert(family);

            UserFamily userFamily = new UserFamily();
            userFamily.familyId = result.id;
            userFamily.userId = SdkConfig.getInstance().userId;
            userFamily.roleId = FamilyMemberListResult.ROLE_OWNER;
            // A new family is not made default, and the Bundle below reports isDefaultFamily false
            // and isFamilyOwner true to match this row.
            userFamily.isDefaultFamily = false;
            familyManager.familyUserStore.insert(userFamily);

            this.result = new Bundle();
            this.result.putString("familyID", family.familyId);
            this.result.putString("familyNumber", family.familyNumber);
            this.result.putString("familyName", family.familyName);
            this.result.putBoolean("isDefaultFamily", false);
            this.result.putBoolean("isFamilyOwner", true);
            this.result.putString("familyDescription", family.familyDescription);
            this.result.putString("familyAddress", family.familyAddress);
            this.result.putString("familyBG", family.familyBg);
            this.result.putString("familyCoordinate", family.familyCoordinate);
            this.result.putString("familyCreateTime", family.familyCreateTime);
        } else {
            Logger.logError("MSmartFamilyManager", "Create family  failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        // Null tells onPostExecute that the task succeeded and the result field is ready.
        return null;
    }
}
