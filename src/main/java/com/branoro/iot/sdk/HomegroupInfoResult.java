/*
 * Wraps a single home group's details, including its creator's mobile, email and nickname, number,
 * coordinate and creation time, all strings.
 */
package com.branoro.iot.sdk;

public class HomegroupInfoResult {
    public HomegroupDetail homegroup;

    public final class HomegroupDetail {
        public String name;
        public String address;
        public String des;
        public String creatorMobile;
        public String creatorEmail;
        public String id;
        public String creatorNickname;
        public String number;
        public String coordinate;
        public String createTime;
        public String profilePicUrl;
    }
}
