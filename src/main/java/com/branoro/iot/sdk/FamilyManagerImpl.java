/*
 * Implements the family manager interface by handing each request either to a one-off task or to a
 * callback-driven request. Join and invite requests go straight to the family API with a response
 * callback. Every other operation builds an AsyncTask that receives this instance and reads its
 * API clients and table handles. Those tasks run on the static executor shared by all instances,
 * do their network and database work in the background, and report back through the caller's
 * callback.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartFamilyManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 家庭管理实现类
 */
public final class FamilyManagerImpl implements MSmartFamilyManager {
    /**
     * The API clients and store handles are package-private so the task classes can reach them
     * through the manager they are given. The stores come from DatabaseManager.getInstance() when
     * the instance is built.
     */
    HomegroupApi familyApi = new HomegroupApi();
    ApplianceApi applianceApi = new ApplianceApi();
    UserApi accountApi = new UserApi();
    DeviceDao deviceStore = DatabaseManager.getInstance().getDeviceDao();
    FamilyDeviceTable familyDeviceStore = DatabaseManager.getInstance().getFamilyDeviceTable();
    UserFamilyTable familyUserStore = DatabaseManager.getInstance().getUserFamilyTable();
    FamilyTable familyStore = DatabaseManager.getInstance().getFamilyTable();
    UserTable userStore = DatabaseManager.getInstance().getUserTable();

