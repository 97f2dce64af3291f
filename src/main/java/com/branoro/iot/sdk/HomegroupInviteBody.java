/*
 * Message payload naming a user, by account and ID, and a home group, with a note; it holds data
 * only.
 */
package com.branoro.iot.sdk;

/**
 * <b>消息体</b>
 *
 */

public class HomegroupInviteBody extends MessageData {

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
}
