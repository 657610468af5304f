/*
 * Builds OLAP query requests for a dynamic template and writes the returned values back into its
 * first sheet. The constructor restores the spread manager from the page cache. buildQueryRequest
 * then gathers the dimension members of the view area's unrefreshed rows through getAllDimMember
 * and makes either one request or one request per row-partition and column-partition pair.
 * processResult walks the same rows and value columns, matches each cell's member key against the
 * returned BGCells and sets the scaled values. getMemberAndViewMap and getRowDim resolve the
 * members behind a single cell.
 */
package kd.epm.eb.business.analysiscanvas.query.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.CellConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 动态模板
 *
 */
public class DynamicReportService extends AbstractReportService {


    /**
     * initSpreadManager runs right after super, so spreadManager is set before any other method
     * here reads it; none of them check it for null.
     */
    public DynamicReportService(String itemId,
                                AnalysisCanvasBox canvasBox,
                                ReportModel reportModel,
                                ITemplateModel templateModel,
                                IFormView formView) {
        super(itemId, canvasBox, reportModel, templateModel, formView);
        this.initSpreadManager();
    }

    @Override
    protected final void initSpreadManager() {
        // The cache key joins a fixed prefix with pageCacheKeySuffix, the same suffix
        // getRefreshedRows is called with.
        String serial = getFormView().getPageCache().get("spreadManagerCacheKey" + pageCacheKeySuffix);
        spreadManager = EbSpreadManagerSerializerUtil.read(serial);
    }

