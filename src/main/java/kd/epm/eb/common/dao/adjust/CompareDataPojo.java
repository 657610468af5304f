/*
 * Holds one row of an adjustment check as plain mutable state, with no logic beyond getters and
 * setters. The eight-argument constructor fills the fields that a comparison result carries. The
 * remaining fields (bill, model, year, version, currency and the like) are filled through setters.
 * The row's members are kept as separate number fields plus two maps of custom dimension entries,
 * and the figures are BigDecimal values that stay null until they are given.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * One row of an adjustment bill compared with the budget: its members, the adjusted value and the balance it may not exceed.
 */
public class CompareDataPojo implements Serializable {

    /**
     * Fixed, so Java serialization checks this value instead of one computed from the class shape;
     * adding a field does not by itself make older serialized rows unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so a row built with the no-argument constructor reads 0 here until setRow
     * is called.
     */
    private int row;
    private String billNumber;
    /**
     * Both model ids are primitive longs, so when unset they read 0, not null.
     */
    private long model;
    private long bizmodel;
    private String orgnumber;
    private String accountNumber;
    private String yearNumber;
    private String preiod;
    private String preiodName;
    private String versionNumber;
    private String currencyNumber;
    private String changetypeNumber;
    private String datatypeNumber;
    private String metricNumber;
    /**
     * Both maps are stored exactly as handed to the setters, not copied, so later changes the
     * caller makes to a map show through this object.
     */
    private Map<String, String> customdimMap;
    private Map<String, String> customdimMemberMap;
    /**
     * The four amounts are null until set; the eight-argument constructor sets adjustdata,
     * finaldata and limitBalance but leaves submitValue null.
     */
    private BigDecimal adjustdata;
    private BigDecimal finaldata;
    private BigDecimal submitValue;
    private BigDecimal limitBalance;
    /**
     * Starts true, unlike beyond, and neither constructor touches it; it only becomes false
     * through setAdjustTotalFlag(false).
     */
    private boolean adjustTotalFlag = true;
    /**
     * False unless passed to the constructor or set; isBeyond and isBeyondLimitBalance both read
     * this one field.
     */
    private boolean beyond;

    /**
     * Leaves every String, Map and BigDecimal null, row, model and bizmodel at 0, beyond false and
     * adjustTotalFlag true.
     */
    public CompareDataPojo() {
    }

    /** A compared row: period, value after adjustment, adjusted value, limit balance, beyond it, org, account and row. */
    public CompareDataPojo(String preiodName, BigDecimal finaldata, BigDecimal adjustdata, BigDecimal limitBalance,
            boolean beyond, String orgnumber, String accountNumber, int row) {
        // Only these eight fields are assigned; billNumber, the model ids, year, preiod, version,
        // currency, change type, data type, metric, both maps and submitValue keep their defaults.
        this.preiodName = preiodName;
        this.finaldata = finaldata;
        this.adjustdata = adjustdata;
        this.limitBalance = limitBalance;
        this.beyond = beyond;
        this.orgnumber = orgnumber;
        this.accountNumber = accountNumber;
        this.row = row;
    }


    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getBizmodel() {
        return bizmodel;
    }

    public void setBizmodel(long bizmodel) {
        this.bizmodel = bizmodel;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    public String getPreiodName() {
        return preiodName;
    }

    public void setPreiodName(String preiodName) {
        this.preiodName = preiodName;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getChangetypeNumber() {
        return changetypeNumber;
    }

    public void setChangetypeNumber(String changetypeNumber) {
        this.changetypeNumber = changetypeNumber;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public Map<String, String> getCustomdimMap() {
        return customdimMap;
    }

    public void setCustomdimMap(Map<String, String> customdimMap) {
        this.customdimMap = customdimMap;
    }

    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }

    public BigDecimal getAdjustdata() {
        return adjustdata;
    }

    public void setAdjustdata(BigDecimal adjustdata) {
        this.adjustdata = adjustdata;
    }

    public BigDecimal getFinaldata() {
        return finaldata;
    }

    public void setFinaldata(BigDecimal finaldata) {
        this.finaldata = finaldata;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public BigDecimal getLimitBalance() {
        return limitBalance;
    }

    public void setLimitBalance(BigDecimal limitBalance) {
        this.limitBalance = limitBalance;
    }

    /**
     * Uses the get prefix rather than is, although the value is a primitive boolean.
     */
    public boolean getAdjustTotalFlag() {
        return adjustTotalFlag;
    }

    public void setAdjustTotalFlag(boolean adjustTotalFlag) {
        this.adjustTotalFlag = adjustTotalFlag;
    }

    public boolean isBeyond() {
        return beyond;
    }

    public void setBeyond(boolean beyond) {
        this.beyond = beyond;
    }

    /** Whether the row was found beyond its limit balance. */
    public boolean isBeyondLimitBalance() {
        // Returns the same field as isBeyond, so a call to setBeyond changes the result of both
        // methods.
        return beyond;
    }
}
