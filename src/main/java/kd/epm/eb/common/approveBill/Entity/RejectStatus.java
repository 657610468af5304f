/*
 * Plain holder of a reject state: six boolean flags, a list of approval bill ids and a list of
 * process ids. Every flag starts false and both lists start null. Values change only through the
 * setters.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.ArrayList;
import java.util.List;

public class RejectStatus {
    private boolean canEdit;
    private boolean rejectOnReport;
    /**
     * The setter keeps the caller's list itself, and the getter returns that same list, with no
     * copy.
     */
    private List<Long> approveBills;
    private boolean auditor;
    /**
     * This field and its accessors are declared as ArrayList rather than List. A caller holding
     * any other List type must copy it into an ArrayList before setting it.
     */
    private ArrayList<Long> processIds;
    private boolean rejectOnApprove;
    private boolean reportCurDeal;
    private boolean submitNode;

    public boolean getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        this.rejectOnReport = rejectOnReport;
    }

    public List<Long> getApproveBills() {
        return approveBills;
    }

    public void setApproveBills(List<Long> approveBills) {
        this.approveBills = approveBills;
    }

    public boolean isAuditor() {
        return auditor;
    }

    public void setAuditor(boolean auditor) {
        this.auditor = auditor;
    }

    public ArrayList<Long> getProcessIds() {
        return processIds;
    }

    public void setProcessIds(ArrayList<Long> processIds) {
        this.processIds = processIds;
    }

    public boolean isRejectOnApprove() {
        return rejectOnApprove;
    }

    public void setRejectOnApprove(boolean rejectOnApprove) {
        this.rejectOnApprove = rejectOnApprove;
    }

    public boolean isReportCurDeal() {
        return reportCurDeal;
    }

    public void setReportCurDeal(boolean reportCurDeal) {
        this.reportCurDeal = reportCurDeal;
    }

    public boolean isSubmitNode() {
        return submitNode;
    }

    public void setSubmitNode(boolean submitNode) {
        this.submitNode = submitNode;
    }

}
