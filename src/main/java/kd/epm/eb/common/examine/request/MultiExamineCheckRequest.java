/*
 * Carries the inputs for checking several report ranges in one call: the executor, model, process
 * type, trigger event, the list of per-report ranges, a map of examine sets keyed by Long, and
 * variable values. The class only stores and returns references, and it neither checks nor
 * defaults any field.
 */
package kd.epm.eb.common.examine.request;

import kd.epm.eb.common.enums.TriggerEventEnum;
import java.util.Set;
import kd.epm.eb.common.examine.domain.ExamineDto;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.enums.ProcessTypeEnum;

public class MultiExamineCheckRequest {
    /**
     * Primitive long, so a request that never had it set has executor 0 rather than null, unlike
     * modelId.
     */
    private long executorId;
    private Long modelId;
    private ProcessTypeEnum processTypeEnum;
    private List<ReportCheckRange> reportCheckRangeList;
    /**
     * Keyed by a Long; each value is a Set of ExamineDto, so whether two examines count as
     * duplicates depends on ExamineDto's equality.
     */
    private Map<Long, Set<ExamineDto>> templateMetricNullChcekExamineMap;
    private TriggerEventEnum triggerEvent;
    /**
     * A two-level map of strings; null until set.
     */
    private Map<String,Map<String,String>> varValues;

    public long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(long executorId) {
        this.executorId = executorId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public List<ReportCheckRange> getReportCheckRangeList() {
        return reportCheckRangeList;
    }

    public void setReportCheckRangeList(List<ReportCheckRange> reportCheckRangeList) {
        this.reportCheckRangeList = reportCheckRangeList;
    }

    public Map<Long, Set<ExamineDto>> getTemplateMetricNullChcekExamineMap() {
        return templateMetricNullChcekExamineMap;
    }

    public void setTemplateMetricNullChcekExamineMap(Map<Long, Set<ExamineDto>> templateMetricNullChcekExamineMap) {
        this.templateMetricNullChcekExamineMap = templateMetricNullChcekExamineMap;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public Map<String,Map<String,String>> getVarValues() {
        return varValues;
    }

    public void setVarValues(Map<String,Map<String,String>> varValues) {
        this.varValues = varValues;
    }

}
