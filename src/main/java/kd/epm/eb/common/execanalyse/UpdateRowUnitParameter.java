/*
 * Holds row data keyed by string, column keys and their order, SchemeColSetting entries by id, a
 * data set id, a metric scale, a model cache helper, row control keys, an int unit and a showSqe
 * flag. Several fields repeat those of FillRowValueParameter with the same types, though the id is
 * spelled dataSetId here. Setters store arguments by reference and do no checks.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.Map;
import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class UpdateRowUnitParameter {
    private Map<String, Object[]> analyseDataMap;
    /**
     * Created empty, so getColKeyList is non-null until a caller sets null.
     */
    private List<String> colKeyList = new ArrayList<>();
    private Map<String, String> colKeys;
    private Map<Long, SchemeColSetting> colSettingMap;
    /**
     * A boxed Long that is null until set, unlike the primitive metricScale and unit, which read
     * 0.
     */
    private Long dataSetId;
    private int metricScale;
    private IModelCacheHelper modelCacheHelper;
    /**
     * Order and duplicates are kept exactly as the caller supplied them.
     */
    private List<String> rowControlKeys;
    /**
     * An int code rather than UnitEnum. This class does no mapping between the two.
     */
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

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public Map<Long, SchemeColSetting> getColSettingMap() {
        return colSettingMap;
    }

    public void setColSettingMap(Map<Long, SchemeColSetting> colSettingMap) {
        this.colSettingMap = colSettingMap;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public int getMetricScale() {
        return metricScale;
    }

    public void setMetricScale(int metricScale) {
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
