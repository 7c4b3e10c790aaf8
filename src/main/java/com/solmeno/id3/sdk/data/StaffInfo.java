/*
 * Carries a user's number, email, name, logo and registration time as string fields, set through
 * setters or copied together from another instance by update, while clone gives a shallow
 * field-for-field copy.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * 用户信息
 */
public class StaffInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 8058834775662752465L;

    private String staffNo;//用户编号
    private String email;//账号邮箱
    private String name;//用户名称
    private String logo;//用户logo
    private String registTime;//注册时间

    public StaffInfo() {
        super();
    }

    public String getEmail() {
        return email;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getRegistTime() {
        return registTime;
    }

    public String getStaffNo() {
        return staffNo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegistTime(String registTime) {
        this.registTime = registTime;
    }

    public void setStaffNo(String staffNo) {
        this.staffNo = staffNo;
    }

    /**
     * Replaces every field with the argument's values, nulls included, so a partly filled source
     * clears fields here.
     */
    public void update(StaffInfo staffInfo) {
        this.staffNo = staffInfo.getStaffNo();//用户编号
        this.logo = staffInfo.getLogo();//用户logo
        this.email = staffInfo.getEmail();//账号邮箱
        this.registTime = staffInfo.getRegistTime();//注册时间
        this.name = staffInfo.getName();//用户名称
    }
    
    @Override
    public StaffInfo clone() {
        try {
            return (StaffInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

}
