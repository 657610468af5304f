/*
 * Serializable record of one approver on a bill's path: user id, node name, bill number, approval
 * date and organisation. It has plain getters and setters, and every field is null until set.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Someone who handled a bill on its approval path: user, node, bill, date and organisation.
 */
public class RejectUserDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String approveNodeName;
    private String billNo;
    /**
     * The Date object itself is kept and handed out, not a copy.
     */
    private Date approveDate;
    private String approveOrg;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getApproveNodeName() {
        return approveNodeName;
    }

    public void setApproveNodeName(String approveNodeName) {
        this.approveNodeName = approveNodeName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }

    public String getApproveOrg() {
        return approveOrg;
    }

    public void setApproveOrg(String approveOrg) {
        this.approveOrg = approveOrg;
    }
}
