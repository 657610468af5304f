/*
 * Reads fixed columns from apply-bill entry rows stored as Object arrays, and groups detail rows
 * for later lookup. Fixed-column positions come from ApplyBillConstant.fixEntityTableKey by suffix
 * match, with built-in defaults when no key matches. initDetailDataGroup must run first on a
 * DetailMembBillData: it stores the rows and per-row status on that object and keeps each row's
 * member codes in a weak map. getDetailRowDataIndex then reads that map to find rows by member
 * code. The helper is a lazily created singleton, so the map is shared by all callers.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 申请单分录行数据（Object[]）的读取与分组。每行先是 ApplyBillConstant.fixEntityTableKey 的固定列
 * （行 id、单据类型、单据编号、行数据类型、创建时间、修改时间…），然后是模板列，按 EntryTemplateConfig.getColumnIndex 定位。
 */
public class ApplyBillAggHelper {

    /**
     * Fallback positions used when no fixed key ends with the searched suffix.
     */
    private static final int DEFAULT_ID_INDEX = 0;
    private static final int DEFAULT_BILL_NUMBER_INDEX = 2;
    private static final int DEFAULT_DATA_TYPE_INDEX = 3;

    private static class InnerClass {
        private static final ApplyBillAggHelper instance = new ApplyBillAggHelper();
    }

    public static ApplyBillAggHelper getInstance() {
        return InnerClass.instance;
    }

    /**
     * initDetailDataGroup 时记下的每行维度列的成员编码（列 key -> 成员编码），供按成员编码查找行使用
     */
    private final Map<DetailMembBillData, List<Map<String, String>>> rowMemberNumbers =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ApplyBillAggHelper() {
    }

