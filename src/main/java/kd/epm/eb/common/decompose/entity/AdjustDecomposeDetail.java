/*
 * Mutable bean for one detail line of an adjustment decomposition. It holds the adjustment amount,
 * a string-to-string view map and an explanation. It also holds the ids of the entity view, source
 * adjustment, report process, approval bill and source model, plus status, type and upload-status
 * codes. AdjustDecomposeRecord keeps a list of these lines, and AdjustDecomposeQueryVO pairs one
 * line with a record. Getters return the stored references, so a caller that changes a returned
 * map also changes this object.
 */
package kd.epm.eb.common.decompose.entity;

import java.math.BigDecimal;
import java.util.Map;

public class AdjustDecomposeDetail {
    /**
     * BigDecimal keeps decimal amounts exact, with none of the rounding that double arithmetic
     * would bring.
     */
    private BigDecimal adjustTrial;
    private Map<String,String> viewMap;
    private String adjustExplain;
    /**
     * The long fields here read 0 when never set. The Long wrappers reportProcessId, approveBillId
     * and sourceModelId read null when never set.
     */
    private long entityViewId;
    /**
     * Declared as Object, so no numeric type is enforced here, and readers must check the type or
     * cast themselves.
     */
    private Object fixTrial;
    private Object pendingTrial;
    private Long reportProcessId;
    private long sourceAdjustId;
    /**
     * Plain int codes with no enum check on set; an unset status or type reads 0.
     */
    private int status;
    private int type;
    private String uploadStatus;
    private Long approveBillId;
    private Long sourceModelId;

    public BigDecimal getAdjustTrial() {
        return adjustTrial;
    }

    public void setAdjustTrial(BigDecimal adjustTrial) {
        this.adjustTrial = adjustTrial;
    }

    public Map<String,String> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String,String> viewMap) {
        this.viewMap = viewMap;
    }

    public String getAdjustExplain() {
        return adjustExplain;
    }

    public void setAdjustExplain(String adjustExplain) {
        this.adjustExplain = adjustExplain;
    }

    public long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Object getFixTrial() {
        return fixTrial;
    }

    public void setFixTrial(Object fixTrial) {
        this.fixTrial = fixTrial;
    }

    public Object getPendingTrial() {
        return pendingTrial;
    }

    public void setPendingTrial(Object pendingTrial) {
        this.pendingTrial = pendingTrial;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public long getSourceAdjustId() {
        return sourceAdjustId;
    }

    public void setSourceAdjustId(long sourceAdjustId) {
        this.sourceAdjustId = sourceAdjustId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getSourceModelId() {
        return sourceModelId;
    }

    public void setSourceModelId(Long sourceModelId) {
        this.sourceModelId = sourceModelId;
    }
}
