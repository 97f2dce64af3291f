/*
 * LAN provisioning parameters that startConfig copies into a new device record; familyId is also
 * added to error reports.
 */
package com.branoro.iot.sdk;

/**
 * 局域网方式配网参数
 */
public final class LanConfigParams extends ContextParams {

    public String deviceSSID;

    public String deviceId;

    public String familyId;//家庭ID

    /**
     * Package-private with no setter, so only code in this package can set it.
     */
    String deviceSN;

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setDeviceSSID(String deviceSSID) {
        this.deviceSSID = deviceSSID;
    }

    public final void setFamilyId(String familyId) {
        this.familyId = familyId;
    }
}
