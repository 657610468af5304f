/*
 * Plain holder linking a source bill id to an audit node and a reject node. It has an empty
 * constructor and one that sets all three values.
 */
package kd.epm.eb.common.approveBill;

public class RejectOnReport {
    private String auditNode;
    private String rejectNode;
    private Long srcBillId;

    public RejectOnReport() {
    }

    /**
     * The arguments come in the order bill, audit node, reject node. Both node arguments are
     * Strings, so swapping them still compiles.
     */
    public RejectOnReport(Long srcBillId, String auditNode, String rejectNode) {
        this.srcBillId = srcBillId;
        this.auditNode = auditNode;
        this.rejectNode = rejectNode;
    }

    public String getAuditNode() {
        return auditNode;
    }

    public void setAuditNode(String auditNode) {
        this.auditNode = auditNode;
    }

    public String getRejectNode() {
        return rejectNode;
    }

    public void setRejectNode(String rejectNode) {
        this.rejectNode = rejectNode;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

}
