/*
 * A plain header record of an apply bill: its number and year, the applying organization and
 * applicant, and who created, modified and audited it and when. No field has a default or a check,
 * so the Long ids and Dates are null until set.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Date;

public class ApplyBillModel {
    /**
     * Dates are java.util.Date objects kept by reference, so a caller that mutates a returned Date
     * also changes this model's value.
     */
    private Date applyDate;
    /**
     * Organizations, people and the year are held as Long ids, not as loaded objects, and nothing
     * here verifies that they exist.
     */
    private Long applyOrgId;
    private Long applyerId;
    private Date auditDate;
    private Long auditorId;
    private String billNumber;
    private Date createDate;
    private Long createrId;
    private Long modifierId;
    private Date modifyDate;
    private Long yearId;

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public Long getApplyerId() {
        return applyerId;
    }

    public void setApplyerId(Long applyerId) {
        this.applyerId = applyerId;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public Long getAuditorId() {
        return auditorId;
    }

    public void setAuditorId(Long auditorId) {
        this.auditorId = auditorId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getCreaterId() {
        return createrId;
    }

    public void setCreaterId(Long createrId) {
        this.createrId = createrId;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

}
