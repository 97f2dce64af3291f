/*
 * Holds one user's profile as public string fields that callers may read directly or fill through
 * the setters, and is Serializable so the whole object can be passed or stored as one unit.
 * toString labels the values in a User{...} form for logging.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

/** 用户信息
 */
public final class AccountInfo implements Serializable
{

    /** 用户ID */
    public String userId;
    /** 昵称 */
    public String nickname;
    /** 性别 */
    public String sex;
    /** 年龄 */
    public String age;
    /** 地址 */
    public String address;
    /** 固话 */
    public String phone;
    /** 邮箱 */
    public String email;
    /** 手机 */
    public String mobile;
    /** 用户名 */
    public String userName;
    /**
     * Unlike the fields above, signature, profilePicUrl and userExtra carry no doc comment;
     * signature and profilePicUrl have setters, while userExtra is reachable only as a public
     * field.
     */
    public String signature;
    public String profilePicUrl;

    public String userExtra;


    /**
     * Prints address, id, nickname, user name, sex, age, phone, email and mobile; signature,
     * profilePicUrl and userExtra are left out, so they never appear in logs built from this
     * string.
     */
    @Override
    public final String toString() {
        return "User{" +
                "userAddress='" + address + '\'' +
                ", userID='" + userId + '\'' +
                ", userNickName='" + nickname + '\'' +
                ", userName='" + userName + '\'' +
                ", userSex='" + sex + '\'' +
                ", userAge='" + age + '\'' +
                ", userTelephone='" + phone + '\'' +
                ", userEmail='" + email + '\'' +
                ", userMobile='" + mobile + '\'' +
                '}';
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }


    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setAge(String age) {
        this.age = age;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public final void setSex(String sex) {
        this.sex = sex;
    }

    public final void setSignature(String signature) {
        this.signature = signature;
    }
}
