/*
 * Holds home groups, each with its id, number and the appliances in it; an appliance's
 * onlineStatus is a string matched against ONLINE.
 */
package com.branoro.iot.sdk;

import java.util.List;

public class HomeListResult {
    public final static String ONLINE = "1";

    public List<HomeGroupItem> homeList;

    /**
     * Non-static inner class, so an instance needs an enclosing HomeListResult.
     */
    public final class HomeApplianceItem {
        public String onlineStatus;
        public String activeStatus;
        public String sn;
        public String type;
        public String modelNumber;
        public String name;
        public String des;
        public String id;
    }

    public final class HomeGroupItem {
        public String homegroupId;
        public String homegroupNumber;
        public List<HomeApplianceItem> applianceList;
    }
}
