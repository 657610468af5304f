/*
 * Carries the inputs for filling row values in one object. These are the column grouping from
 * AnalyseColTypeGroup, row data keyed by string, column keys and their order, SchemeColSetting
 * entries by id, dimension properties, adjustment members, row dimension keys, and display options
 * such as scale, unit and member show type. Nothing is computed here, and each setter stores its
 * argument by reference. colKeyList and redRolCols start as empty collections, the other object
 * fields start null, and the primitives start at 0 or false.
 */
package kd.epm.eb.common.execanalyse;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;

public class FillRowValueParameter {
    /**
     * Only a reference is kept, so add calls made on this AnalyseColTypeGroup after
     * setAnalyseColTypeGroup are visible through the getter.
     */
    private AnalyseColTypeGroup analyseColTypeGroup;
    /**
     * Each value is an Object array. This class fixes neither its length nor what each element
     * means, so readers must match whatever filled the map.
     */
    private Map<String, Object[]> analyseDataMap;
    /**
     * Created empty, so getColKeyList is non-null unless setColKeyList(null) has been called.
     */
    private List<String> colKeyList = new ArrayList<>();
    private Map<String, String> colKeys;
    /**
     * Keyed by SchemeColSetting id, the same long that AnalyseColTypeGroup.addFormulaInfo stores
     * per formula column. A formula column key can therefore reach its setting in two lookups: key
     * to id in formulaMap, then id to setting here.
     */
    private Map<Long, SchemeColSetting> colSettingMap;
    /**
     * This is a boxed Long and may be null, so unboxing it without a check throws
     * NullPointerException.
     */
    private Long datasetId;
    private Map<String, List<PropertyObj>> dimProperties;
    /**
     * A two-level map. get returns null for an outer key with no inner map, so lookups need a null
     * check at each level.
     */
    private Map<String, Map<String, String>> hasAdjustMemberMap;
    private List<String> insertEntryKeys;
    /**
     * Has the same name and type as AnalyseExportParameter.mainDimKey, but the two are separate
     * fields with no link between them.
     */
    private String mainDimKey;
    private String mainMember;
    private int metricScale;
    private IModelCacheHelper modelCacheHelper;
    /**
     * The int array is stored as given. Writes to it after setNewEntryRows show through
     * getNewEntryRows.
     */
    private int[] newEntryRows;
    /**
     * Because this is a LinkedHashMap, iterating it returns row indexes in the order they were
     * put, not in sorted order. It starts empty.
     */
    private Map<Integer, List<String>> redRolCols = new LinkedHashMap<>();
    private List<String> rowDimKeys;
    private MemberShowType showType;
    /**
     * A plain int code rather than the UnitEnum used by ExecuteAnalyseShowSetting. This class does
     * no conversion between the two.
     */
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

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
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

    public List<String> getInsertEntryKeys() {
        return insertEntryKeys;
    }

    public void setInsertEntryKeys(List<String> insertEntryKeys) {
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

    public int[] getNewEntryRows() {
        return newEntryRows;
    }

    public void setNewEntryRows(int[] newEntryRows) {
        this.newEntryRows = newEntryRows;
    }

    public Map<Integer, List<String>> getRedRolCols() {
        return redRolCols;
    }

    public void setRedRolCols(Map<Integer, List<String>> redRolCols) {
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
