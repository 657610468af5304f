/*
 * Holds one row of an approval record as a plain mutable bean: the admin org by id and by name,
 * the approval node by name and by number, the approval date, status, approver id, the row id and
 * the plans text. It does no checks or conversion; each setter stores its argument and each getter
 * returns it as stored.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;

public class ApproveRecordEntry {
    /**
     * A primitive long, so an unset org reads as 0 rather than null, unlike the boxed approver and
     * id, which stay null until set.
     */
    private long adminOrg;
    private String amdinOrgName;
    private Date approveDate;
    private String approveNode;
    private String approveNodeNumber;
    private String approveStatus;
    private Long approver;
    private Long id;
    private String plans;

    public long getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(long adminOrg) {
        this.adminOrg = adminOrg;
    }

    public String getAmdinOrgName() {
        return amdinOrgName;
    }

    public void setAmdinOrgName(String amdinOrgName) {
        this.amdinOrgName = amdinOrgName;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it changes this entry too.
     */
    public Date getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }

    public String getApproveNode() {
        return approveNode;
    }

    public void setApproveNode(String approveNode) {
        this.approveNode = approveNode;
    }

    public String getApproveNodeNumber() {
        return approveNodeNumber;
    }

    public void setApproveNodeNumber(String approveNodeNumber) {
        this.approveNodeNumber = approveNodeNumber;
    }

    public String getApproveStatus() {
        return approveStatus;
    }

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public Long getApprover() {
        return approver;
    }

    public void setApprover(Long approver) {
        this.approver = approver;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPlans() {
        return plans;
    }

    public void setPlans(String plans) {
        this.plans = plans;
    }

}
