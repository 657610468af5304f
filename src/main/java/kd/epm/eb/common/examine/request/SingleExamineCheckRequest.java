/*
 * Holds one request: an executor id, an optional model id, a process type, a report check range, a
 * trigger event and nested variable values. Fields keep Java defaults until set, so executorId
 * reads 0 and every other field reads null. Setters store arguments unchanged.
 */
package kd.epm.eb.common.examine.request;

import java.util.Map;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
public class SingleExamineCheckRequest {
    private long executorId;
    /**
     * This is a boxed Long, so unlike executorId it can be null when never set. Callers that unbox
     * it must check for null first.
     */
    private Long modelId;
    private ProcessTypeEnum processTypeEnum;
    private ReportCheckRange reportCheckRange;
    private TriggerEventEnum triggerEvent;
    /**
     * A two-level map of string keys to string values, kept by reference. Changes the caller makes
     * after setVarValues show through getVarValues.
     */
    private Map<String, Map<String, String>> varValues;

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

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    public void setReportCheckRange(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
    }

}