    /**
     * 加入家庭请求
     *
     * @param familyNumber 家庭ID
     * @param callback     请求回调
     */
    @Override
    public final void joinFamily(String familyNumber, final MSmartCallback callback) {
        // Unlike the task-based methods, this passes a ResponseCallback to execute, so the outcome
        // arrives through onSuccess or onFailure rather than as a returned response.
        familyApi.sendMemberJoinRequest(familyNumber).execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logInfo("MSmartFamilyManager", "Request join family success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                // A failed join request is logged and converted, but unlike the invite path below
                // no error report is enqueued.
                Logger.logError("MSmartFamilyManager", "Request join family failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                callback.onError(errorMessage);
            }
        });
    }

    /**
     * 加入家庭响应
     *
     * @param accept       是否同意该家庭邀请
     * @param familyNumber 家庭ID
     * @param account      用户账号
     * @param callback     请求回调
     */
    @Override
    public final void joinFamilyResponse(boolean accept, String familyNumber, String account, final MSmartCallback callback) {
        // The task takes account before the family value and stores familyNumber in its familyId
        // field, so the argument order here differs from this method's signature.
        new JoinFamilyResponseTask(this, account, familyNumber, accept, callback).executeOnExecutor(executor);
    }

    /**
     * 请求退出家庭
     *
     * @param familyId 家庭ID
     * @param callback 请求回调
     */
    @Override
    public final void quitFamily(String familyId, final MSmartCallback callback) {
        // executeOnExecutor hands the task to the shared static executor instead of AsyncTask's
        // default one.
        new QuitFamilyTask(this, familyId, callback).executeOnExecutor(executor);
    }

    /**
     * 家庭主动删除家庭
     *
     * @param familyId 家庭ID
     * @param callback 请求回调
     */
    @Override
    public final void deleteFamily(String familyId, final MSmartCallback callback) {
        new DeleteFamilyTask(this, familyId, callback).executeOnExecutor(executor);
    }

    /**
     * 家庭主动添加成员请求
     *
     * @param familyId 家庭ID
     * @param email    添加的用户账号
     * @param callback 请求回调
     */
    @Override
    public final void inviteFamilyMember(String familyId, String email, final MSmartCallback callback) {
        familyApi.sendMemberAddRequest(familyId, email).execute(new ResponseCallback<Void>() {
            @Override
            protected void onSuccess(HttpResponse<Void> response) {
                Logger.logInfo("MSmartFamilyManager", "Request invite family member success!");
                callback.onComplete();
            }

            @Override
            protected void onFailure(HttpResponse<Void> response) {
                Logger.logError("MSmartFamilyManager", "Request invite family member failed: " + response.toString());
                MSmartErrorMessage errorMessage = ErrorConverter.toErrorMessage(response);
                // On failure this both enqueues an error report and calls onError, the same pair
                // the task classes run in onPostExecute.
                ErrorParams report = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
                LogUploader.getInstance().enqueue(report);
                callback.onError(errorMessage);
            }
        });
    }

    /**
     * 请求回复家庭邀请
     *
     * @param familyId 家庭ID
     * @param accept   是否同意加入该家庭
     * @param callback 请求回调
     */
    @Override
    public final void inviteFamilyMemberResponse(String familyId, boolean accept, final MSmartCallback callback) {
        new InviteMemberResponseTask(this, familyId, accept, callback).executeOnExecutor(executor);
    }

    /**
     * 删除家庭成员
     *
     * @param familyId 家庭ID
     * @param userId   用户ID
     * @param callback 请求回调
     */
    @Override
    public final void deleteFamilyMember(String familyId, String userId, final MSmartCallback callback) {
        new DeleteFamilyMemberTask(this, familyId, userId, callback).executeOnExecutor(executor);
    }

    /**
     * 请求创建家庭
     *
     * @param familyName        家庭名称
     * @param familyDescription 家庭描述
     * @param familyAddress     家庭地址
     * @param familyCoordinate  家庭经纬度
     * @param callback          请求回调
     */
    @Override
    public final void createFamily(String familyName, String familyDescription, String familyAddress, String familyCoordinate, final MSmartDataCallback<Bundle> callback) {
        // Returns at once; the created family reaches the callback later as the Bundle the task
        // builds.
        new CreateFamilyTask(this, familyName, familyDescription, familyAddress, familyCoordinate, callback).executeOnExecutor(executor);
    }

    /**
     * 根据家庭ID获取家庭信息
     *
     * @param familyId 家庭ID
     * @param callback 请求回调
     */
    @Override
    public final void getFamilyByID(String familyId, final MSmartDataCallback<Bundle> callback) {
        new GetFamilyByIdTask(this, familyId, callback).executeOnExecutor(executor);
    }

    /**
     * 修改家庭信息
     *
     * @param familyId          家庭ID
     * @param familyName        家庭名称
     * @param familyDescription 家庭描述
     * @param callback          请求回调
     */
    @Override
    public final void modifyFamilyInfo(String familyId, String familyName, String familyDescription, final MSmartDataCallback<Bundle> callback) {
        new ModifyFamilyTask(this, familyId, familyName, familyDescription, callback).executeOnExecutor(executor);
    }

    /**
     * 设置默认家庭
     *
     * @param familyId 家庭ID
     * @param callback 请求回调
     */
    @Override
    public final void setDefaultFamily(String familyId, final MSmartDataCallback<Bundle> callback) {
        new SetDefaultFamilyTask(this, familyId, callback).executeOnExecutor(executor);
    }

    /**
     * 获取家庭列表
     *
     * @param callback 请求回调
     */
    @Override
    public final void getFamilyList(final MSmartDataCallback<List<Bundle>> callback) {
        // The list is read from local tables only, with no server request.
        new GetFamilyListTask(this, callback).executeOnExecutor(executor);
    }

    @Override
    public final void getFamilyMemberList(String familyId, final MSmartDataCallback<List<Bundle>> callback) {
        // Unlike the list call above, members are fetched from the server on every call and are
        // not stored locally.
        new GetFamilyMembersTask(this, familyId, callback).executeOnExecutor(executor);
    }

    /**
     * 通过家庭ID查询家庭
     *
     * @param familyNumber 家庭ID
     * @param callback     请求回调
     */
    @Override
    public final void searchFamilyByFamilyId(String familyNumber, final MSmartDataCallback<Bundle> callback) {
        // The task sends this value to searchHomegroup unchanged and neither reads nor writes
        // local tables.
        new SearchFamilyTask(this, familyNumber, callback).executeOnExecutor(executor);
    }

    /**
     * 上传家庭背景图片
     *
     * @param filePath         图片文件路径
     * @param familyId         家庭ID
     * @param callback         请求回调
     */
    @Override
    public final void uploadFamilyBGPhoto(String filePath, String familyId, final MSmartDataCallback<Bundle> callback) {
        // The file path is handed to the upload call, and the callback receives the picture URL
        // that the server returns.
        new UploadFamilyBgTask(this, filePath, familyId, callback).executeOnExecutor(executor);
    }

    /**
     * Static, so every manager instance and every task launched above share one executor, obtained
     * from ThreadPools once when the class is initialised.
     */
    protected static ExecutorService executor = ThreadPools.getSingleThreadExecutor();
}
