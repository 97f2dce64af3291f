/*
 * Serializable record of an appliance model's applianceMFCode, type, model number, version and
 * URL.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public class ApplianceModelInfo implements Serializable {
    public String applianceMFCode;
    public String applianceType;
    public String modelNumber;
    public String version;
    public String url;
}
