/*
 * Carries one report scheme or task assigned for budget forms: its id, number and name, who
 * assigned it and when, its status and type, and the ids of the business model, data type,
 * organization view, period and version it applies to.
 */
package kd.epm.eb.common.adjust.budgetform;

import java.util.Date;

public class AssignSchemaTaskDto {
    private String assignName;
    /**
     * The getter returns this same Date object, so changing it through a caller also changes this
     * object.
     */
    private Date assignTime;
    /**
     * All the id fields are primitive longs and read 0 until set, never null.
     */
    private long bizModelId;
    private long dataTypeId;
    private long id;
    private String name;
    private String number;
    private long orgViewId;
    private long periodId;
    /**
     * Status and type are plain strings; nothing here checks them against a fixed list of values.
     */
    private String status;
    /**
     * Null until set; the value is stored exactly as given.
     */
    private String type;
    private long versionId;

    public String getAssignName() {
        return assignName;
    }

    public void setAssignName(String assignName) {
        this.assignName = assignName;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

}
