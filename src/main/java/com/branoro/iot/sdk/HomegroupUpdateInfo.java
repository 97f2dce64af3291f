/*
 * Data holder, extending MessageData, that pairs old and new user ids, accounts and home group
 * identifiers with an appliance id and user-facing tips text; it has no behaviour of its own.
 */
package com.branoro.iot.sdk;

public class HomegroupUpdateInfo extends com.branoro.iot.sdk.MessageData {
    /**
     * 转让的用户id
     */
    public String newUserId;

    /**
     * 被分享的homeGroupId
     */
    public String newHomegroupId;

    /**
     * 转让的用户id
     */
    public String oldUserId;

    /**
     * 被分享的homeGroupId
     */
    public String oldHomegroupId;

    /**
     * 用户提示信息
     */
    public String tips;

    public String applianceId;

    /**
     * 转让的用户账号
     */
    public String oldUserAccount;

    /**
     * 被分享的iot平台homegroupId
     */
    public String oldHomegroupNumber;

    /**
     * 转让的新用户账号
     */
    public String newUserAccount;

    /**
     * 转让的新iot平台homegroupId
     */
    public String newHomegroupNumber;
}
