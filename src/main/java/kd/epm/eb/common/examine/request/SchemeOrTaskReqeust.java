/*
 * Holds an approval bill id, a list of report process ids, an int report process type and a task
 * process id. Each setter stores its argument as given, with no checks.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class SchemeOrTaskReqeust {
    private long approveBillId;
    /**
     * The caller's list itself is kept, not a copy. It stays null until setReportProcessId runs,
     * and the getter returns that same list.
     */
    private List<Long> reportProcessId;
    private int reportProcessType;
    private long taskProcessId;

    public long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public List<Long> getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(List<Long> reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public int getReportProcessType() {
        return reportProcessType;
    }

    public void setReportProcessType(int reportProcessType) {
        this.reportProcessType = reportProcessType;
    }

    public long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

}
