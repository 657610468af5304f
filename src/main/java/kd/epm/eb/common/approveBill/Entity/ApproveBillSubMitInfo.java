/*
 * Carries one approval submission: approval type and note, approve type and its version, bail org
 * ids, button key, creating org, department, position, report process type, report templates,
 * submit dimensions and the bills to submit again. clone() makes a per-part copy. In it only the
 * dimensions object is duplicated, and every collection stays shared with the source.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Collection;
import java.util.Set;

public class ApproveBillSubMitInfo implements Cloneable {
    private Long approvalType;
    private String approveNote;
    private Long approveType;
    /**
     * approveTypeVersion and rptProcessType are primitives, so they read 0 until set. Every other
     * field reads null until set.
     */
    private long approveTypeVersion;
    /**
     * bailOrgIds, rptTemps and needReSubmitBills are stored as handed in. They are the same
     * objects in a clone and its source, so adding to one is visible through both.
     */
    private Set<Long> bailOrgIds;
    private String btnKey;
    private Long createOrgId;
    private Long department;
    private Long position;
    private int rptProcessType;
    private Collection<ApproveBillRptTemp> rptTemps;
    private ApproveBillSubMitDim submitDims;
    private Set<Long> needReSubmitBills;

    public Long getApprovalType() {
        return approvalType;
    }

    public void setApprovalType(Long approvalType) {
        this.approvalType = approvalType;
    }

    public String getApproveNote() {
        return approveNote;
    }

    public void setApproveNote(String approveNote) {
        this.approveNote = approveNote;
    }

    public Long getApproveType() {
        return approveType;
    }

    public void setApproveType(Long approveType) {
        this.approveType = approveType;
    }

    public long getApproveTypeVersion() {
        return approveTypeVersion;
    }

    public void setApproveTypeVersion(long approveTypeVersion) {
        this.approveTypeVersion = approveTypeVersion;
    }

    public Set<Long> getBailOrgIds() {
        return bailOrgIds;
    }

    public void setBailOrgIds(Set<Long> bailOrgIds) {
        this.bailOrgIds = bailOrgIds;
    }

    public String getBtnKey() {
        return btnKey;
    }

    public void setBtnKey(String btnKey) {
        this.btnKey = btnKey;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public Long getDepartment() {
        return department;
    }

    public void setDepartment(Long department) {
        this.department = department;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public int getRptProcessType() {
        return rptProcessType;
    }

    public void setRptProcessType(int rptProcessType) {
        this.rptProcessType = rptProcessType;
    }

    public Collection<ApproveBillRptTemp> getRptTemps() {
        return rptTemps;
    }

    public void setRptTemps(Collection<ApproveBillRptTemp> rptTemps) {
        this.rptTemps = rptTemps;
    }

    public ApproveBillSubMitDim getSubmitDims() {
        return submitDims;
    }

    public void setSubmitDims(ApproveBillSubMitDim submitDims) {
        this.submitDims = submitDims;
    }

    public Set<Long> getNeedReSubmitBills() {
        return needReSubmitBills;
    }

    public void setNeedReSubmitBills(Set<Long> needReSubmitBills) {
        this.needReSubmitBills = needReSubmitBills;
    }


    /** A copy for a part of the submission: its own dimensions, the other values shared. */
    @Override
    public ApproveBillSubMitInfo clone() {
        try {
            // Object.clone copies every field by reference. Right after this line both objects
            // point at the same collections and the same submitDims.
            ApproveBillSubMitInfo copy = (ApproveBillSubMitInfo) super.clone();
            // Only submitDims is replaced, through its copy(), so each part can change its own
            // dimensions and template set. A null submitDims stays null in the copy.
            if (submitDims != null) {
                copy.submitDims = submitDims.copy();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot be reached while the class implements Cloneable. The exception is
            // wrapped as unchecked so that callers of clone() need not catch it.
            throw new IllegalStateException(e);
        }
    }
}
