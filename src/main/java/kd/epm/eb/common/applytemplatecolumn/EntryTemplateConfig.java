/*
 * Gathers what one entry template needs: its columns, their indexes and key groupings, dimension
 * numbers for rows and columns, hidden dimension members, business plan tab settings, and ids for
 * the template, model and dataset. Only entryColumns feeds derived data here: each of the three
 * select methods walks it once and returns a new collection, which is empty when entryColumns is
 * null. Every other field is stored and returned as given, with no defaults or copies, so callers
 * share the same collections.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;

public class EntryTemplateConfig {
    private String accountColumnKey;
    private ApplyTemplateSubTotal applyTemplateSubTotal;
    /**
     * A two-level map: an outer string key leads to an inner map of string to Long, the same shape
     * as hiddenDimMemMap, so one such map is kept for each outer key.
     */
    private Map<String,Map<String,Long>> bizPlanHiddenDimMemMap;
    /**
     * rowDimNums is a List, so row dimension numbers keep their order and may repeat, while
     * colDimNums is a Set and holds each number at most once.
     */
    private Set<String> colDimNums;
    /**
     * columnIndex maps a string key to an Integer; only setColumnIndex fills it, and no method
     * here keeps it in step with entryColumns.
     */
    private Map<String,Integer> columnIndex;
    /**
     * currencyColumnKeys, rateColumnKeys, summaryDisplayKeys, modifKeys, aggKeys and
     * detailAtColumn are all string sets, so each holds a key at most once.
     */
    private Set<String> currencyColumnKeys;
    private Long datasetId;
    private List<String> dimKeysList;
    /**
     * The column list that all three select methods read; its elements may be any BaseColumn
     * subclass and are told apart with instanceof.
     */
    private List<BaseColumn> entryColumns;
    private String entryTable;
    private Map<String,Long> hiddenDimMemMap;
    private Long modelId;
    private Set<String> modifKeys;
    private List<String> notTreeDimKeys;
    private String number;
    private String orgColumnKey;
    private List<String> rowDimNums;
    private String subtotalKey;
    private Set<String> summaryDisplayKeys;
    /**
     * templateID, modelId and datasetId are Long ids that stay null until set.
     */
    private Long templateID;
    private Set<String> aggKeys;
    private List<ApplyTemplateBizRange> applyTemplateBizRanges;
    private String bizDetailKey;
    private String bizPlanTabKey;
    private Map<String,String> bizSumColumns;
    /**
     * Maps a string key to a list of strings; like every other collection field here, the lists
     * are held by reference.
     */
    private Map<String,List<String>> bizplanTabKeyFieldsMap;
    private String busPlanDetailKey;
    private String combineDimensionKey;
    private Set<String> detailAtColumn;
    private String name;
    private Set<String> rateColumnKeys;
    private Map<String,String> refDimKeyMap;
    private Map<String,List<String>> rowDimisionAutoUpdateColumnKeys;
    private String unit;

    public String getAccountColumnKey() {
        return accountColumnKey;
    }

    public void setAccountColumnKey(String accountColumnKey) {
        this.accountColumnKey = accountColumnKey;
    }

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return applyTemplateSubTotal;
    }

    public void setApplyTemplateSubTotal(ApplyTemplateSubTotal applyTemplateSubTotal) {
        this.applyTemplateSubTotal = applyTemplateSubTotal;
    }

    public Map<String,Map<String,Long>> getBizPlanHiddenDimMemMap() {
        return bizPlanHiddenDimMemMap;
    }

    public void setBizPlanHiddenDimMemMap(Map<String,Map<String,Long>> bizPlanHiddenDimMemMap) {
        this.bizPlanHiddenDimMemMap = bizPlanHiddenDimMemMap;
    }

    public Set<String> getColDimNums() {
        return colDimNums;
    }

    public void setColDimNums(Set<String> colDimNums) {
        this.colDimNums = colDimNums;
    }

    public Map<String,Integer> getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Map<String,Integer> columnIndex) {
        this.columnIndex = columnIndex;
    }

    public Set<String> getCurrencyColumnKeys() {
        return currencyColumnKeys;
    }

    public void setCurrencyColumnKeys(Set<String> currencyColumnKeys) {
        this.currencyColumnKeys = currencyColumnKeys;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<String> getDimKeysList() {
        return dimKeysList;
    }

    public void setDimKeysList(List<String> dimKeysList) {
        this.dimKeysList = dimKeysList;
    }

    public List<BaseColumn> getEntryColumns() {
        return entryColumns;
    }

    public void setEntryColumns(List<BaseColumn> entryColumns) {
        this.entryColumns = entryColumns;
    }

    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public Map<String,Long> getHiddenDimMemMap() {
        return hiddenDimMemMap;
    }

    public void setHiddenDimMemMap(Map<String,Long> hiddenDimMemMap) {
        this.hiddenDimMemMap = hiddenDimMemMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Set<String> getModifKeys() {
        return modifKeys;
    }

    public void setModifKeys(Set<String> modifKeys) {
        this.modifKeys = modifKeys;
    }

    public List<String> getNotTreeDimKeys() {
        return notTreeDimKeys;
    }

    public void setNotTreeDimKeys(List<String> notTreeDimKeys) {
        this.notTreeDimKeys = notTreeDimKeys;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgColumnKey() {
        return orgColumnKey;
    }

    public void setOrgColumnKey(String orgColumnKey) {
        this.orgColumnKey = orgColumnKey;
    }

    public List<String> getRowDimNums() {
        return rowDimNums;
    }

    public void setRowDimNums(List<String> rowDimNums) {
        this.rowDimNums = rowDimNums;
    }

    public String getSubtotalKey() {
        return subtotalKey;
    }

    public void setSubtotalKey(String subtotalKey) {
        this.subtotalKey = subtotalKey;
    }

    public Set<String> getSummaryDisplayKeys() {
        return summaryDisplayKeys;
    }

    public void setSummaryDisplayKeys(Set<String> summaryDisplayKeys) {
        this.summaryDisplayKeys = summaryDisplayKeys;
    }

    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }

    public Set<String> getAggKeys() {
        return aggKeys;
    }

    public void setAggKeys(Set<String> aggKeys) {
        this.aggKeys = aggKeys;
    }

    public List<ApplyTemplateBizRange> getApplyTemplateBizRanges() {
        return applyTemplateBizRanges;
    }

    public void setApplyTemplateBizRanges(List<ApplyTemplateBizRange> applyTemplateBizRanges) {
        this.applyTemplateBizRanges = applyTemplateBizRanges;
    }

    public String getBizDetailKey() {
        return bizDetailKey;
    }

    public void setBizDetailKey(String bizDetailKey) {
        this.bizDetailKey = bizDetailKey;
    }

    public String getBizPlanTabKey() {
        return bizPlanTabKey;
    }

    public void setBizPlanTabKey(String bizPlanTabKey) {
        this.bizPlanTabKey = bizPlanTabKey;
    }

    public Map<String,String> getBizSumColumns() {
        return bizSumColumns;
    }

    public void setBizSumColumns(Map<String,String> bizSumColumns) {
        this.bizSumColumns = bizSumColumns;
    }

    public Map<String,List<String>> getBizplanTabKeyFieldsMap() {
        return bizplanTabKeyFieldsMap;
    }

    public void setBizplanTabKeyFieldsMap(Map<String,List<String>> bizplanTabKeyFieldsMap) {
        this.bizplanTabKeyFieldsMap = bizplanTabKeyFieldsMap;
    }

    public String getBusPlanDetailKey() {
        return busPlanDetailKey;
    }

    public void setBusPlanDetailKey(String busPlanDetailKey) {
        this.busPlanDetailKey = busPlanDetailKey;
    }

    public String getCombineDimensionKey() {
        return combineDimensionKey;
    }

    public void setCombineDimensionKey(String combineDimensionKey) {
        this.combineDimensionKey = combineDimensionKey;
    }

    public Set<String> getDetailAtColumn() {
        return detailAtColumn;
    }

    public void setDetailAtColumn(Set<String> detailAtColumn) {
        this.detailAtColumn = detailAtColumn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getRateColumnKeys() {
        return rateColumnKeys;
    }

    public void setRateColumnKeys(Set<String> rateColumnKeys) {
        this.rateColumnKeys = rateColumnKeys;
    }

    public Map<String,String> getRefDimKeyMap() {
        return refDimKeyMap;
    }

    public void setRefDimKeyMap(Map<String,String> refDimKeyMap) {
        this.refDimKeyMap = refDimKeyMap;
    }

    public Map<String,List<String>> getRowDimisionAutoUpdateColumnKeys() {
        return rowDimisionAutoUpdateColumnKeys;
    }

    public void setRowDimisionAutoUpdateColumnKeys(Map<String,List<String>> rowDimisionAutoUpdateColumnKeys) {
        this.rowDimisionAutoUpdateColumnKeys = rowDimisionAutoUpdateColumnKeys;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }


    /** The entry columns by key. */
    public Map<String, BaseColumn> selectColumnMap() {
        // A LinkedHashMap keeps the order of entryColumns. If two columns share a key, the later
        // column replaces the earlier one's value but the entry keeps its first position; for
        // example, keys a, b, a yield {a=third column, b=second column}.
        Map<String, BaseColumn> map = new LinkedHashMap<>(16);
        // A null entryColumns gives an empty map rather than null, so callers can iterate the
        // result directly.
        if (entryColumns != null) {
            for (BaseColumn column : entryColumns) {
                // A column with a null key is stored under the null key, which LinkedHashMap
                // allows.
                map.put(column.getKey(), column);
            }
        }
        return map;
    }

    /** Column key to dimension number, for the columns that hold dimension members. */
    public Map<String, String> selectColumnMapDimNum() {
        Map<String, String> map = new LinkedHashMap<>(16);
        if (entryColumns != null) {
            for (BaseColumn column : entryColumns) {
                // RowDimensionColumn is tested first, so a column that is an instance of both
                // types takes this branch; columns of other kinds, such as calculated or date
                // columns, are left out.
                if (column instanceof RowDimensionColumn) {
                    // The value is whatever dimension number the column holds, possibly null; for
                    // example, columns a (DimensionColumn, D1), b (DateColumn) and c
                    // (RowDimensionColumn, D2) give {a=D1, c=D2}.
                    map.put(column.getKey(), ((RowDimensionColumn) column).getDimNumber());
                } else if (column instanceof DimensionColumn) {
                    map.put(column.getKey(), ((DimensionColumn) column).getDimNumber());
                }
            }
        }
        return map;
    }

    /** The entry columns without the "_text" columns that only show a dimension member's name. */
    public List<BaseColumn> selectEntryColumnsNoDimText() {
        // A new list is built on each call, so adding or removing items does not change
        // entryColumns, although the column objects themselves are shared.
        List<BaseColumn> list = new ArrayList<>(16);
        if (entryColumns != null) {
            for (BaseColumn column : entryColumns) {
                // Null keys are kept, and the match is case-sensitive and on the suffix only: from
                // keys org, org_text, ORG_TEXT and null, the columns keyed org and ORG_TEXT and
                // the null-key column are kept.
                if (column.getKey() == null || !column.getKey().endsWith("_text")) {
                    list.add(column);
                }
            }
        }
        return list;
    }
}
