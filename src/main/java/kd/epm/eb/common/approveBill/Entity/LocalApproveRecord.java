/*
 * Plain record of one approval step: approving user and name, entity and submitting entity with
 * names, view with name, main job, time, bill number, opinion and record type. Every value is
 * stored and returned exactly as set.
 */
package kd.epm.eb.common.approveBill.Entity;

import kd.epm.eb.common.enums.LocalRecordTypeEnum;

import java.util.Date;

public class LocalApproveRecord {
    private Long approveUser;
    /**
     * Several ids here have a matching name field: entityName, submitEntityName, viewName, and
     * userName for approveUser. The class does not keep any pair in step, so whoever sets one must
     * set the other.
     */
    private Long entityId;
    private String mainJob;
    private Long submitEntityId;
    private Long viewId;
    /**
     * The Date is kept and handed out as the same object, with no copy. Mutating the returned Date
     * changes this record's time.
     */
    private Date approveTime;
    private String billNo;
    private String entityName;
    private String opinion;
    private String submitEntityName;
    /**
     * Like every other field here, the type stays null until set, so readers must handle a record
     * with no type.
     */
    private LocalRecordTypeEnum type;
    private String userName;
    private String viewName;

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

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public void setSubmitEntityName(String submitEntityName) {
        this.submitEntityName = submitEntityName;
    }

    public LocalRecordTypeEnum getType() {
        return type;
    }

    public void setType(LocalRecordTypeEnum type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }
}
