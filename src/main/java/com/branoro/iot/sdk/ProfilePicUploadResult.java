/*
 * Result parsed from UserApi.uploadProfilePic, giving the uploaded picture's URL.
 */
package com.branoro.iot.sdk;

public class ProfilePicUploadResult {
    public String profilePicUrl;
}
