/*
 * Describes the check range of one report: its approval bill, report process, business model,
 * template, dataset and current period, the dimension relations as a list of ids and as a map, and
 * a list of CheckRange entries. Only getters and setters are present, and nothing is copied or
 * checked.
 */
package kd.epm.eb.common.examine.request;

import java.util.Set;
import java.util.Map;
import java.util.List;

public class ReportCheckRange {
    private Long approveBillId;
    private Long bizModelId;
    /**
     * Null until set; each CheckRange in it carries its own sequence number, views and member
     * sets.
     */
    private List<CheckRange> checkRangeList;
    private Long datasetId;
    private List<Long> dimRelList;
    /**
     * Primitive long, so it reads 0 when unset, while the other ids are Long and read null.
     */
    private long reportProcessId;
    /**
     * A boxed Boolean, so it has three states: true, false, and null when never set.
     */
    private Boolean cartesian;
    private Long currPeriodId;
    private Long templateId;
    /**
     * Maps strings to member sets, the same shape as the range map in CheckRange.
     */
    private Map<String,Set<String>> dimRelMap;

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<Long> getDimRelList() {
        return dimRelList;
    }

    public void setDimRelList(List<Long> dimRelList) {
        this.dimRelList = dimRelList;
    }

    public long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Boolean getCartesian() {
        return cartesian;
    }

    public void setCartesian(Boolean cartesian) {
        this.cartesian = cartesian;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Map<String,Set<String>> getDimRelMap() {
        return dimRelMap;
    }

    public void setDimRelMap(Map<String,Set<String>> dimRelMap) {
        this.dimRelMap = dimRelMap;
    }
}
