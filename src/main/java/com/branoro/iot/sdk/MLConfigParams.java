/*
 * Carries the values for one configuration run: the device's type, SSID and SN, the router's SSID,
 * password, BSSID and security setting, and a random code table with its hex form. Public fields
 * can be set directly or through the setters.
 */
package com.branoro.iot.sdk;

import java.util.Arrays;

public final class MLConfigParams extends ContextParams {
    /**
     * 设备类型
     */
    public String deviceType;
    /**
     * 设备在配网时的SSID
     */
    public String deviceSsid;

    /**
     * 路由器ssid
     */
    public String routerSsid;
    /**
     * 路由器密码
     */
    public String routerPassword;
    /**
     * 路由器bssid
     */
    public String routerBssid;
    /**
     * 路由器的加密算法
     */
    public String routerSecurityParams;

    /**
     * 设备SN
     */
    public String deviceSn;

    /**
     * 随机数表
     */
    int[] randomCodeArray;

    /**
     * hex值
     */
    String randomCodeStr = "";

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceSsid(String deviceSsid) {
        this.deviceSsid = deviceSsid;
    }

    public void setRouterSsid(String routerSsid) {
        this.routerSsid = routerSsid;
    }

    public void setRouterPassword(String routerPassword) {
        this.routerPassword = routerPassword;
    }

    public void setRouterBssid(String routerBssid) {
        this.routerBssid = routerBssid;
    }

    public void setRouterSecurityParams(String routerSecurityParams) {
        this.routerSecurityParams = routerSecurityParams;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    /**
     * Keeps randomCodeStr as the hex of the table, two digits per entry in 0–255, so a 16-entry
     * table from RandomCodeGenerator gives 32 characters; assigning randomCodeArray directly
     * leaves the string unchanged.
     */
    public void setRandomCodeArray(int[] randomCodeArray) {
        this.randomCodeArray = randomCodeArray;
        this.randomCodeStr = RandomCodeGenerator.toHexString(this.randomCodeArray);
    }

    @Override
    public String toString() {
        // deviceType and deviceSn are not included, and the labels differ from the field names.
        return "DeviceMLConfigParams{" +
                "mDeviceSSID='" + deviceSsid + '\'' +
                ", mRouterSSID='" + routerSsid + '\'' +
                ", mRouterPassword='" + routerPassword + '\'' +
                ", mRouterBSSID='" + routerBssid + '\'' +
                ", mRouterSecurityParams='" + routerSecurityParams + '\'' +
                ", mRandomCodeArray=" + Arrays.toString(randomCodeArray) +
                ", mRandomCodeStr='" + randomCodeStr + '\'' +
                '}';
    }
}
