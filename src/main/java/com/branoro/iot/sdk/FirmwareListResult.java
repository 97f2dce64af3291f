/*
 * Holds a list of firmware package entries with description, size, current and new version, type,
 * creation time and rule, all strings.
 */
package com.branoro.iot.sdk;

import java.util.List;

public class FirmwareListResult {
    public List<FirmwareItem> list;

    public final class FirmwareItem {
        public String packageDesc;
        public String packageSize;
        public String version;
        public String createTime;
        public String type;
        public String newVersion;
        public String rule;
    }
}
