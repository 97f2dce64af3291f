/*
 * Message payload naming a user and a home group, with a note and an accept flag. ACCEPT is the
 * string "1"; compare it as ACCEPT.equals(accept) so a null accept does not throw.
 */
package com.branoro.iot.sdk;

/**
 * <b>消息体</b>
 *
 */

public class HomegroupInviteResponseBody extends MessageData {

    public static final String ACCEPT = "1";

    public String loginAccount;

    public String userId;

    /**
     * 家庭组id
     */
    public String homegroupId;

    /**
     * 家庭组名称
     */
    public String homegroupNumber;

    /**
     * 备注
     */
    public String tips;

    /**
     * 是否接受
     */
    public String accept;
}
