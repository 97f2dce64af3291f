/*
 * Result parsed by UserApi.createSubAccount, with rkey and subAccount strings.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public class SubAccountCreateResult implements Serializable {
    public String rkey;
    public String subAccount; // 子账号的账号名
}
