package com.branoro.iot.sdk;

import java.io.Serializable;

/** 用户信息
 */
public final class AccountInfo implements Serializable
{

    /** 用户ID */
    public String userId;
    /** 昵称 */
    public String userNickName;
    /** 性别 */
    public String userSex;
    /** 年龄 */
    public String userAge;
    /** 地址 */
    public String userAddress;
    /** 固话 */
    public String userTelephone;
    /** 邮箱 */
    public String userEmail;
    /** 手机 */
    public String userMobile;
    /** 用户名 */
    public String userName;

    public String userExtra;


    @Override
    public final String toString() {
        return "User{" +
                "userAddress='" + userAddress + '\'' +
                ", userID='" + userId + '\'' +
                ", userNickName='" + userNickName + '\'' +
                ", userName='" + userName + '\'' +
                ", userSex='" + userSex + '\'' +
                ", userAge='" + userAge + '\'' +
                ", userTelephone='" + userTelephone + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", userMobile='" + userMobile + '\'' +
                '}';
    }
}
