/*
 * Describes one family record as public string fields. FamilyTable.insert and update write all
 * eight fields to the family table, and findById reads them back by column position. familyId is
 * the table's primary key, and familyNumber and familyName must be non-null for a row to be
 * stored.
 */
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

    /**
     * Creates a family with only its id set and every other field null. FamilyTable.delete reads
     * only familyId, so an instance from this constructor is enough for it.
     */
    public Family(String familyId) {
        this.familyId = familyId;
    }

    /**
     * Leaves every field null; FamilyTable.findById uses this form and then fills the fields from
     * the cursor.
     */
    public Family() {
    }

    @Override
    public final String toString() {
        // Lists every field except familyBg, labelling familyId as "familyID".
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

    public final String getFamilyId() {
        return familyId;
    }

    public final void setFamilyAddress(String familyAddress) {
        this.familyAddress = familyAddress;
    }

    public final void setFamilyBg(String familyBg) {
        this.familyBg = familyBg;
    }

    public final void setFamilyCoordinate(String familyCoordinate) {
        this.familyCoordinate = familyCoordinate;
    }

    public final void setFamilyCreateTime(String familyCreateTime) {
        this.familyCreateTime = familyCreateTime;
    }

    public final void setFamilyDescription(String familyDescription) {
        this.familyDescription = familyDescription;
    }

    public final void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public final void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public final void setFamilyNumber(String familyNumber) {
        this.familyNumber = familyNumber;
    }
}
