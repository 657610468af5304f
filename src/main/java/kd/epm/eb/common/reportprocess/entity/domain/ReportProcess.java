/*
 * Holds one report-process row: its id, the model, org, template, period, data type and version it
 * covers, the submitting org, and the approval bill it sits in. The approval-bill helper builds
 * these from query rows; there, a process with no bill carries 0, and the withoutBill filter tests
 * for that 0.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

public class ReportProcess {
    /**
     * When built from a query row, 0 rather than null marks a process that is in no bill.
     */
    private Long approveBillId;
    private Long dataTypeId;
    private Long entityId;
    private Long id;
    /**
     * The only primitive id here, so it defaults to 0 instead of null and can never be null.
     */
    private long modelId;
    private Long periodId;
    /**
     * The submitting org is separate from entityId, and the row-reading helper leaves it null.
     */
    private Long submitEntity;
    private Long templateId;
    private Long versionId;

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(Long submitEntity) {
        this.submitEntity = submitEntity;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

}
