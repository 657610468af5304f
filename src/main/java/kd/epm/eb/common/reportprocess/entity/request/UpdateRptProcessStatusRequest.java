/*
 * Fixes the scope of one status change at construction and exposes it through getters; only the
 * approval bill id can be changed afterwards. The form that takes a bill id delegates to the form
 * that takes clearApproveBill, passing false, and then stores the bill. The flag form never sets a
 * bill, so under it the bill id starts null.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.Set;

import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * A change of the status of the report processes of some templates for one org and period / data type /
 * version, with the approval bill they are in (or leaving their bill).
 */
public class UpdateRptProcessStatusRequest {
    private Long modelId;
    private Long viewId;
    /**
     * Stored as given, without a copy, so this request and the caller share one set.
     */
    private Set<Long> tempIds;
    private Long orgId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    private Long approveBillId;
    /**
     * The target status; nothing here rejects null.
     */
    private BgTaskStateEnum status;
    /** whether the processes leave their approval bill */
    private boolean clearApproveBill;

    /**
     * In Java the delegating this(...) call must come first, so the bill id is assigned after the
     * other constructor has run; this form always fixes clearApproveBill to false.
     */
    public UpdateRptProcessStatusRequest(Long modelId, Long viewId, Set<Long> tempIds, Long orgId, Long periodId,
                                         Long dataTypeId, Long versionId, Long approveBillId, BgTaskStateEnum status) {
        this(modelId, viewId, tempIds, orgId, periodId, dataTypeId, versionId, status, false);
        this.approveBillId = approveBillId;
    }

    /**
     * No bill id can be passed here; set one afterwards with setApproveBillId if it is needed.
     */
    public UpdateRptProcessStatusRequest(Long modelId, Long viewId, Set<Long> tempIds, Long orgId, Long periodId,
                                         Long dataTypeId, Long versionId, BgTaskStateEnum status, boolean clearApproveBill) {
        this.modelId = modelId;
        this.viewId = viewId;
        this.tempIds = tempIds;
        this.orgId = orgId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.status = status;
        this.clearApproveBill = clearApproveBill;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public BgTaskStateEnum getStatus() {
        return status;
    }

    public boolean isClearApproveBill() {
        return clearApproveBill;
    }
}
