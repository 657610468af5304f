/*
 * Holds the state of one approval bill as ApproveBillQuery.toInfo fills it: id, status, audit
 * node, parent bill, split type and version, and template ids. centralBill is set apart from
 * centralBillType: toInfo makes it true only for a Child type, while an unknown type is stored as
 * Normal with centralBill false.
 */
package kd.epm.eb.common.approveBill.Entity;

import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import java.util.Set;

public class ApproveBillInfo {
    private Long billId;
    private String billStatus;
    private CentralBillType centralBillType;
    private String nodeId;
    /**
     * Null when the bill's parentbillid reference is empty or missing, as refId yields.
     */
    private Long parentBillId;
    private int splitVersion;
    /**
     * toInfo does not set this field, so it stays null until a caller sets it.
     */
    private String status4Rpt;
    /**
     * toInfo gives a LinkedHashSet in entry order with entries lacking a template dropped;
     * getApproveBillInfos tests this set against a dimension's templates.
     */
    private Set<Long> templates;
    private boolean centralBill;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public CentralBillType getCentralBillType() {
        return centralBillType;
    }

    public void setCentralBillType(CentralBillType centralBillType) {
        this.centralBillType = centralBillType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getParentBillId() {
        return parentBillId;
    }

    public void setParentBillId(Long parentBillId) {
        this.parentBillId = parentBillId;
    }

    public int getSplitVersion() {
        return splitVersion;
    }

    public void setSplitVersion(int splitVersion) {
        this.splitVersion = splitVersion;
    }

    public String getStatus4Rpt() {
        return status4Rpt;
    }

    public void setStatus4Rpt(String status4Rpt) {
        this.status4Rpt = status4Rpt;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public boolean isCentralBill() {
        return centralBill;
    }

    public void setCentralBill(boolean centralBill) {
        this.centralBill = centralBill;
    }

}