    /**
     * 固定列中名称以 suffix 结尾的列的位置，找不到时为 defaultIndex
     */
    private int fixIndex(String suffix, int defaultIndex) {
        // The first key whose lower-cased name ends with the suffix wins, so the search for id
        // stops at the first key ending in id.
        String[] keys = ApplyBillConstant.fixEntityTableKey;
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null && keys[i].toLowerCase().endsWith(suffix)) {
                    return i;
                }
            }
        }
        return defaultIndex;
    }

    private Object get(Object[] rowData, int index) {
        // A null row or an out-of-range index, including the -1 used for absent columns, reads as
        // null instead of throwing.
        return rowData == null || index < 0 || index >= rowData.length ? null : rowData[index];
    }

    private Timestamp toTimestamp(Object value) {
        // Accepts a Timestamp, any java.util.Date, or a number taken as epoch milliseconds;
        // anything else, such as a string, yields null.
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        return null;
    }

    /**
     * 行 id
     */
    public Long getRowId(Object[] rowData) {
        // A numeric cell is converted with longValue; any other non-null value is parsed from its
        // text, so a non-numeric string throws NumberFormatException.
        Object value = get(rowData, fixIndex("id", DEFAULT_ID_INDEX));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /**
     * 行所属的单据编号
     */
    public String getBillNumberOnRow(Object[] rowData) {
        Object value = get(rowData, fixIndex("billnumber", DEFAULT_BILL_NUMBER_INDEX));
        return value == null ? null : value.toString();
    }

    /**
     * 行数据类型（EntityRowDataType 的编码）
     */
    public String getRowDataType(Object[] rowData) {
        Object value = get(rowData, fixIndex("datatype", DEFAULT_DATA_TYPE_INDEX));
        return value == null ? null : value.toString();
    }

    /**
     * 行的创建时间
     */
    public Timestamp getCreateTime(Object[] rowData) {
        return toTimestamp(get(rowData, fixIndex("createdate", -1)));
    }

    /**
     * 行的修改时间，没有修改时间时取创建时间
     */
    public Timestamp getModifTime(Object[] rowData) {
        Timestamp time = toTimestamp(get(rowData, fixIndex("modifydate", -1)));
        // Example: when the modify-date cell is null, the creation time is returned, and when that
        // is also missing the result is null.
        return time == null ? getCreateTime(rowData) : time;
    }

    /**
     * 分组全部行：记录每行（按维度成员 id 组合为键）的位置与是否明细行；明细行按非树形维度的成员 id 组合分组，
     * 收集组内其余维度列的成员 id。返回 分组键（非树形维度成员 id 以逗号连接）-> 列 key -> 成员 id。
     */
    public Map<String, Map<String, Set<Long>>> initDetailDataGroup(DetailMembBillData sourceData, List<Object[]> allRowData,
                                                                   IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                                                   BigDecimal unit, EntryTemplateConfig templateConfig) {
        // Null lists become empty ones, so a null row list stores no rows and returns no groups;
        // templateConfig and its column index must not be null.
        List<Object[]> rows = allRowData == null ? new ArrayList<>(0) : allRowData;
        List<String> dimKeys = templateConfig.getDimKeysList() == null ? new ArrayList<>(0) : templateConfig.getDimKeysList();
        List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys() == null ? new ArrayList<>(0) : templateConfig.getNotTreeDimKeys();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();

        // Keyed by the row's member ids joined with commas; two rows with the same ids share one
        // key, and the later row's status replaces the earlier one.
        Map<String, RowDataStatus> detailRowStatus = new LinkedHashMap<>(rows.size());
        Map<String, Map<String, Set<Long>>> groups = new LinkedHashMap<>(16);
        // Indexed by row position, parallel to the rows, so the row index saved in RowDataStatus
        // can find a row's codes later.
        List<Map<String, String>> numbers = new ArrayList<>(rows.size());
        Map<String, Dimension> dimensionCache = new HashMap<>(16);
        for (int index = 0; index < rows.size(); index++) {
            Object[] rowData = rows.get(index);
            // Example: dimKeys [a, b] with cells 101 and 202 give the row key 101,202; a null cell
            // in b gives 101,null.
            StringBuilder rowKey = new StringBuilder();
            Map<String, String> rowNumbers = new HashMap<>(dimKeys.size());
            for (String key : dimKeys) {
                Object memberId = get(rowData, columnIndex.getOrDefault(key, -1));
                if (rowKey.length() > 0) {
                    rowKey.append(',');
                }
                rowKey.append(memberId);
                String dimNumber = columnMapDimNum == null ? null : columnMapDimNum.get(key);
                // A member code is recorded only when the column maps to a dimension, the cell is
                // numeric and the cache finds the member in that dimension's view; otherwise the
                // key is absent from rowNumbers.
                if (dimNumber != null && memberId instanceof Number && modelCacheHelper != null) {
                    Dimension dimension = dimensionCache.computeIfAbsent(dimNumber, modelCacheHelper::getDimension);
                    Member member = dimension == null ? null
                            : dimension.getMember(viewIds == null ? null : viewIds.get(dimNumber), ((Number) memberId).longValue());
                    if (member != null) {
                        rowNumbers.put(key, member.getNumber());
                    }
                }
            }
            numbers.add(rowNumbers);
            // Status is recorded for every row, detail or not, but only detail rows go on to
            // grouping.
            boolean isDetail = EntityRowDataType.isDetailData(getRowDataType(rowData));
            RowDataStatus status = new RowDataStatus();
            status.setRowIndex(index);
            status.setDetail(isDetail);
            detailRowStatus.put(rowKey.toString(), status);
            if (!isDetail) {
                continue;
            }
            // Example: with notTreeDimKeys [b], a detail row a=101, b=202 goes into group 202,
            // whose set for a gains 101; a second detail row a=103, b=202 makes that set {101,
            // 103}.
            StringBuilder groupKey = new StringBuilder();
            for (String key : notTreeDimKeys) {
                if (groupKey.length() > 0) {
                    groupKey.append(',');
                }
                groupKey.append(get(rowData, columnIndex.getOrDefault(key, -1)));
            }
            Map<String, Set<Long>> groupMembers = groups.computeIfAbsent(groupKey.toString(), k -> new HashMap<>(16));
            for (String key : dimKeys) {
                // Non-tree dimensions already form the group key, so only the other dimension
                // columns collect ids, and only from numeric cells.
                if (notTreeDimKeys.contains(key)) {
                    continue;
                }
                Object memberId = get(rowData, columnIndex.getOrDefault(key, -1));
                if (memberId instanceof Number) {
                    groupMembers.computeIfAbsent(key, k -> new HashSet<>(16)).add(((Number) memberId).longValue());
                }
            }
        }
        // Calling again for the same object replaces the stored rows, status and codes.
        sourceData.setAllRowData(rows);
        sourceData.setDetailRowStatus(detailRowStatus);
        rowMemberNumbers.put(sourceData, numbers);
        return groups;
    }

    /**
     * 明细行中维度列成员编码与 dimMembNums（列 key -> 成员编码）全部一致的行的位置
     */
    public List<Integer> getDetailRowDataIndex(Map<String, String> dimMembNums, List<String> dimKeysList,
                                               Map<String, Integer> columnIndex, DetailMembBillData detailMembBillData) {
        List<Integer> result = new ArrayList<>(16);
        // Without an earlier initDetailDataGroup call for this object there are no codes, and the
        // result is empty.
        List<Map<String, String>> numbers = rowMemberNumbers.get(detailMembBillData);
        if (numbers == null || detailMembBillData.getDetailRowStatus() == null) {
            return result;
        }
        // Walks the status map, so a row whose key was overwritten by a later row with the same
        // ids is never returned.
        for (RowDataStatus status : detailMembBillData.getDetailRowStatus().values()) {
            if (!status.isDetail() || status.getRowIndex() >= numbers.size()) {
                continue;
            }
            Map<String, String> rowNumbers = numbers.get(status.getRowIndex());
            boolean match = true;
            for (Map.Entry<String, String> entry : dimMembNums.entrySet()) {
                // Criteria whose key is outside dimKeysList or columnIndex are ignored, so an
                // empty or fully ignored dimMembNums matches every detail row.
                if (entry.getKey() == null || !dimKeysList.contains(entry.getKey()) || !columnIndex.containsKey(entry.getKey())) {
                    continue;
                }
                // Objects.equals lets a null wanted code match a row that has no recorded code for
                // that column.
                if (!java.util.Objects.equals(entry.getValue(), rowNumbers.get(entry.getKey()))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add(status.getRowIndex());
            }
        }
        // The status map keeps the order in which each key was first inserted, so sorting is what
        // puts the row positions in ascending order.
        Collections.sort(result);
        return result;
    }
}
