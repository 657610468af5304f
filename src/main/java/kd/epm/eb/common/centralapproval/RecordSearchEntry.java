/*
 * Collects the conditions for a record search as a plain bean: bill number, model, template,
 * version, year, data type, data set, report scheme, org, row dimension members, a display type
 * and a bill type. Every field is a boxed number, a string, a map or an enum, so each can be left
 * unset as null. Values are stored by reference with no checks.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Map;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;

public class RecordSearchEntry {
    private String billNo;
    private Long dataSetId;
    private Long dataTypeId;
    private Long model;
    private Long reportSchemeId;
    /**
     * String-to-string map stored by reference, so later changes made by the caller show up here.
     */
    private Map<String,String> rowDimMembers;
    private Long template;
    /**
     * Display type enum from the apply bill package; null when unset.
     */
    private AdjustShowTypeEnum type;
    private Long versionId;
    private Long yearId;
    /**
     * Bill type from the apply bill package; null when unset.
     */
    private ApplyBillType applyBillType;
    /**
     * Org id as a boxed Long, which is null when not set, unlike the primitive org ids some other
     * beans in this package use.
     */
    private Long entity;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getReportSchemeId() {
        return reportSchemeId;
    }

    public void setReportSchemeId(Long reportSchemeId) {
        this.reportSchemeId = reportSchemeId;
    }

    public Map<String,String> getRowDimMembers() {
        return rowDimMembers;
    }

    public void setRowDimMembers(Map<String,String> rowDimMembers) {
        this.rowDimMembers = rowDimMembers;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public AdjustShowTypeEnum getType() {
        return type;
    }

    public void setType(AdjustShowTypeEnum type) {
        this.type = type;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public ApplyBillType getApplyBillType() {
        return applyBillType;
    }

    public void setApplyBillType(ApplyBillType applyBillType) {
        this.applyBillType = applyBillType;
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

}
