/*
 * Plain bean with no logic: three user ids, each paired with a date, are set and read
 * independently, and nothing checks that the approve date comes after the create date.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;

/**
 * Who created, changed and approved a centralized approval bill, and when.
 */
public class CentralAppBillApproveInfo {
    /**
     * The user ids are primitive longs, so an unset one reads as 0; the dates are objects and stay
     * null until set.
     */
    private long creator;
    private Date createDate;
    private long modifier;
    private Date modifyDate;
    private long approver;
    private Date approveDate;

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public long getApprover() {
        return approver;
    }

    public void setApprover(long approver) {
        this.approver = approver;
    }

    /**
     * Returns the stored Date itself, so changing it changes this bean.
     */
    public Date getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }
}
