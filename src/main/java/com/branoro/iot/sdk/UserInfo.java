/*
 * User profile returned by UserApi.getUserInfo and searchAccount; sex, age and times are strings,
 * not numbers.
 */
package com.branoro.iot.sdk;

public class UserInfo {
    public String email;
    public String mobile;
    public String nickname;
    public String profilePicUrl;
    public String id;
    public String sex;
    public String age;
    public String address;
    public String phone;
    public String registerTime;
    public String signature;
}
