/*
 * Holds a list of families; each item carries its id, name, role, creator, address and the
 * isDefault flag as strings.
 */
package com.branoro.iot.sdk;

import java.util.List;

public class FamilyListResult {
    public final static String IS_DEFAULT_FAMILY = "1";

    public List<FamilyItem> list;

    public final class FamilyItem {
        /**
         * A string flag; IS_DEFAULT_FAMILY holds the "1" value to test it against with equals.
         */
        public String isDefault;
        public String roleId;
        public String name;
        public String id;
        public String nickname;
        public String createUserId;
        public String number;
        public String address;
        public String createTime;
        public String coordinate;
        public String des;
        public String profilePicUrl;
    }
}
