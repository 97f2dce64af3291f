/*
 * Holds a home group's appliances as string fields; onlineStatus and activeStatus are matched as
 * strings against the ONLINE and ACTIVATED "1" constants.
 */
package com.branoro.iot.sdk;

import java.util.List;

public class HomegroupApplianceList {
    public final static String ONLINE = "1";
    public final static String ACTIVATED = "1";

    public List<ApplianceEntry> list;

    public final class ApplianceEntry {
        public String onlineStatus;
        public String activeStatus;
        public String sn;
        public String type;
        public String modelNumber;
        public String name;
        public String des;
        public String id;
    }
}
