/*
 * Resets a password in two dependent requests. The mobile number and SMS code are verified first
 * to obtain a reset ID, and that ID is then sent with the new password. Either failure stops the
 * chain and becomes the error passed to onPostExecute, which reports it with type 4 before
 * onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ResetPasswordByMobileTask extends AsyncTask<Void, Void, MSmartErrorMessage> {
    final UserManagerImpl userManager;
    final String mobile;
    final MSmartCallback callback;
    final String newPassword;
    final String verifyCode;

    /**
     * The constructor takes newPassword before verificationCode, and
     * UserManagerImpl.resetPwdByMobile reorders its own arguments to match.
     */
    ResetPasswordByMobileTask(UserManagerImpl userManager, String mobile, String newPassword, String verificationCode, MSmartCallback callback) {
        this.userManager = userManager;
        this.mobile = mobile;
        this.verifyCode = verificationCode;
        this.newPassword = newPassword;
        this.callback = callback;
    }

    @Override
    protected MSmartErrorMessage doInBackground(Void... params) {
        ApiResponse<ResetIdResult> resetIdTask = userManager.userApi.verifyResetMobile(mobile, verifyCode).execute(null);
        if (resetIdTask.getResult().isSuccess()) {
            Logger.logInfo("Request reset ID success!");

            // The reset ID lives only in this local variable and is never stored, so each run of
            // the task verifies the code again.
            String resetId = resetIdTask.getResult().data.resetId;
            ApiResponse resetPasswordTask = userManager.userApi.resetPasswordByMobile(mobile, resetId, newPassword).execute(null);
            if (resetPasswordTask.getResult().isSuccess()) {
                Logger.logInfo("Reset password with phone success!");
                return null;
            } else {
                Logger.logError("Reset password with phone failed: " + resetPasswordTask.getResult().toString());
                return ErrorConverter.toErrorMessage(resetPasswordTask.getResult());
            }
        } else {
            Logger.logError("Request reset ID failed: " + resetIdTask.getResult().toString());
            return ErrorConverter.toErrorMessage(resetIdTask.getResult());
        }
    }

    @Override
    protected void onPostExecute(MSmartErrorMessage errorMessage) {
        if (null == errorMessage) {
            callback.onComplete();
        } else {
            ErrorParams errorParams = ReportBuilder.getInstance().buildErrorReportWithType(4, errorMessage);
            LogUploader.getInstance().enqueue(errorParams);
            callback.onError(errorMessage);
        }
    }
}
