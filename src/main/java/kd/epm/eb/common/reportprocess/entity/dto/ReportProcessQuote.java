package kd.epm.eb.common.reportprocess.entity.dto;

public class ReportProcessQuote {
    private Long reportProcessId;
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
}
