/*
 * Plain holder of one lock key: business model, data type, entity number, model, org view, period,
 * version, and optionally an approval bill id.
 */
package kd.epm.eb.common.approveBill;

public class LocalApproveDimMemLock {
    /**
     * The ids here are primitive longs and read 0 until set, so an unset id cannot be told from id
     * 0. Only approveBillId is boxed and can be null.
     */
    private long bizModelId;
    private long datatypeId;
    /**
     * The entity is held by member number, not id, unlike every other dimension in this class.
     */
    private String entityNumber;
    private long modelId;
    private long orgViewId;
    private long periodId;
    private long versionId;
    private Long approveBillId;

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

}
