/*
 * Result parsed by UserApi.querySubAccountBind, holding one userId field.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public class SubAccountBindResult implements Serializable {
    public String userId; // 子账号绑定的用户id
}
