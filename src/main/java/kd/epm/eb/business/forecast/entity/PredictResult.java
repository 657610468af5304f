/*
 * Holds one stored forecast row as a mutable bean: each getter returns its field and each setter
 * replaces it, with no checks or conversion. Every series is a single String, while PredModel
 * keeps the same kind of data in typed lists, so moving data between the two needs conversion both
 * ways. The id types differ too: id, recordId and modifierId are primitive long and read 0 when
 * unset, while dimHash and periodType are boxed Long and stay null.
 */
package kd.epm.eb.business.forecast.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A stored forecast result of one target (one member combination): the samples, the forecast, the fit and the confidence band, each kept as text.
 */
public class PredictResult implements Serializable {

    /**
     * Fixed at 1L, so Java serialization still reads objects written before a field was added or
     * dropped; a field absent from the stream reads back as null, 0 or false.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An unset id reads 0, so a new row looks the same as one whose id really is 0.
     */
    private long id;
    private long recordId;
    /**
     * Boxed Long, where PredModel keeps dimHash as a String, so copying between them has to parse
     * or format it and handle null.
     */
    private Long dimHash;
    private String name;
    private String entity;
    private String account;
    private String members;
    private String dimView;
    private String dataUnit;
    /**
     * Text here but a boolean in PredParam, so copying the run setting into this row needs
     * formatting.
     */
    private String autoWrite;
    private String factorName;
    /**
     * Boxed Long, while ForecastChartHelper.formatTime takes an Integer and gives month labels for
     * null, so a value from here must be narrowed first, and an unset one charts monthly.
     */
    private Long periodType;
    private String reason;
    private String metric;
    private String predIndex;
    /**
     * Like the other series fields, one String stands for a whole sequence that PredModel holds as
     * List<Double> or List<Long>; the layout of that text is not set by this class.
     */
    private String predData;
    private String fitData;
    private String sampleIndex;
    private String sampleData;
    private String confidenceMin;
    private String confidenceMax;
    private String corr;
    private String status;
    private String requestId;
    private long modifierId;
    private Date modifyDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public Long getDimHash() {
        return dimHash;
    }

    public void setDimHash(Long dimHash) {
        this.dimHash = dimHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getAutoWrite() {
        return autoWrite;
    }

    public void setAutoWrite(String autoWrite) {
        this.autoWrite = autoWrite;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Long periodType) {
        this.periodType = periodType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getPredIndex() {
        return predIndex;
    }

    public void setPredIndex(String predIndex) {
        this.predIndex = predIndex;
    }

    public String getPredData() {
        return predData;
    }

    public void setPredData(String predData) {
        this.predData = predData;
    }

    public String getFitData() {
        return fitData;
    }

    public void setFitData(String fitData) {
        this.fitData = fitData;
    }

    public String getSampleIndex() {
        return sampleIndex;
    }

    public void setSampleIndex(String sampleIndex) {
        this.sampleIndex = sampleIndex;
    }

    public String getSampleData() {
        return sampleData;
    }

    public void setSampleData(String sampleData) {
        this.sampleData = sampleData;
    }

    public String getConfidenceMin() {
        return confidenceMin;
    }

    public void setConfidenceMin(String confidenceMin) {
        this.confidenceMin = confidenceMin;
    }

    public String getConfidenceMax() {
        return confidenceMax;
    }

    public void setConfidenceMax(String confidenceMax) {
        this.confidenceMax = confidenceMax;
    }

    public String getCorr() {
        return corr;
    }

    public void setCorr(String corr) {
        this.corr = corr;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    /**
     * Returns the stored Date itself, and Date is mutable, so changing the returned object changes
     * this row's modify date.
     */
    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
