/*
 * Links a device serial number to a family id with an activation flag. FamilyDeviceTable stores
 * the flag as the text "true" or "false" and reads it back with Boolean.parseBoolean.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * 家庭设备
 */
public final class FamilyDevice implements Serializable {

    /**
     * 设备sn
     */
    public String deviceSN;
    /**
     * 家庭id
     */
    public String familyId;
    /**
     * 是否激活
     */
    public boolean isActivated;

    @Override
    public final String toString() {
        // Prints the serial and family id quoted and the flag unquoted, labelling familyId as
        // "familyID".
        return "FamilyDevice{" +
                "deviceSN='" + deviceSN + '\'' +
                ", familyID='" + familyId + '\'' +
                ", isActivated=" + isActivated +
                '}';
    }

    public final String getDeviceSN() {
        return deviceSN;
    }

    public final String getFamilyId() {
        return familyId;
    }

    public final boolean isActivated() {
        return isActivated;
    }

    public final void setActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }

    public final void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public final void setFamilyId(String familyId) {
        this.familyId = familyId;
    }
}
