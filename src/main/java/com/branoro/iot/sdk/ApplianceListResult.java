/*
 * Holds a list of appliance entries, each giving only type, name, description and id.
 */
package com.branoro.iot.sdk;

import java.util.List;

public class ApplianceListResult {
    public List<ApplianceListItem> list;

    public final class ApplianceListItem {
        public String type;
        public String name;
        public String des;
        public String id;
    }
}
