/*
 * Carries the ids for a check request: model, data type, entity and its view, period, version,
 * task list, process type, report ids and template ids. The class only holds values, and each
 * object field stays null until set except the report id list.
 */
package kd.epm.eb.common.examine.request;

import java.util.ArrayList;
import java.util.Set;
import java.util.List;
public class ExamineCheckAllChildRequest {
    private Long dataTypeId;
    private Long entityId;
    private Long entityViewId;
    private Long modelId;
    private Long periodId;
    /**
     * Primitive int, so a request that never had it set carries process type 0.
     */
    private int processType;
    /**
     * Starts empty so ids can be added without a null check; setReportIds can still replace it
     * with null.
     */
    private List<Long> reportIds = new ArrayList<>();
    private Long taskListId;
    /**
     * Unlike reportIds it has no starting value, so it is null until set.
     */
    private Set<Long> templateIdSet;
    private Long versionId;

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

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public int getProcessType() {
        return processType;
    }

    public void setProcessType(int processType) {
        this.processType = processType;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

}
