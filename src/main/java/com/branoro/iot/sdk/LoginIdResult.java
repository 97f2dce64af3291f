/*
 * Result of UserApi.getLoginId; its loginId is what UserApi.login mixes into the password digests.
 */
package com.branoro.iot.sdk;

public class LoginIdResult {
    public String loginId;
}
