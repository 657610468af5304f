/*
 * Bean for one adjustment decomposition cell. It holds a dataset id, a string-to-string member map
 * and the model, business model, data type and version ids. It also holds optional account, audit
 * trail, budget period, currency and entity ids, and the list of AdjustDecomposeDetail lines it
 * carries. Nothing links a detail back to its record, so callers keep that pairing, for example
 * through AdjustDecomposeQueryVO.
 */
package kd.epm.eb.common.decompose.entity;

import java.util.List;
import java.util.Map;

public class AdjustDecomposeRecord {
    private Long dataSetId;
    /**
     * The list is stored and returned by reference and is null until set, so code that loops over
     * it needs a null check.
     */
    private List<AdjustDecomposeDetail> details;
    /**
     * Same string-to-string shape as the member map of BgNumberCell.
     */
    private Map<String,String> memberMap;
    /**
     * These four ids are primitive longs, so an unset one reads 0. The Long ids from accountId
     * onward read null instead, so a 0 here cannot be told apart from a missing value.
     */
    private long modelId;
    private long businessModelId;
    private long dataTypeId;
    private long versionId;
    private Long accountId;
    private Long auditTrailId;
    private Long budgetPeriodId;
    private Long currencyId;
    private Long entityId;

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public List<AdjustDecomposeDetail> getDetails() {
        return details;
    }

    public void setDetails(List<AdjustDecomposeDetail> details) {
        this.details = details;
    }

    public Map<String,String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String,String> memberMap) {
        this.memberMap = memberMap;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(long businessModelId) {
        this.businessModelId = businessModelId;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAuditTrailId() {
        return auditTrailId;
    }

    public void setAuditTrailId(Long auditTrailId) {
        this.auditTrailId = auditTrailId;
    }

    public Long getBudgetPeriodId() {
        return budgetPeriodId;
    }

    public void setBudgetPeriodId(Long budgetPeriodId) {
        this.budgetPeriodId = budgetPeriodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }
}
