/*
 * Plain holder for one reject opinion: whether it was made on the report, when, by which user, at
 * which node, and its text.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

public class RejectOpinionRecord {
    private boolean rejectOnReport;
    /**
     * The Date is stored and returned as the same object, so changes made through a caller reach
     * this record.
     */
    private Date time;
    private Long userId;
    private String nodeId;
    private String opinion;

    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        this.rejectOnReport = rejectOnReport;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }
}
