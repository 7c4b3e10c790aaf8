/*
 * Holds a staff member's number, account email and name as a plain serializable bean, filled field
 * by field through setters or copied all at once from another instance by update.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;

public class Staff implements Serializable, Cloneable {
    private static final long serialVersionUID = 4895208432290279358L;

    private String staffNo;//用户编号
    private String staffEmail;//账号邮箱
    private String staffName;//用户名称

    public Staff() {
        super();
    }

    public String getStaffEmail() {
        return staffEmail;
    }

    public String getStaffName() {
        return staffName;
    }

    public String getStaffNo() {
        return staffNo;
    }

    public void setStaffEmail(String staffEmail) {
        this.staffEmail = staffEmail;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public void setStaffNo(String staffNo) {
        this.staffNo = staffNo;
    }

    /**
     * Overwrites all three fields with the argument's values, nulls included, so a partly filled
     * source clears fields here; a null argument throws NullPointerException.
     */
    public void update(Staff staff) {
        this.staffNo = staff.getStaffNo();//用户编号
        this.staffEmail = staff.getStaffEmail();//账号邮箱
        this.staffName = staff.getStaffName();//用户名称
    }

}
