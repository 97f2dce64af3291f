/*
 * Static factories that build log records, each stamped with a scene number and the current local
 * time as a 14-digit yyyyMMddHHmmss string. Scene 1 marks app-info and plain error records. Scene
 * 2 marks configuration records and their errors, which also carry configType and deviceType as
 * string entries.
 */
package com.branoro.iot.sdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ReportBuilder {

    /**
     * One formatter shared by every builder here; it follows the device's default locale.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    private static final ReportBuilder INSTANCE = new ReportBuilder();

    public static ReportBuilder getInstance() {
        return INSTANCE;
    }

    private ReportBuilder() {
    }

    public static SdkInfoParams buildAppInfoRecord(String userAccount, long coastTime) {
        SdkInfoParams appInfo = new SdkInfoParams();
        appInfo.setScene(1);
        appInfo.setTimestamp(dateFormat.format(new Date()));
        final SdkConfig sdkConfig = SdkConfig.getInstance();
        appInfo.setAppId(sdkConfig.appKey);
        appInfo.setAppPackage(sdkConfig.context.getPackageName());
        try {
            PackageManager pm = sdkConfig.context.getPackageManager();
            // If the package lookup fails, app version and app name stay unset and the record is
            // still returned.
            PackageInfo pi = pm.getPackageInfo(sdkConfig.context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appInfo.setAppVersion(pi.versionName);
            appInfo.setAppName((String) pm.getApplicationLabel(sdkConfig.context.getApplicationInfo()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appInfo.setSdkType();
        appInfo.setSdkVersion();
        // Five fields are joined by underscores. Only the third varies, with FeatureFlags.familyEnabled.
        appInfo.setSdkVersionName(String.format("%s_%s_%s_%s_%s", "SLK", "inland", FeatureFlags.familyEnabled ? "Family" : "User", "debug", "201709111952"));
        appInfo.setUserAccount(userAccount);
        appInfo.setCoastTime(coastTime);
        appInfo.setTerminalType("mobile");
        appInfo.setTerminalBrand(Build.MODEL);
        appInfo.setOsType();
        // The OS version is the numeric API level from Build.VERSION.SDK_INT.
        appInfo.setOsVersion(Build.VERSION.SDK_INT);
        return appInfo;
    }

    public static ErrorParams buildErrorReport(final MSmartErrorMessage message) {
        // Gives the same result as buildErrorReportWithType with scene 1.
        ErrorParams rec = new ErrorParams();
        rec.setScene(1);
        rec.setTimestamp(dateFormat.format(new Date()));
        // Appending "" stores each code in its string form.
        rec.setErrCode(message.getErrorCode() + "");
        rec.setErrSubCode(message.getSubErrorCode() + "");
        rec.setErrMsg(message.getErrorMessage());
        return rec;
    }

    public static TypeParams buildConfigRecord(final int configType, final String deviceType, final long coastTime) {
        TypeParams record = new TypeParams();
        record.setScene(2);
        record.setTimestamp(dateFormat.format(new Date()));
        // Numbers are stored as strings via String.valueOf, e.g. configType 3 becomes "3".
        record.put("configType", String.valueOf(configType));
        record.put("deviceType", deviceType);
        record.put("coastTime", String.valueOf(coastTime));
        return record;
    }

    public static ErrorParams buildConfigErrorReport(final int configType, final String deviceType, MSmartErrorMessage message) {
        // Starts from a scene-2 error record and adds the config fields on top.
        ErrorParams errorReport = buildErrorReportWithType(2, message);
        errorReport.put("configType", String.valueOf(configType));
        errorReport.put("deviceType", deviceType);
        return errorReport;
    }

    public static ErrorParams buildErrorReportWithType(final int scene, final MSmartErrorMessage message) {
        ErrorParams report = new ErrorParams();
        report.setScene(scene);
        report.setTimestamp(dateFormat.format(new Date()));
        report.setErrCode(message.getErrorCode() + "");
        report.setErrSubCode(message.getSubErrorCode() + "");
        report.setErrMsg(message.getErrorMessage());
        return report;
    }
}
