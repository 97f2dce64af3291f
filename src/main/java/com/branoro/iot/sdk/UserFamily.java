/*
 * Describes one user's membership of a family: family and role ids, the user id and whether it is
 * the user's default family, with getters and setters over the public fields.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * 用户所在的家庭信息
 */
public final class UserFamily implements Serializable {
    public String familyId;
    public String userId;
    public String roleId;
    public boolean isDefaultFamily;
    /**
     * Has no getter or setter; it is reached only as a public field.
     */
    public String familyRemark;

    /**
     * Leaves familyRemark out of the text, and labels fields with ID spelled in capitals.
     */
    @Override
    public final String toString() {
        return "UserFamily{" +
                "familyID='" + familyId + '\'' +
                ", userID='" + userId + '\'' +
                ", roleID='" + roleId + '\'' +
                ", isDefaultFamily=" + isDefaultFamily +
                '}';
    }

    public final String getFamilyId() {
        return familyId;
    }

    public final String getRoleId() {
        return roleId;
    }

    public final String getUserId() {
        return userId;
    }

    public final boolean isDefaultFamily() {
        return isDefaultFamily;
    }

    public final void setDefaultFamily(boolean isDefaultFamily) {
        this.isDefaultFamily = isDefaultFamily;
    }

    public final void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public final void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }
}