    @Override
    protected List<AlgoCalcRequest> buildQueryRequest(AnalysisContext analysisContext, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        if (templateModel == null) {
            return null;
        }
        List<AlgoCalcRequest> calcRequestList = new LinkedList<>();
        Map<String, Long> viewMap = new HashMap<>(16);
        Map<String, Long> templateViewMap = spreadManager.getDimemsionViews();

        //获取填报范围内的维度成员
        Map<String, Set<CellDimMember>> allDimensionMembers = getAllDimMember(viewArea);
        if (MapUtils.isEmpty(allDimensionMembers)) {
            return null;
        } else {
            // An underscore in any view-map key selects the per-partition path. For example, keys
            // {"A", "B_x"} take that path, while {"A", "B"} build a single request.
            boolean isNeedPartition = templateViewMap != null &&
                    templateViewMap.keySet().stream().anyMatch(k -> k.contains("_"));
            if (isNeedPartition) {
                List<String> rowDimNums = templateModel.getAreaRangeEntry().getRowdimensions().stream()
                        .map(IBaseEntry::getNumber).collect(Collectors.toList());
                List<String> colDimNums = templateModel.getAreaRangeEntry().getColdimensions().stream()
                        .map(IBaseEntry::getNumber).collect(Collectors.toList());
                // Boolean.TRUE.equals treats a null flag as false, so the metric dimension is
                // handled as a column dimension when the flag is unset.
                boolean isMetricInRow = Boolean.TRUE.equals(templateModel.getAreaRangeEntry().isMetricInRow());
                Map<String, Map<String, List<CellDimMember>>> rowPartitionByDimNumMap = new HashMap<>(16);
                Map<String, Map<String, List<CellDimMember>>> rowPartitionByPartNumMap = new HashMap<>(16);
                Map<String, Map<String, List<CellDimMember>>> colPartitionByDimNumMap = new HashMap<>(16);
                Map<String, Map<String, List<CellDimMember>>> colPartitionByPartNumMap = new HashMap<>(16);
                Map<String, String> pageViewDimMemMap = new HashMap<>(16);
                //获取行、列分区和选择页维度
                for (Map.Entry<String, Set<CellDimMember>> entry : allDimensionMembers.entrySet()) {
                    // Each dimension goes to exactly one bucket: rows, columns or page. Row and
                    // column members are grouped by partition, and a null partition is grouped
                    // under "".
                    if (rowDimNums.contains(entry.getKey()) || (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && isMetricInRow)) {
                        rowPartitionByDimNumMap.put(entry.getKey(),
                                entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getPartition() == null ? "" : e.getPartition()))
                        );
                    } else if (colDimNums.contains(entry.getKey()) || (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && !isMetricInRow)) {
                        colPartitionByDimNumMap.put(entry.getKey(),
                                entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getPartition() == null ? "" : e.getPartition()))
                        );
                    } else {
                        //选择页维度
                        if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                            // A page dimension contributes only the first member its set's
                            // iterator yields, and its view id is looked up with a null partition.
                            pageViewDimMemMap.put(entry.getKey(), entry.getValue().iterator().next().getDimMemberNumber());
                            viewMap.put(entry.getKey(), DimensionViewServiceHelper.getViewId(templateViewMap, entry.getKey(), null));
                        } else {
                            throw new AnalysisCanvasException(ResManager.loadResFormat("编码为：%1 的维度无有效成员，报表为空。",
                                    "DynamicReportService_1", "epm-eb-business", entry.getKey()));
                        }
                    }
                }

                // Re-keys from dimension→partition→members to partition→dimension→members. For
                // example, {A:{p:[a1], "":[a2]}, B:{p:[b1]}} becomes {p:{A:[a1], B:[b1]},
                // "":{A:[a2]}}. This gives each partition every row dimension that has members in
                // it.
                for (Map.Entry<String, Map<String, List<CellDimMember>>> entry : rowPartitionByDimNumMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    for (Map.Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
                        String partNumber = partEntry.getKey();
                        Map<String, List<CellDimMember>> allDimMemInPartition = rowPartitionByPartNumMap.get(partNumber);
                        allDimMemInPartition = rowPartitionByPartNumMap.computeIfAbsent(partNumber, k -> new HashMap<>(16));
                        allDimMemInPartition.put(dimNumber, partEntry.getValue());
                    }
                }
                // Same pivot for column dimensions, so the nested loops below can pair whole row
                // partitions with whole column partitions.
                for (Map.Entry<String, Map<String, List<CellDimMember>>> entry : colPartitionByDimNumMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    for (Map.Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
                        String partNumber = partEntry.getKey();
                        Map<String, List<CellDimMember>> allDimMemInPartition = colPartitionByPartNumMap.get(partNumber);
                        allDimMemInPartition = colPartitionByPartNumMap.computeIfAbsent(partNumber, k -> new HashMap<>(16));
                        allDimMemInPartition.put(dimNumber, partEntry.getValue());
                    }
                }

                // One request is built for every row-partition × column-partition pair, so 2 row
                // and 3 column partitions give 6 requests. If either side has no partitions, no
                // request is built and an empty list is returned.
                for (Map.Entry<String, Map<String, List<CellDimMember>>> rowEntry : rowPartitionByPartNumMap.entrySet()) {
                    String rowPartition = rowEntry.getKey();
                    Map<String, List<CellDimMember>> rowDimMemMap = rowEntry.getValue();
                    // viewMap is one map shared by every iteration. Row dimensions get their view
                    // for the current row partition here, and column dimensions get theirs just
                    // before each request. Entries written for an earlier partition stay in the
                    // map until overwritten.
                    rowDimMemMap.keySet().forEach(dimNum -> {
                        Long l = viewMap.put(dimNum, DimensionViewServiceHelper.getViewId(templateViewMap, dimNum, rowPartition));
                    });

                    for (Map.Entry<String, Map<String, List<CellDimMember>>> colEntry : colPartitionByPartNumMap.entrySet()) {
                        String colPartition = colEntry.getKey();
                        Map<String, List<CellDimMember>> colDimMemMap = colEntry.getValue();
                        // memberInfo is rebuilt for each pair from the row members, column members
                        // and page members. The buckets never share a dimension, so no put
                        // overwrites another, and collecting into sets collapses repeated member
                        // numbers.
                        Map<String, Set<String>> memberInfo = new HashMap<>(16);
                        rowDimMemMap.forEach((k, v) -> {
                            Set set = memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                        });
                        colDimMemMap.forEach((k, v) -> {
                            Set set = memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                        });
                        pageViewDimMemMap.forEach((k, v) -> {
                            //选择页维度
                            Set set = memberInfo.put(k, Sets.newHashSet(v));
                        });

                        colDimMemMap.keySet().forEach(dimNum -> {
                            Long l = viewMap.put(dimNum, DimensionViewServiceHelper.getViewId(templateViewMap, dimNum, colPartition));
                        });
                        // The same viewMap instance is passed on every call and is then changed by
                        // later iterations.
                        calcRequestList.add(buildCalcRequest(analysisContext, optType, memberInfo, viewMap, calcParam));
                    }
                }
            } else {//无辅助维度
                // Without partitions every dimension must have at least one member, otherwise the
                // build stops with an exception. The template view map is passed as it is.
                Map<String, Set<String>> memberInfo = new HashMap<>(16);
                for (Map.Entry<String, Set<CellDimMember>> entry : allDimensionMembers.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().size() > 0) {
                        memberInfo.put(entry.getKey(), entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                    } else {
                        throw new AnalysisCanvasException(ResManager.loadResFormat("编码为：%1 的维度无有效成员，报表为空。",
                                "DynamicReportService_1", "epm-eb-business", entry.getKey()));
                    }
                }
                calcRequestList.add(buildCalcRequest(analysisContext, optType, memberInfo, templateViewMap, calcParam));
                return calcRequestList;
            }
        }
        // Reached only from the partition path.
        return calcRequestList;
    }

    /**
     * @description 获取刷新范围内所有的维度成员，包含范围外公式中的维度成员，如1+年时间维度
     */
    private Map<String, Set<CellDimMember>> getAllDimMember(OlapQuerySync.ViewArea viewArea) {
        // For each unrefreshed row in the view area, the i-th entry of the row's member list goes
        // into the i-th set of rowDimMemList. Column members are gathered the same way, so index i
        // always pairs a member set with the i-th partition dimension number.
        Set<Integer> refreshedRows = getRefreshedRows(pageCacheKeySuffix);
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<String> rowDimNumList = spreadManager.getRowpartitionDims();
        List<String> colDimNumList = spreadManager.getColpartitionDims();
        List<Set<CellDimMember>> rowDimMemList = new ArrayList<>(16);
        List<Set<CellDimMember>> colDimMemList = new ArrayList<>(16);
        rowDimNumList.forEach(e -> {
            rowDimMemList.add(new HashSet(16));
        });
        colDimNumList.forEach(e -> {
            colDimMemList.add(new HashSet(16));
        });
        boolean needQuery = false;
        // Both ends of the view area are inclusive.
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            if (refreshedRows.contains(row)) {// 刷新的
                continue;
            }
            needQuery = true;
            List<CellDimMember> rowDimMemberList = spreadManager.getRowpartitionDimMems().get(row);
            if (rowDimMemberList == null || rowDimMemberList.size() == 0) {
                continue;
            }
            for (int i = 0; i < rowDimMemberList.size(); i++) {
                if (rowDimMemberList.get(i) != null) {
                    rowDimMemList.get(i).add(rowDimMemberList.get(i));
                }
            }
            // Value columns run from the value-area start up to getRealMaxCols, excluding the end.
            // Column members do not depend on the row, so their sets are just refilled with the
            // same members on later rows.
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                List<CellDimMember> colDimMemberList = spreadManager.getColpartitionDimMems().get(col);
                if (colDimMemberList == null || colDimMemberList.size() == 0) {
                    continue;
                }
                for (int i = 0; i < colDimMemberList.size(); i++) {
                    if (colDimMemberList.get(i) != null) {
                        colDimMemList.get(i).add(colDimMemberList.get(i));
                    }
                }
            }
        }
        // needQuery stays false when every row in range is refreshed or the range is empty, and
        // buildQueryRequest treats the null result as nothing to query.
        if (!needQuery){
            return null;
        }
        //所有刷新范围的维度成员
        Map<String, Set<CellDimMember>> allDimMembers = new HashMap<>(16);
        for (int i = 0; i < rowDimNumList.size(); i++) {
            allDimMembers.put(rowDimNumList.get(i), rowDimMemList.get(i));
        }
        // Column sets are put after row sets, so a dimension number listed on both sides keeps its
        // column members.
        for (int i = 0; i < colDimNumList.size(); i++) {
            allDimMembers.put(colDimNumList.get(i), colDimMemList.get(i));
        }
        //加入公式等中的维度成员
        Map<String, Set<String>> allDimensionWithMemberStr = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(
                ObjectSerialUtil.toByteSerialized(spreadManager.getAlldimensionWithMembers()));
        // computeIfAbsent adds only dimensions not already taken from the grid. Formula and page
        // dimensions get their full member lists, while grid dimensions keep just the members seen
        // in unrefreshed rows.
        for (Map.Entry<String, Set<String>> entry : allDimensionWithMemberStr.entrySet()) {
            allDimMembers.computeIfAbsent(entry.getKey(), f -> {
                return toSetCellDimMember(entry.getValue());
            });
        }

        // Runs last so it sees both the grid dimensions and the extra ones.
        fillMissDimensionInCellDimMember(allDimMembers);
        return allDimMembers;
    }

    @Override
    protected List<Map<String, Object>> processResult(List<BGCell> bgCellList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

        if (CollectionUtils.isEmpty(bgCellList)) {
            return null;
        }
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<MembersKey, BGCell> keyBGCellMap = CellConvertUtils.convertToMap(bgCellList, sortedDimList);
        //刷新的行
        Set<Integer> refreshedRows = getRefreshedRows(pageCacheKeySuffix);
        BigDecimal unit = getDataUnit(templateModel);
        List<Map<String, Object>> parameters = new ArrayList<>(keyBGCellMap.size());

        ISheet sheet = spreadManager.getEbook().getSheet(0);

        List<String> rowDimList = spreadManager.getRowpartitionDims();
        List<String> colDimList = spreadManager.getColpartitionDims();

        //对每一行进行遍历
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            // Skips the same refreshed rows that getAllDimMember skipped, so only the queried rows
            // are written.
            if (refreshedRows.contains(row)) {// 刷新的
                continue;
            }
            List<CellDimMember> rowDimMemberList = spreadManager.getRowpartitionDimMems().get(row);
            if (rowDimMemberList == null || rowDimMemberList.size() == 0) {
                continue;
            }

            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                List<CellDimMember> colDimMemberList = spreadManager.getColpartitionDimMems().get(col);
                if (colDimMemberList == null || colDimMemberList.size() == 0) {
                    continue;
                }
                Pair<MembersKey, String> pair = getCellMemberKeyAndMetric(sortedDimList, rowDimList, colDimList, rowDimMemberList, colDimMemberList, null, spreadManager, modelCache, optType, calcParam);
                // A null pair leaves the cell untouched and out of the returned parameters.
                if (pair != null) {
                    MembersKey membersKey = pair.getLeft();
                    String metricType = pair.getRight();

                    // An existing cell is looked up first; getECell is used only when it is
                    // missing.
                    ECell cell = sheet.getECellNotAdd(row, col);
                    if (cell == null) {
                        cell = sheet.getECell(row, col);
                    }
                    BGCell bgCell = keyBGCellMap.get(membersKey);
                    // A cell with no matching BGCell still goes through getValueWithDataUnit and
                    // setValue with a null value, so it is written and packaged as well.
                    Object newValue = null;
                    if (bgCell != null) {
                        newValue = bgCell.getValue();
                    }
                    newValue = getValueWithDataUnit(unit, metricType, newValue);
                    cell.setValue(newValue);
                    packageCells(parameters, cell);
                }
            }
        }

        return parameters;
    }

    @Override
    public Pair<Map<String, String>, Map<String, Long>> getMemberAndViewMap(int row, int col) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return null;
        }
        String rowPartition = "";
        String colPartition = "";
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
        //获取维度
        Map<String, CellDimMember> colDimMem = spreadManager.getColpartitionDimMemsByCol(col);
        if (colDimMem != null) {
            dimMemberMap.putAll(colDimMem);
            for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : colDimMem.entrySet()) {
                CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                // The partition kept is the one on the last entry in the map's iteration order,
                // and it stays "" when there are no column members.
                colPartition = cellDimMember.getPartition();
            }
        }
        Map<String, CellDimMember> rowDimMem = spreadManager.getRowpartitionDimMemsByRow(row);
        if (rowDimMem != null) {
            dimMemberMap.putAll(rowDimMem);
            for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowDimMem.entrySet()) {
                CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                rowPartition = cellDimMember.getPartition();
            }
        }
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, value -> value.getValue().getDimMemberNumber(), (o1, o2) -> o2));
        Map<String, String> allDimMap = new HashMap<>(rowColDimMap);
        //查询选择页维度
        Map<String, Set<String>> allDimMembers = spreadManager.getAlldimensionWithMembers();
        // Dimensions not on the cell's row or column take the first member from the spread
        // manager's dimension-member sets, or "" when the set is null or empty.
        for (Map.Entry<String, Set<String>> entry : allDimMembers.entrySet()) {
            String dimNumber = entry.getKey();
            if (!rowColDimMap.containsKey(dimNumber)) {
                String memNumber = "";
                if (entry.getValue() != null && entry.getValue().size() > 0) {
                    memNumber = entry.getValue().iterator().next();
                }
                allDimMap.put(dimNumber, memNumber);
            }
        }
        fillMissDimensionInMap(allDimMap);

        Map<String, Long> viewMap = new HashMap<>(20);
        // Column-partition views are added after row-partition views, so a dimension present in
        // both gets the column view.
        viewMap.putAll(DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), rowPartition));
        viewMap.putAll(DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), colPartition));
        return Pair.of(allDimMap, viewMap);
    }

    @Override
    public Set<String> getRowDim(int row, int col) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return null;
        }
        Map<String, CellDimMember> rowDimMem = spreadManager.getRowpartitionDimMemsByRow(row);
        if (rowDimMem != null) {
            return rowDimMem.keySet();
        }
        return null;
    }
}
