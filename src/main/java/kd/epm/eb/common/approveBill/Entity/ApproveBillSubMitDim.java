/*
 * Holds the dimensions one submission is made on: business model, commit type, data type, model,
 * org, selected org, version, view, year period and a set of template ids. Callers fill it through
 * setters and read it through getters. copy() gives an independent instance whose template set can
 * be changed without touching the source.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Set;

public class ApproveBillSubMitDim {
    private Long bizModelId;
    private String commitType;
    private Long dataTypeId;
    private Long modelId;
    private Long orgId;
    private Long selectOrg;
    /**
     * The setter stores the caller's set itself, and the getter returns that same set. Changes
     * made through either reference are therefore seen here. copy() is the only place that gives
     * an instance a set of its own.
     */
    private Set<Long> tempIds;
    private Long versionId;
    private Long viewId;
    private Long yearPeriodId;

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getCommitType() {
        return commitType;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSelectOrg() {
        return selectOrg;
    }

    public void setSelectOrg(Long selectOrg) {
        this.selectOrg = selectOrg;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }


    /** A copy with its own template set. */
    public ApproveBillSubMitDim copy() {
        ApproveBillSubMitDim copy = new ApproveBillSubMitDim();
        // Fields are copied one by one. Longs and Strings are immutable, so sharing them between
        // the two instances cannot carry a change from one to the other.
        copy.bizModelId = bizModelId;
        copy.commitType = commitType;
        copy.dataTypeId = dataTypeId;
        copy.modelId = modelId;
        copy.orgId = orgId;
        copy.selectOrg = selectOrg;
        copy.versionId = versionId;
        copy.viewId = viewId;
        copy.yearPeriodId = yearPeriodId;
        // A LinkedHashSet keeps the source's iteration order. A null set stays null rather than
        // becoming an empty set, so a copy of an unset dimension set is unset too.
        copy.tempIds = tempIds == null ? null : new java.util.LinkedHashSet<>(tempIds);
        return copy;
    }
}
