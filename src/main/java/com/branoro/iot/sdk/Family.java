package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * 家庭
 */
public final class Family implements Serializable {

    /**
     * 家庭id
     */
    public String familyId;
    /**
     * 地址坐标
     */
    public String familyCoordinate;
    /**
     * 家庭编号
     */
    public String familyNumber;
    /**
     * 家庭名称
     */
    public String familyName;
    /**
     * 家庭描述
     */
    public String familyDescription;
    /**
     * 家庭地址
     */
    public String familyAddress;
    /**
     * 创建时间
     */
    public String familyCreateTime;
    /**
     * 背景
     */
    public String familyBg;

    public Family(String familyId) {
        this.familyId = familyId;
    }

    public Family() {
    }

    @Override
    public final String toString() {
        return "Family{" +
                "familyAddress='" + familyAddress + '\'' +
                ", familyID='" + familyId + '\'' +
                ", familyNumber='" + familyNumber + '\'' +
                ", familyName='" + familyName + '\'' +
                ", familyDescription='" + familyDescription + '\'' +
                ", familyCoordinate='" + familyCoordinate + '\'' +
                ", familyCreateTime='" + familyCreateTime + '\'' +
                '}';
    }
}
