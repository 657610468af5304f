/*
 * Gathers one adjust record of an approval bill: the approver and approval time, the org, template
 * and model, the dimension members, and a list of AdjustRecordColInfo for its columns. Values come
 * in through one of three constructors or through the setters. None of these checks or copies its
 * argument, so the collections stay shared with whoever passed them.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppAdjustRecord {
    private String adjustType;
    private String approveBill;
    private Date approveTime;
    /**
     * This is a primitive long, so an unset approver reads as 0 rather than null; org and template
     * behave the same way.
     */
    private long approver;
    private List<AdjustRecordColInfo> colDataInfos;
    private String curCentralScheme;
    private String curPlans;
    /**
     * Keys strings to Long values and is kept apart from the dimMembers list; no code here keeps
     * the two in step.
     */
    private Map<String,Long> dimMemberMap;
    private List<String> dimMembers;
    /**
     * This is a boxed Long that may stay null, unlike the primitive org and template, so unboxing
     * it into a long throws NullPointerException when it is unset.
     */
    private Long model;
    private String nodeName;
    private String nodeNumber;
    private long org;
    private String rejectBillNo;
    private long template;

    public AppAdjustRecord(String approveBill, Long model) {
        this.approveBill = approveBill;
        this.model = model;
    }

    /**
     * Leaves every reference field null and every long at 0 until the setters fill them.
     */
    public AppAdjustRecord() {
    }

    /**
     * The four extra arguments are all Strings, so swapping curPlans with curCentralScheme, or
     * adjustType with rejectBillNo, still compiles and silently stores the values in the wrong
     * fields.
     */
    public AppAdjustRecord(String approveBill, Long model, String curPlans, String curCentralScheme, String adjustType, String rejectBillNo) {
        this.approveBill = approveBill;
        this.model = model;
        this.curPlans = curPlans;
        this.curCentralScheme = curCentralScheme;
        this.adjustType = adjustType;
        this.rejectBillNo = rejectBillNo;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }

    public String getApproveBill() {
        return approveBill;
    }

    public void setApproveBill(String approveBill) {
        this.approveBill = approveBill;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public long getApprover() {
        return approver;
    }

    public void setApprover(long approver) {
        this.approver = approver;
    }

    public List<AdjustRecordColInfo> getColDataInfos() {
        return colDataInfos;
    }

    public void setColDataInfos(List<AdjustRecordColInfo> colDataInfos) {
        this.colDataInfos = colDataInfos;
    }

    public String getCurCentralScheme() {
        return curCentralScheme;
    }

    public void setCurCentralScheme(String curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }

    public String getCurPlans() {
        return curPlans;
    }

    public void setCurPlans(String curPlans) {
        this.curPlans = curPlans;
    }

    public Map<String,Long> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String,Long> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public List<String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public String getRejectBillNo() {
        return rejectBillNo;
    }

    public void setRejectBillNo(String rejectBillNo) {
        this.rejectBillNo = rejectBillNo;
    }

    public long getTemplate() {
        return template;
    }

    public void setTemplate(long template) {
        this.template = template;
    }

}
