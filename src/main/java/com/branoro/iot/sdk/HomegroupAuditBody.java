/*
 * Message payload with a home group, an admin account, memAccount, a note and an accept flag;
 * ACCEPT is the string "1" to compare against accept.
 */
package com.branoro.iot.sdk;

/**
 * <b>消息体</b>
 *
 */

public class HomegroupAuditBody extends MessageData {

    public static final String ACCEPT = "1";

    /**
     * 管理员帐号
     */
    public String adminAccount;

    public String homegroupId;

    public String homegroupNumber;

    public String memAccount;

    /**
     * 备注
     */
    public String tips;

    /**
     * 是否接受
     */
    public String accept;
}
