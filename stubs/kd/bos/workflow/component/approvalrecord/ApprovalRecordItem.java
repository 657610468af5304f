// Stand-in for the host platform's approval record line.
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

/** A plain approval record line. */
public class ApprovalRecordItem implements IApprovalRecordItem, Serializable {
    private static final long serialVersionUID = 1L;

    private final String activityId;
    private final String activityName;
    private String result;
    private final String assignee;
    private final Long userId;
    private String message;

    public ApprovalRecordItem(String activityId, String activityName, String result, String assignee, Long userId) {
        this.activityId = activityId;
        this.activityName = activityName;
        this.result = result;
        this.assignee = assignee;
        this.userId = userId;
    }

    @Override
    public String getActivityId() {
        return activityId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    @Override
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String getAssignee() {
        return assignee;
    }

    @Override
    public String getUserStr() {
        return userId == null ? "" : String.valueOf(userId);
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
