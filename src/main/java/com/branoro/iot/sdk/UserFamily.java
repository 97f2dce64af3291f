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
    public String familyRemark;

    @Override
    public final String toString() {
        return "UserFamily{" +
                "familyID='" + familyId + '\'' +
                ", userID='" + userId + '\'' +
                ", roleID='" + roleId + '\'' +
                ", isDefaultFamily=" + isDefaultFamily +
                '}';
    }
}
