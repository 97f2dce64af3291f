/*
 * Parsed result of the UserApi login calls: session, user id, nickname, access token.
 */
package com.branoro.iot.sdk;

public class LoginResult {
    public String sessionId;
    public String userId;
    public String nickname;
    public String accessToken;
    public String versionCode;
    public String email;
}
