/*
 * Links a report process, by id, to a process type and two source ids.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportProcessQuote {
    private Long reportProcessId;
    /**
     * The process type is a boxed enum reference, so it stays null until set.
     */
    private ProcessTypeEnum processTypeEnum;
    /**
     * Two independent source ids, both null until set; nothing in this class relates them to the
     * process type.
     */
    private Long sourceId2;
    private Long sourceId3;

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public void setSourceId2(Long sourceId2) {
        this.sourceId2 = sourceId2;
    }

    public Long getSourceId3() {
        return sourceId3;
    }

    public void setSourceId3(Long sourceId3) {
        this.sourceId3 = sourceId3;
    }

    /** Whether the process comes from a task or a report scheme. */
    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }
}
