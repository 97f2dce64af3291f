/*
 * Deletes a family on the server, then clears its local traces: the current user's family-user
 * row, the family row, and every family-device link with its device row and cache entry. If the
 * server returns an error, no local change is made. The error goes through onError after an error
 * report is enqueued.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;

final class DeleteFamilyTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String familyId;
    private final MSmartCallback callback;

    DeleteFamilyTask(FamilyManagerImpl familyManager, String familyId, MSmartCallback callback) {
        this.familyManager = familyManager;
        this.familyId = familyId;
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
        if ((response = familyManager.familyApi.deleteHomegroup(familyId).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Request delete family success!");
            // 删除本地家庭用户信息
            if (familyManager.familyUserStore.findByFamilyAndUser(familyId, SdkConfig.getInstance().userId) != null) {
                // Only the current user's link is removed; rows linking other users to this family
                // stay in the store.
                familyManager.familyUserStore.deleteByFamilyAndUser(familyId, SdkConfig.getInstance().userId);
            }
            // 删除本地家庭表
            if (familyManager.familyStore.findById(familyId) != null) {
                // The row is deleted through a new Family that holds only the id, not the instance
                // just found.
                familyManager.familyStore.delete(new Family(familyId));
            }
            // 删除本地家庭设备表，和设备表中的内容
            List<FamilyDevice> deviceList = familyManager.familyDeviceStore.findByFamilyId(familyId);
            // Each linked device is cleared from three places in turn: the link row, the device
            // row found by serial, and the in-memory device cache. An empty list leaves nothing to
            // do.
            for (FamilyDevice item : deviceList) {
                familyManager.familyDeviceStore.delete(item);
                familyManager.deviceStore.deleteBySn(item.deviceSN);
                DeviceCache.getInstance().removeDevice(item.deviceSN);
            }
        } else {
            Logger.logError("MSmartFamilyManager", "Request delete family failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        return null;
    }
}
