/*
 * Holds a forecast as lists and maps that callers fill and read directly: every getter returns the
 * stored reference, so changing a returned list or map changes this object, and no accessor checks
 * or copies. Unlike PredictResult, the series here are typed lists, id and dimHash are Strings and
 * periodType is an Integer, so moving data between the two needs conversion each way.
 */
package kd.epm.eb.business.forecast.model;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A forecast of one target as worked with: its members and views, the sample and forecast periods with their values, the fit, the confidence band, the factor correlations and the error measures.
 */
public class PredModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String dimHash;
    private String name;
    private String status;
    private String reason;
    private List<String> members;
    /**
     * Same Map<String, Long> type as the dimViewMap argument of QueryService.queryCurrData, which
     * sets it on its query request as the view map.
     */
    private Map<String, Long> dimViewMap;
    private String dataUnit;
    /**
     * Matches the Integer that ForecastChartHelper.formatTime takes: 1, 2 and 3 give year,
     * half-year and quarter labels, and null or any other value gives month labels.
     */
    private Integer periodType;
    /**
     * If these are millisecond times given to formatTime, a point in March 2024 labels as 2024-03
     * by default, 2024Q1 with period type 3 and 2024H1 with type 2; a null entry gives an empty
     * label, and the year and month come from the default time zone.
     */
    private List<Long> sampleIndexList;
    private List<Double> sampleDataList;
    /**
     * predIndexNumberList and predIndexNameList are separate lists with nothing here tying them to
     * this one, so a caller that reads them side by side by position must keep their sizes in
     * step.
     */
    private List<Long> predIndexList;
    private List<String> predIndexNumberList;
    private List<String> predIndexNameList;
    /**
     * Boxed Double lists, so entries may be null, and nothing in this class guards against that.
     */
    private List<Double> predDataList;
    private List<Double> fitDataList;
    private List<Double> confidenceMinList;
    private List<Double> confidenceMaxList;
    /**
     * Each entry is a fastjson JSONObject whose keys this class does not fix.
     */
    private List<JSONObject> corrList;
    /**
     * mae, mse and rmse are Strings, so they hold formatted text rather than numbers to compute
     * with.
     */
    private String mae;
    private String mse;
    private String rmse;
    private String r2;

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public Map<String, Long> getDimViewMap() {
        return dimViewMap;
    }

    public void setDimViewMap(Map<String, Long> dimViewMap) {
        this.dimViewMap = dimViewMap;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public Integer getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Integer periodType) {
        this.periodType = periodType;
    }

    public List<Long> getSampleIndexList() {
        return sampleIndexList;
    }

    public void setSampleIndexList(List<Long> sampleIndexList) {
        this.sampleIndexList = sampleIndexList;
    }

    public List<Double> getSampleDataList() {
        return sampleDataList;
    }

    public void setSampleDataList(List<Double> sampleDataList) {
        this.sampleDataList = sampleDataList;
    }

    public List<Long> getPredIndexList() {
        return predIndexList;
    }

    public void setPredIndexList(List<Long> predIndexList) {
        this.predIndexList = predIndexList;
    }

    public List<String> getPredIndexNumberList() {
        return predIndexNumberList;
    }

    public void setPredIndexNumberList(List<String> predIndexNumberList) {
        this.predIndexNumberList = predIndexNumberList;
    }

    public List<Double> getPredDataList() {
        return predDataList;
    }

    public void setPredDataList(List<Double> predDataList) {
        this.predDataList = predDataList;
    }

    public List<Double> getFitDataList() {
        return fitDataList;
    }

    public void setFitDataList(List<Double> fitDataList) {
        this.fitDataList = fitDataList;
    }

    public List<Double> getConfidenceMinList() {
        return confidenceMinList;
    }

    public void setConfidenceMinList(List<Double> confidenceMinList) {
        this.confidenceMinList = confidenceMinList;
    }

    public List<Double> getConfidenceMaxList() {
        return confidenceMaxList;
    }

    public void setConfidenceMaxList(List<Double> confidenceMaxList) {
        this.confidenceMaxList = confidenceMaxList;
    }

    public List<JSONObject> getCorrList() {
        return corrList;
    }

    public void setCorrList(List<JSONObject> corrList) {
        this.corrList = corrList;
    }

    public String getMae() {
        return mae;
    }

    public void setMae(String mae) {
        this.mae = mae;
    }

    public String getMse() {
        return mse;
    }

    public void setMse(String mse) {
        this.mse = mse;
    }

    public String getRmse() {
        return rmse;
    }

    public void setRmse(String rmse) {
        this.rmse = rmse;
    }

    public String getR2() {
        return r2;
    }

    public void setR2(String r2) {
        this.r2 = r2;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDimHash() {
        return dimHash;
    }

    public void setDimHash(String dimHash) {
        this.dimHash = dimHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<String> getPredIndexNameList() {
        return predIndexNameList;
    }

    public void setPredIndexNameList(List<String> predIndexNameList) {
        this.predIndexNameList = predIndexNameList;
    }
}
