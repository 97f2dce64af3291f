/*
 * Holds the inputs for network provisioning through the device's own access point. It covers the
 * device hotspot credentials, the target router credentials, a random code and two free extra
 * fields. The public setters store values as given. setRandomCode also keeps a hex text copy of
 * the code, and toString prints every field for logging.
 */
package com.branoro.iot.sdk;

import java.util.Arrays;

/**
 * 配网类接口参数
 */
public final class DeviceApConfigParams extends ContextParams {
    // 设备wifi
    public String deviceSsid;
    /**
     * Defaults to a fixed value and has no setter here, so only code in this package can change
     * it.
     */
    String devicePassword = "12345678";
    public String deviceSecurityParams;

    // 要连接的路由器信息
    public String routerSsid;
    /**
     * Package-private with no setter, so it stays null unless code in this package assigns it.
     */
    String routerBssid;
    public String routerPassword;
    public String routerSecurityParams;

    // 配网所需随机码
    byte[] randomCodeBytes;
    /**
     * Stays "" until setRandomCode gets a non-null array, so readers never see null here.
     */
    String randomCodeStr = "";

    // 额外参数
    public String extra1;
    public String extra2;

    public final void setDeviceSsid(String deviceSsid) {
        this.deviceSsid = deviceSsid;
    }

    public final void setDeviceSecurityParams(String deviceSecurityParams) {
        this.deviceSecurityParams = deviceSecurityParams;
    }

    public final void setRouterSsid(String routerSsid) {
        this.routerSsid = routerSsid;
    }

    public final void setRouterPassword(String routerPassword) {
        this.routerPassword = routerPassword;
    }

    public final void setRouterSecurityParams(String routerSecurityParams) {
        this.routerSecurityParams = routerSecurityParams;
    }

    public final void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public final void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    /**
     * Stores the caller's array reference, not a copy, so later changes to that array show in
     * randomCodeBytes but not in randomCodeStr. randomCodeStr joins HexUtils.byteToHex of each
     * byte in order. A null array leaves randomCodeStr at its previous value.
     */
    final public void setRandomCode(byte[] randomCode) {
        randomCodeBytes = randomCode;

        if (randomCodeBytes != null){
            StringBuilder builder = new StringBuilder();
            for (byte b : randomCodeBytes){
                builder.append(HexUtils.byteToHex(b));
            }
            randomCodeStr = builder.toString();
        }
    }

    @Override
    public final String toString() {
        // Prints the array with Arrays.toString and its hex form side by side, so both can be
        // compared in one log line.
        final StringBuilder sb = new StringBuilder("DeviceApConfigParams{");
        sb.append("mDeviceSSID='").append(deviceSsid).append('\'');
        sb.append(", mDevicePassword='").append(devicePassword).append('\'');
        sb.append(", mDeviceSecurityParams='").append(deviceSecurityParams).append('\'');
        sb.append(", mRouterSSID='").append(routerSsid).append('\'');
        sb.append(", mRouterBSSID='").append(routerBssid).append('\'');
        sb.append(", mRouterPassword='").append(routerPassword).append('\'');
        sb.append(", mRouterSecurityParams='").append(routerSecurityParams).append('\'');
        sb.append(", mRandomCodeArray=").append(Arrays.toString(randomCodeBytes));
        sb.append(", mRandomCodeStr='").append(randomCodeStr).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
