/*
 * Answers another user's request to join a family. It first looks up the applicant's account on
 * the server to get a user id, then sends the answer with that id; if either request fails, it
 * returns a converted error. On an accepted answer it adds the user's family link with role id
 * 1002, and a user row built from the account lookup, each only when none exists locally.
 * onPostExecute reports errors and calls onError, or calls onComplete.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class JoinFamilyResponseTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    private final FamilyManagerImpl familyManager;
    private final String account;
    private final String familyId;
    private final boolean accept;
    private final MSmartCallback callback;

    JoinFamilyResponseTask(FamilyManagerImpl familyManager, String account, String familyId, boolean accept, MSmartCallback callback) {
        this.familyManager = familyManager;
        this.account = account;
        this.familyId = familyId;
        this.accept = accept;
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
        ApiResponse<UserInfo> accountResponse;
        String userId = null;
        // The lookup has to succeed before the answer is sent, because the answer needs the user
        // id it returns.
        if ((accountResponse = familyManager.accountApi.searchAccount(account).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Request get user account success!");
            userId = accountResponse.getResult().data.id;
        } else {
            Logger.logError("MSmartFamilyManager", "Request get user account failed: " + accountResponse.getResult().toString());
            return ErrorConverter.toErrorMessage(accountResponse.getResult());
        }

        ApiResponse<Void> response;
        if ((response = familyManager.familyApi.respondMemberJoinRequest(familyId, userId, accept).execute(null)).getResult().isSuccess()) {
            Logger.logInfo("MSmartFamilyManager", "Response join family request success!");
            if (accept) {
                // A missing family row is only logged; the link and user rows are still written.
                if (familyManager.familyStore.findById(familyId) == null) {
                    Logger.logWarn("MSmartFamilyManager", "Response user join family,but family not exist in local!");
                }
                // 同意
                // 主动插入用户（如果本地没有的话）——用户家庭关系表
                UserFamily userFamily;
                // An existing link is left as it is, so its role and default flag do not change.
                if ((userFamily = familyManager.familyUserStore.findByFamilyAndUser(familyId, userId)) == null) {
                    userFamily = new UserFamily();
                    userFamily.userId = userId;
                    userFamily.familyId = familyId;
                    userFamily.isDefaultFamily = false;
                    userFamily.roleId = "1002";
                    familyManager.familyUserStore.insert(userFamily);
                }
                // 增加用户表一项（如果没有的话）

                if (familyManager.userStore.findByUserId(userId) == null) {
                    // Every field comes from the account lookup made at the start, so no further
                    // request is needed.
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.userId = accountResponse.getResult().data.id;
                    accountInfo.mobile = accountResponse.getResult().data.mobile;
                    accountInfo.email = accountResponse.getResult().data.email;
                    accountInfo.address = accountResponse.getResult().data.address;
                    accountInfo.age = accountResponse.getResult().data.age;
                    accountInfo.nickname = accountResponse.getResult().data.nickname;
                    accountInfo.sex = accountResponse.getResult().data.sex;
                    accountInfo.phone = accountResponse.getResult().data.phone;
                    accountInfo.signature = accountResponse.getResult().data.signature;
                    accountInfo.profilePicUrl = accountResponse.getResult().data.profilePicUrl;
                    familyManager.userStore.insert(accountInfo);
                }
            }
        } else {
            Logger.logError("MSmartFamilyManager", "Response join family request failed: " + response.getResult().toString());
            return ErrorConverter.toErrorMessage(response.getResult());
        }
        return null;
    }
}
