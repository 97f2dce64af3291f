/*
 * Builds signed, unsent ApiCall objects for homegroup operations: creating, listing, searching,
 * editing and deleting homegroups, handling member add and join requests, removing members and
 * quitting, and uploading a homegroup picture. Each method starts a session request for one
 * endpoint path, adds its form parameters and pairs it with a JsonApiRequest for the expected
 * result type, or Void where only success matters. Every call is sent as POST, and ApiCall then
 * chooses plain or secure transport from SdkConfig. Parameters are always added before the ApiCall
 * is constructed, because its constructor signs the request; nothing is sent until the caller runs
 * execute.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.io.File;

public final class HomegroupApi extends ApiClient {

    public final ApiCall<HomegroupInfoResult> searchHomegroup(String homegroupId) {
        HttpRequest request = newSessionRequest("homegroup/id/search");
        request.addParam("homegroupId", homegroupId);
        return new ApiCall<>(request, new JsonApiRequest<>(HomegroupInfoResult.class), "POST");
    }

    public final ApiCall<FamilyMemberListResult> getMembers(String homegroupId) {
        HttpRequest request = newSessionRequest("homegroup/member/get");
        request.addParam("homegroupId", homegroupId);

        return new ApiCall<>(request, new JsonApiRequest<>(FamilyMemberListResult.class), "POST");
    }

    /**
     * Sends no parameters of its own.
     */
    public final ApiCall<FamilyListResult> listHomegroups() {
        HttpRequest request = newSessionRequest("homegroup/list/get");
        return new ApiCall<>(request, new JsonApiRequest<>(FamilyListResult.class), "POST");
    }

    public final ApiCall<Void> setDefaultHomegroup(String homegroupId) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);
        HttpRequest request = newSessionRequest("homegroup/default/set");
        request.addParam("homegroupId", homegroupId);

        return new ApiCall<>(request, responseParser, "POST");
    }

    public final ApiCall<Void> modifyHomegroupInfo(String homegroupId, String name, String describe) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);

        HttpRequest request = newSessionRequest("homegroup/info/modify");
        request.addParam("homegroupId", homegroupId);
        request.addParam("name", name);
        // TextUtils.isEmpty is true for null or a zero-length string, so a blank description
        // leaves the des parameter out of the request instead of sending it empty.
        if (!TextUtils.isEmpty(describe)) {
            request.addParam("des", describe);
        }

        return new ApiCall<>(request, responseParser, "POST");
    }

    /**
     * Only name is added unconditionally. Description, address and coordinate are each added only
     * when non-empty, so a call with just a name sends one parameter, and the reply is parsed into
     * a HomegroupRef.
     */
    public final ApiCall<HomegroupRef> addHomegroup(String name, String describe, String address, String coordinate) {
        JsonApiRequest<HomegroupRef> responseParser = new JsonApiRequest<>(HomegroupRef.class);

        HttpRequest request = newSessionRequest("homegroup/add");
        request.addParam("name", name);

        if (!TextUtils.isEmpty(describe)) {
            request.addParam("des", describe);
        }

        if (!TextUtils.isEmpty(address)) {
            request.addParam("address", address);
        }

        if (!TextUtils.isEmpty(coordinate)) {
            request.addParam("coordinate", coordinate);
        }

        return new ApiCall<>(request, responseParser, "POST");
    }

    public final ApiCall<Void> deleteHomegroup(String homegroupId) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);

        HttpRequest request = newSessionRequest("homegroup/delete");
        request.addParam("homegroupId", homegroupId);

        return new ApiCall<>(request, responseParser, "POST");
    }

    public final ApiCall<Void> sendMemberAddRequest(String homegroupId, String loginAccount) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);
        HttpRequest request = newSessionRequest("homegroup/member/add/send");
        request.addParam("homegroupId", homegroupId);
        request.addParam("loginAccount", loginAccount);

        return new ApiCall<>(request, responseParser, "POST");
    }

    public final ApiCall<Void> respondMemberAddRequest(String homegroupId, boolean accept) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);
        HttpRequest request = newSessionRequest("homegroup/member/add/response");
        request.addParam("homegroupId", homegroupId);
        // accept is sent as the string "1" or "0", not as a boolean word.
        request.addParam("accept", accept ? "1" : "0");

        return new ApiCall<>(request, responseParser, "POST");
    }

    public final ApiCall<Void> deleteMember(String homegroupId, String userId) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);

        HttpRequest request = newSessionRequest("homegroup/member/delete");
        request.addParam("homegroupId", homegroupId);
        request.addParam("userId", userId);

        return new ApiCall<>(request, responseParser, "POST");
    }

    public final ApiCall<Void> sendMemberJoinRequest(String homegroupId) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);
        HttpRequest request = newSessionRequest("homegroup/member/join/send");
        request.addParam("homegroupId", homegroupId);

        return new ApiCall<>(request, responseParser, "POST");
    }

    /**
     * Unlike respondMemberAddRequest, this reply also carries the userId and again encodes accept
     * as "1" or "0".
     */
    public final ApiCall<Void> respondMemberJoinRequest(String homegroupId, String userId, boolean accept) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);
        HttpRequest request = newSessionRequest("homegroup/member/join/response");
        request.addParam("homegroupId", homegroupId);
        request.addParam("userId", userId);
        request.addParam("accept", accept ? "1" : "0");

        return new ApiCall<>(request, responseParser, "POST");
    }

    public final ApiCall<Void> quitHomegroup(String homegroupId) {
        JsonApiRequest<Void> responseParser = new JsonApiRequest<>(Void.class);
        HttpRequest request = newSessionRequest("homegroup/member/quit");
        request.addParam("homegroupId", homegroupId);

        return new ApiCall<>(request, responseParser, "POST");
    }

    /**
     * The path is wrapped in a File without checking that it exists. The file goes in the pic
     * part, and homegroupId is added only when it is non-empty.
     */
    public final ApiCall<ProfilePicInfo> uploadHomegroupPic(String filePath, String homegroupId) {
        JsonApiRequest<ProfilePicInfo> responseParser = new JsonApiRequest<>(ProfilePicInfo.class);
        HttpRequest requestParams = newSessionRequest("homegroup/profile/pic/upload");
        File file = new File(filePath);
        requestParams.addFile("pic", file);
        if (!TextUtils.isEmpty(homegroupId)) {
            requestParams.addParam("homegroupId", homegroupId);
        }

        return new ApiCall<>(requestParams, responseParser, "POST");
    }
}
