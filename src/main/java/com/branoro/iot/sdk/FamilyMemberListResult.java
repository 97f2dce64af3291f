/*
 * Holds a member list with contact details and roleId per member; ROLE_OWNER gives the "1001"
 * roleId string to match.
 */
package com.branoro.iot.sdk;

import java.util.List;

public class FamilyMemberListResult {
    public final static String ROLE_OWNER = "1001";

    public List<FamilyMemberItem> list;

    public final class FamilyMemberItem {
        public String mobile;
        public String userId;
        public String nickname;
        public String roleId;
        public String email;
        public String profilePicUrl;
    }
}
