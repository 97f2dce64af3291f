/*
 * Holds a login credential of user id, account and password as public fields with plain setters.
 * AccountTable.insert writes these three fields to the matching columns of the account table.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * 登录凭证
 */
public final class Account implements Serializable {

    /**
     * 用户账户id
     */
    public String userId;
    /**
     * 用户账户
     */
    public String userAccount;
    /**
     * 用户密码
     */
    public String userPassword;

    @Override
    public final String toString() {
        // Builds a debug string of all three fields, labelling userId as "userID" and wrapping
        // each value in single quotes.
        return "Account{" +
                "userID='" + userId + '\'' +
                ", userAccount='" + userAccount + '\'' +
                ", userPassword='" + userPassword + '\'' +
                '}';
    }

    public final void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
}
