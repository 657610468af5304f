/*
 * Holds a mutable, serializable set of export settings filled through setters. The ids say whose
 * report to read, the process fields say which process it belongs to, and the booleans switch
 * export options. The export type and default dimension member map complete the request. Nothing
 * ties fields together: exportData and exportTypeEnum are set separately and can disagree.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.util.HashMap;
import java.util.Map;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * A request to export a report's data to a sheet: whose report (template, process, entity), how (with page dimensions, values, split cells, dimension names) and the page members to use.
 */
public class ReportExportDataRequest implements java.io.Serializable {

    private Long userId;
    private Long modelId;
    private Long templateId;
    /**
     * The entity id and its view id travel as a pair and are set independently.
     */
    private Long entityId;
    private Long entityViewId;
    /**
     * Two process ids and a process type are kept. Each starts null.
     */
    private Long processId;
    private Long reportProcessId;
    private ProcessTypeEnum processType;
    private String sheetName;
    /**
     * The five switches from here down default to false until set.
     */
    private boolean includePageDim;
    private boolean exportData;
    private boolean divideCell;
    private boolean removeRange;
    private boolean showDimName;
    /**
     * Starts null, so a caller must set it before anything reads it.
     */
    private ReportExportTypeEnum exportTypeEnum;
    /**
     * Starts as an empty map. The setter replaces it, and may set null.
     */
    private Map<String, String> defaultDimMemberMap = new HashMap<>(8);

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isIncludePageDim() {
        return includePageDim;
    }

    public void setIncludePageDim(boolean includePageDim) {
        this.includePageDim = includePageDim;
    }

    public boolean isExportData() {
        return exportData;
    }

    public void setExportData(boolean exportData) {
        this.exportData = exportData;
    }

    public boolean isDivideCell() {
        return divideCell;
    }

    public void setDivideCell(boolean divideCell) {
        this.divideCell = divideCell;
    }

    public boolean isRemoveRange() {
        return removeRange;
    }

    public void setRemoveRange(boolean removeRange) {
        this.removeRange = removeRange;
    }

    public boolean isShowDimName() {
        return showDimName;
    }

    public void setShowDimName(boolean showDimName) {
        this.showDimName = showDimName;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public Map<String, String> getDefaultDimMemberMap() {
        return defaultDimMemberMap;
    }

    public void setDefaultDimMemberMap(Map<String, String> defaultDimMemberMap) {
        this.defaultDimMemberMap = defaultDimMemberMap;
    }

}
