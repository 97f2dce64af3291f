/*
 * Carries one appliance's details, its home group and its bound user as public string fields.
 */
package com.branoro.iot.sdk;

public class ApplianceDetail {
    /**
     * Status fields are strings; compare them with these "1" constants by equals, not ==.
     */
    public final static String ONLINE = "1";
    public final static String ACTIVATED = "1";
    public final static String BIND_IN_FAMILY = "1";

    public String activeStatus;
    public String onlineStatus;
    public String sn;
    public String type;
    public String modelNumber;
    public String name;
    public String des;
    public String homegroupId;
    public String homegroupNumber;
    public String homegroupName;
    public String userId;
    public String userName;
    public String bindStatus;
    public String userAccount;
}
