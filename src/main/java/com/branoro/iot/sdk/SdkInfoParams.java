/*
 * Collects app, SDK, user, terminal and OS fields for a report whose "type" entry is "1",
 * inherited from TypeParams, storing each under a fixed key in the shared map.
 */
package com.branoro.iot.sdk;

public final class SdkInfoParams extends TypeParams {

  /**
   * 设置APP标识的 ID
   */
  public final void setAppId(String appId) {
    // Stored under the key "appID", with upper-case ID, unlike the method name.
    params.put("appID", appId);
  }

  /**
   * 应用包名
   */
  public final void setAppPackage(String appPackage) {
    params.put("appPackage", appPackage);
  }

  /**
   * 应用版本号
   */
  public final void setAppVersion(String appVersion) {
    params.put("appVersion", appVersion);
  }

  /**
   * 应用名称
   */
  public final void setAppName(String appName) {
    params.put("appName", appName);
  }

  /** SDK类型 */
  public final void setSdkType() {
    // The argument-free setters here, for sdkType, sdkVersion and osType, each store a fixed
    // string value.
    params.put("sdkType", "1");
  }

  /** SDK版本号 */
  public final void setSdkVersion() {
    params.put("sdkVersion", "315");
  }

  /** SDK版本名称 */
  public final void setSdkVersionName(String sdkVersionName) {
    params.put("sdkVersionName", sdkVersionName);
  }

  /** 用户账号 */
  public final void setUserAccount(String userAccount) {
    params.put("userAccount", userAccount);
  }

  public final void setCoastTime(long coastTime) {
    // Numbers are stored as decimal strings, so 1500 becomes "1500".
    params.put("coastTime", String.valueOf(coastTime));
  }

  /** 终端类型 */
  public final void setTerminalType(String terminalType) {
    params.put("terminalType", terminalType);
  }

  /** 终端品牌 */
  public final void setTerminalBrand(String terminalBrand) {
    params.put("terminalBrand", terminalBrand);
  }

  /** 操作系统类型 */
  public final void setOsType() {
    params.put("osType", "2");
  }

  /** 操作系统版本 */
  public final void setOsVersion(int osVersion) {
    params.put("osVersion", String.valueOf(osVersion));
  }
}
