/*
 * Holds one row of an adjustment bill: the members it sits on (account, entity, metric, period,
 * budget period and any custom dimensions), the data set it belongs to, its row number and group,
 * and three amounts. Rows are kept in order in the bill's detail list.
 */
package kd.epm.eb.common.adjust;

import java.math.BigDecimal;
import java.util.List;

public class AdjustBillDetail {
    private BasicData account;
    /**
     * The three BigDecimal amounts are null until set; nothing in this class derives one from the
     * others, so each must be filled on its own.
     */
    private BigDecimal adjustData;
    private BasicData budgetPeriod;
    /**
     * Null until set; each entry names one custom dimension and the member chosen on it, and the
     * getter returns this same list.
     */
    private List<CustomDim> customDimList;
    /**
     * A Long, so it may be null, unlike the bill's primitive id.
     */
    private Long datasetId;
    private BasicData entity;
    private String groupNum;
    private BasicData metric;
    private BasicData period;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    private int row;
    /**
     * Kept apart from adjustData and finalData; setting one leaves the other two as they were.
     */
    private BigDecimal submitValue;
    private BigDecimal finalData;

    public BasicData getAccount() {
        return account;
    }

    public void setAccount(BasicData account) {
        this.account = account;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData;
    }

    public BasicData getBudgetPeriod() {
        return budgetPeriod;
    }

    public void setBudgetPeriod(BasicData budgetPeriod) {
        this.budgetPeriod = budgetPeriod;
    }

    public List<CustomDim> getCustomDimList() {
        return customDimList;
    }

    public void setCustomDimList(List<CustomDim> customDimList) {
        this.customDimList = customDimList;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public BasicData getEntity() {
        return entity;
    }

    public void setEntity(BasicData entity) {
        this.entity = entity;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public BasicData getMetric() {
        return metric;
    }

    public void setMetric(BasicData metric) {
        this.metric = metric;
    }

    public BasicData getPeriod() {
        return period;
    }

    public void setPeriod(BasicData period) {
        this.period = period;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public BigDecimal getFinalData() {
        return finalData;
    }

    public void setFinalData(BigDecimal finalData) {
        this.finalData = finalData;
    }

}
