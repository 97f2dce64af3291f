/*
 * Result of UserApi.verifyResetMobile; its resetId is then passed to resetPasswordByMobile.
 */
package com.branoro.iot.sdk;

public class ResetIdResult {
    public String resetId;
}
