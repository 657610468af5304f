package kd.epm.eb.common.execanalyse;

import java.util.Map;
import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class UpdateRowUnitParameter {
    private Map<String, Object[]> analyseDataMap;
    private List<String> colKeyList;
    private Object colKeys;
    private Object colSettingMap;
    private Object dataSetId;
    private Object metricScale;
    private IModelCacheHelper modelCacheHelper;
    private List<String> rowControlKeys;
    private int unit;
    private boolean showSqe;

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public void setAnalyseDataMap(Map<String, Object[]> analyseDataMap) {
        this.analyseDataMap = analyseDataMap;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public Object getColKeys() {
        return colKeys;
    }

    public void setColKeys(Object colKeys) {
        this.colKeys = colKeys;
    }

    public Object getColSettingMap() {
        return colSettingMap;
    }

    public void setColSettingMap(Object colSettingMap) {
        this.colSettingMap = colSettingMap;
    }

    public Object getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Object dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Object getMetricScale() {
        return metricScale;
    }

    public void setMetricScale(Object metricScale) {
        this.metricScale = metricScale;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public List<String> getRowControlKeys() {
        return rowControlKeys;
    }

    public void setRowControlKeys(List<String> rowControlKeys) {
        this.rowControlKeys = rowControlKeys;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isShowSqe() {
        return showSqe;
    }

    public void setShowSqe(boolean showSqe) {
        this.showSqe = showSqe;
    }

}
