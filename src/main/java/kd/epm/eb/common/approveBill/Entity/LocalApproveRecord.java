package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

public class LocalApproveRecord {
    private Long approveUser;
    private Long entityId;
    private String mainJob;
    private Long submitEntityId;
    private Long viewId;
    private Date approveTime;

    public Long getApproveUser() {
        return approveUser;
    }

    public void setApproveUser(Long approveUser) {
        this.approveUser = approveUser;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getMainJob() {
        return mainJob;
    }

    public void setMainJob(String mainJob) {
        this.mainJob = mainJob;
    }

    public Long getSubmitEntityId() {
        return submitEntityId;
    }

    public void setSubmitEntityId(Long submitEntityId) {
        this.submitEntityId = submitEntityId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

}
