/*
 * Holds just a profile picture URL string as its one field.
 */
package com.branoro.iot.sdk;

public class ProfilePicInfo {
    public String profilePicUrl;
}
