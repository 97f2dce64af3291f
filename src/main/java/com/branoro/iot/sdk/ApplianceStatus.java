/*
 * Holds an appliance's onlineStatus with its id, type, applianceSn, name and model number as
 * strings.
 */
package com.branoro.iot.sdk;

public class ApplianceStatus {
    public final static String ONLINE = "1";

    public String onlineStatus;
    public String applianceId;
    public String applianceType;
    public String applianceSn;
    public String applianceName;
    public String modelNumber;
}
