/*
 * Plain mutable holder of seven values: org, report, status, sub-task, template id and name, and
 * task list. Each value is read and written through its own accessor, with no checks or defaults.
 */
package kd.epm.eb.common.approveBill.Entity;

public class ApproveBillRptTemp {
    /**
     * All ids here are boxed Longs, so an unset one is null rather than 0, and it throws on
     * unboxing. The status string is stored as given, and nothing in this class checks it against
     * any set of numbers.
     */
    private Long orgId;
    private Long rptId;
    private String status;
    private Long subTaskId;
    private Long tempId;
    private String tempName;
    private Long taskListId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getRptId() {
        return rptId;
    }

    public void setRptId(Long rptId) {
        this.rptId = rptId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }
}
