package kd.epm.eb.common.reportprocess.entity.dto;

public class ReportProcessQuote {
    private Long reportProcessId;

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

}
