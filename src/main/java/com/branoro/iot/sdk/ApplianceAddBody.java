/*
 * Payload fields for a message about adding an appliance to a homegroup.
 */
package com.branoro.iot.sdk;

public class ApplianceAddBody extends MessageData {
    public String homegroupId;
    public String homegroupNumber;
    public String tips;
    public String applianceId;
}
