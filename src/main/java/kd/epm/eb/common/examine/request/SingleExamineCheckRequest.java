package kd.epm.eb.common.examine.request;

public class SingleExamineCheckRequest {
    private long executorId;
    private Long modelId;
    private Object processTypeEnum;
    private Object reportCheckRange;
    private Object triggerEvent;
    private Object varValues;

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

    public Object getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(Object processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Object getReportCheckRange() {
        return reportCheckRange;
    }

    public void setReportCheckRange(Object reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public Object getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(Object triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public Object getVarValues() {
        return varValues;
    }

    public void setVarValues(Object varValues) {
        this.varValues = varValues;
    }

}
