package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;

public class FillRowValueParameter {
    private AnalyseColTypeGroup analyseColTypeGroup;
    private Map<String, Object[]> analyseDataMap;
    private List<String> colKeyList;
    private Object colKeys;
    private Object colSettingMap;
    private Object datasetId;
    private Map<String, List<PropertyObj>> dimProperties;
    private Map<String, Map<String, String>> hasAdjustMemberMap;
    private Object insertEntryKeys;
    private String mainDimKey;
    private String mainMember;
    private Object metricScale;
    private IModelCacheHelper modelCacheHelper;
    private Object newEntryRows;
    private Object redRolCols;
    private List<String> rowDimKeys;
    private MemberShowType showType;
    private int unit;
    private boolean expand;
    private boolean showSqe;

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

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

    public Object getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Object datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, List<PropertyObj>> getDimProperties() {
        return dimProperties;
    }

    public void setDimProperties(Map<String, List<PropertyObj>> dimProperties) {
        this.dimProperties = dimProperties;
    }

    public Map<String, Map<String, String>> getHasAdjustMemberMap() {
        return hasAdjustMemberMap;
    }

    public void setHasAdjustMemberMap(Map<String, Map<String, String>> hasAdjustMemberMap) {
        this.hasAdjustMemberMap = hasAdjustMemberMap;
    }

    public Object getInsertEntryKeys() {
        return insertEntryKeys;
    }

    public void setInsertEntryKeys(Object insertEntryKeys) {
        this.insertEntryKeys = insertEntryKeys;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public void setMainDimKey(String mainDimKey) {
        this.mainDimKey = mainDimKey;
    }

    public String getMainMember() {
        return mainMember;
    }

    public void setMainMember(String mainMember) {
        this.mainMember = mainMember;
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

    public Object getNewEntryRows() {
        return newEntryRows;
    }

    public void setNewEntryRows(Object newEntryRows) {
        this.newEntryRows = newEntryRows;
    }

    public Object getRedRolCols() {
        return redRolCols;
    }

    public void setRedRolCols(Object redRolCols) {
        this.redRolCols = redRolCols;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public void setShowType(MemberShowType showType) {
        this.showType = showType;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isShowSqe() {
        return showSqe;
    }

    public void setShowSqe(boolean showSqe) {
        this.showSqe = showSqe;
    }

}
