/*
 * Pairs an approval bill id with a report process id; both are null until set.
 */
package kd.epm.eb.common.examine.domain.report;

public class ExamineReportUnique {
    private Long approveBillId;
    private Long reportProcessId;

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

}
