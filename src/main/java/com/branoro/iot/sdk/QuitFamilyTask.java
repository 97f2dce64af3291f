/*
 * Leaves a family for the current user. After the server accepts, it deletes the user's family
 * link and every family-device link of that family, removing each device from the cache. A server
 * failure returns a converted error, which onPostExecute reports before calling onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;

final class QuitFamilyTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String familyId;
    private final MSmartCallback callback;

    QuitFamilyTask(FamilyManagerImpl familyManager, String familyId, MSmartCallback callback) {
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
        if ((response = familyManager.familyApi.quitHomegroup(familyId).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Request quite family success!");

            // 删除本地家庭用户信息
            familyManager.familyUserStore.deleteByFamilyAndUser(familyId, SdkConfig.getInstance().userId);
            // 删除家庭本地设备
            List<FamilyDevice> deviceList = familyManager.familyDeviceStore.findByFamilyId(familyId);
            // Unlike deleting a family, this keeps the device rows in the device table and the
            // family row in the family table; only the links and cache entries are removed.
            for (FamilyDevice item : deviceList) {
                familyManager.familyDeviceStore.delete(item);
                DeviceCache.getInstance().removeDevice(item.deviceSN);
            }
        } else {
            Logger.logError("MSmartFamilyManager", "Request quit family failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        return null;
    }
}
