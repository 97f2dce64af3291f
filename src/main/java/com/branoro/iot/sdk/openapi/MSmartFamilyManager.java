/*
 * Declares the family operations: join requests and the administrator's answer, invitations and
 * their answer, member removal, and creating, reading, modifying and deleting a family. It also
 * covers the default family, family and member lists, search, and background photo upload. Every
 * method returns void and reports through an MSmartCallback or an MSmartDataCallback carrying a
 * Bundle or a List of Bundles.
 */
package com.branoro.iot.sdk.openapi;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;

import java.util.List;

public interface MSmartFamilyManager extends MSmartKeyDefine {

    /**
     * Joining identifies the family by familyNumber, while most other methods take a familyId.
     */
    void joinFamily(String familyNumber, MSmartCallback cb);//申请加入家庭

    void joinFamilyResponse(boolean accept, String familyNumber, String account, final MSmartCallback cb);//申请加入家庭 管理员审核结果通知

    void quitFamily(String familyId, MSmartCallback cb);//退出某个家庭

    void deleteFamily(String familyId, MSmartCallback cb);//删除某个家庭

    void inviteFamilyMember(String familyId, String account, final MSmartCallback cb);//邀请加入家庭

    /**
     * The flag comes after familyId here, whereas joinFamilyResponse puts accept first.
     */
    void inviteFamilyMemberResponse(String familyId, boolean agree, final MSmartCallback cb);

    void deleteFamilyMember(String familyId, String userId, final MSmartCallback cb);

    void createFamily(String familyName, String familyDescription, String familyAddress, String familyCoordinate, final MSmartDataCallback<Bundle> cb);//创建新的家庭

    void getFamilyByID(String familyId, final MSmartDataCallback<Bundle> cb);//根据家庭ID查询家庭信息

    /**
     * The parameter order is id, name, then description. Unlike createFamily, the address cannot
     * be changed here.
     */
    void modifyFamilyInfo(String familyId, String familyName, String familyDescription, final MSmartDataCallback<Bundle> cb);//修改家庭信息

    void setDefaultFamily(String familyId, final MSmartDataCallback<Bundle> cb);//设置默认家庭

    void getFamilyList(MSmartDataCallback<List<Bundle>> cb);//家庭列表

    void getFamilyMemberList(String familyId, final MSmartDataCallback<List<Bundle>> cb);

    /**
     * Despite the method name, the parameter is named familyNumber, the same as in joinFamily.
     */
    void searchFamilyByFamilyId(String familyNumber, final MSmartDataCallback<Bundle> cb);

    /**
     * The argument order is reversed compared with the other methods: the file path comes first
     * and familyId second.
     */
    void uploadFamilyBGPhoto(String filePath, String familyId, final MSmartDataCallback<Bundle> cb);
}
