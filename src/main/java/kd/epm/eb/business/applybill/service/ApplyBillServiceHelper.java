/*
 * Loads initial values for an apply bill's entry rows from an OLAP cube, and builds the report
 * check range used to examine those rows. Both getApplyBillInitData overloads turn each value
 * column into its own SelectCommandInfo. Each query is filtered by the column's mapped members,
 * the hidden dimension members and the row dimension members, and is sent through queryOlap. The
 * returned cells are keyed by their row-dimension members, so values from different columns for
 * the same row land in one map. A column that pins a row-dimension member has its cells copied
 * onto the real row members by replace2RealRowDimMember, and a later pass fills that column into
 * rows that lack it. getReportCheckRang reads the detail rows of the raw entity data and merges
 * row, column, hidden, subtotal and default members into one dimension-to-members map, which it
 * pairs with ReportRelation lists of member combinations.
 */
package kd.epm.eb.business.applybill.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

/**
 * Holds no mutable fields; the eager singleton from getInstance and the static logger are shared,
 * and every method builds its own maps per call.
 */
public class ApplyBillServiceHelper {

    private static final ApplyBillServiceHelper instance = new ApplyBillServiceHelper();

    public static ApplyBillServiceHelper getInstance() {
        return instance;
    }

    private static final Log logger = LogFactory.getLog(ApplyBillServiceHelper.class);

    /**
     * 获取申请单列表模板数值
     *
     * @param modelId            模型id
     * @param templateConfigModel 条目列信息
     * @param rowDimLists        条目维度数据
     * @return 初始化数值
     */
    public List<Map<String, Object>> getApplyBillInitData(Long modelId, EntryTemplateConfig templateConfigModel, List<Map<String, String>> rowDimLists) {
        // Returns one map per result row, holding member ids under the template's row-dimension
        // column keys and cube values under the value-column keys. Every elapsed time logged below
        // is measured from startTime, so each figure is cumulative rather than per step.
        long startTime = System.currentTimeMillis();
        // A null or zero modelId, a null template or a null row list throws KDBizException. An
        // empty list passes and is answered by the next check, which runs before get(0) below is
        // reached.
        paramsValidator(modelId, templateConfigModel, rowDimLists);
        Map<String, Map<String, Object>> returnDatas = new HashMap<>(16);
        if (rowDimLists.size() == 0) {
            return new ArrayList<>(returnDatas.values());
        }

        // Model cache from ModelCacheContext; every dimension, member and view lookup in this
        // method goes through it.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);

        long datasetId = templateConfigModel.getDatasetId();

        // The dataset id is mapped to its business model, and that business model's per-dimension
        // view ids serve every member lookup in this method.
        Long busModelid = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);

        Map<String, Long> viewsByBusModel = orCreate.getViewsByBusModel(busModelid);

        // Maps each dimension number to its member numbers: the members named in the passed rows,
        // widened with leaf members for template row-dimension columns that the rows do not
        // mention.
        Map<String, Set<String>> rowDimMap = getRowDimMap(rowDimLists, orCreate, templateConfigModel, busModelid);
        // Holds the positions of the row dimensions in the dataset's dimension list, which is the
        // order getSelectCommandInfo adds query dimensions in; cell member arrays are indexed with
        // these positions. A copy of the key set is passed because the helper empties the set it
        // receives.
        Map<String, Integer> dimNumber2IndexMap = getDimNumber2IndexMap(orCreate.getDimensionList(datasetId), new HashSet<>(rowDimMap.keySet()));

        Map<String, String> dimNum2keyMap = getDimNum2keyMap(orCreate, templateConfigModel);
        // Allowed row combinations, built from the caller's rows; used below to reject cells that
        // match the filters but that no caller row asked for.
        Set<String> dimRelationship = getDimRelationship(rowDimLists, dimNumber2IndexMap);
        // Hidden dimension member ids become member numbers. Each id must resolve in the cache,
        // because getNumber is called directly on the lookup result.
        Map<String, String> hiddenDim2MemMap = templateConfigModel.getHiddenDimMemMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> orCreate.getMember(e.getKey(), viewsByBusModel.get(e.getKey()), e.getValue()).getNumber()));
        // Only category h columns that are measure or dimension-data columns issue a query; every
        // other column is left out of the result.
        List<BaseColumn> measureColumnList = templateConfigModel.getEntryColumns().stream()
                .filter(c -> "h".equals(c.getCategory()) && (c instanceof MeasureColumn || c instanceof DimensionDataColumn))
                .collect(Collectors.toList());

        // Dimensions present in the first row. Every row is expected to carry the same keys, since
        // this set decides which members form the key compared with dimRelationship.
        Set<String> paramNumbers = rowDimLists.get(0).keySet();

        // When a column maps a member of one of these dimensions, that member pins the row member
        // instead of filtering the query.
        Set<String> rowDimNumSet = new HashSet<>(templateConfigModel.getRowDimNums());

        // Column key to its unrewritten cells, kept only for columns that pin a row-dimension
        // member; read by the backfill pass after the loop.
        Map<String, List<IKDCell>> modelDataColsData = new HashMap<>(16);   // 引用了模型取数的字段
        // Column key to the row-dimension members that column pins; the backfill pass uses it to
        // know which dimensions to ignore when matching.
        Map<String, Map<String, String>> allRowDimMemberOnCol = new HashMap<>(16);

        int i = 1;
        for (BaseColumn baseColumn : measureColumnList) {
            String valueKey = baseColumn.getKey();
            // A new query for each column: every dataset dimension, the money measure, and no
            // filters yet.
            SelectCommandInfo queryInfo = getSelectCommandInfo(modelId, datasetId);
            Map<String, String> rowDimMemberOnCol = new HashMap<>(16);
            allRowDimMemberOnCol.put(valueKey, rowDimMemberOnCol);

            List<DataMapDimension> dataMapDimensions = new ArrayList<>(16);
            if (baseColumn instanceof MeasureColumn) {
                dataMapDimensions = ((MeasureColumn) baseColumn).getDataMapDimensions();
            } else if (baseColumn instanceof DimensionDataColumn) {
                dataMapDimensions = ((DimensionDataColumn) baseColumn).getDataMapDimensions();

                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) baseColumn;
                // A dimension-data column whose formula is switched on and non-empty gets no cube
                // query here.
                if (dimensionDataColumn.getOpenCalFormula() && StringUtils.isNotEmpty(dimensionDataColumn.getFormula())) {
                    continue;
                }
            }

            // 处理列上维度成员
            for (DataMapDimension data : dataMapDimensions) {
                String dimNumber = orCreate.getDimension(data.getDimensionId()).getNumber();
                // A member the cache cannot find adds no filter, which can leave the column short
                // of a filter so the coverage check below skips it.
                Member dimMember = orCreate.getMember(dimNumber, viewsByBusModel.get(dimNumber), data.getDimensionRememberId());
                if (dimMember == null) {
                    continue;
                }
                String memNumber = dimMember.getNumber();
                // Example: a column mapped to Account A9, where Account is a row dimension,
                // records Account as A9 and adds no filter; a mapped Period P1 on a non-row
                // dimension becomes a filter.
                if(rowDimNumSet.contains(dimNumber)) {
                    rowDimMemberOnCol.put(dimNumber, memNumber);
                } else {
                    queryInfo.addFilter(dimNumber, new String[]{memNumber});
                }
            }

            // 处理隐藏的维度成员
            for (Map.Entry<String, String> entry : hiddenDim2MemMap.entrySet()) {
                queryInfo.addFilter(entry.getKey(), new String[]{entry.getValue()});
            }

            // Each row dimension is filtered on the member the column pins if there is one,
            // otherwise on every member gathered for it. The query therefore returns the cross
            // product of the per-dimension sets.
            for (Map.Entry<String, Set<String>> entry : rowDimMap.entrySet()) {
                String dimNum = entry.getKey();

                String memberNum = rowDimMemberOnCol.get(dimNum);

                if (memberNum != null) {
                    queryInfo.addFilter(entry.getKey(), new String[]{memberNum});
                } else {
                    queryInfo.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
                }
            }

            // Example: with eight dataset dimensions and filters on seven, 7 < 8, so the column
            // adds no value to any row.
            if (queryInfo.getFilter().size() < queryInfo.getDimensions().size()) {
                // 过滤条件未覆盖全部维度时跳过该列
                continue;
            }

            logger.info("initData: " + queryInfo);

            OlapCommandInfo[] olapCommandInfos = {OlapCommandInfo.of(null, queryInfo)};
            IKDOlapRequest request = KDOlapRequestUtils.of(orCreate, modelId, busModelid, datasetId, null, olapCommandInfos, null, false);
            request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.valueOf(Boolean.TRUE.toString()));

            long prepare = System.currentTimeMillis();
            logger.info("initData: " + i + " prepare data time is " + (prepare - startTime) + " ms");
            List<IKDCell> cells = queryOlap(request);

            long query = System.currentTimeMillis();
            logger.info("initData: " + i + " query data time is " + (query - startTime) + " ms");

            // The raw cells are stored before the rewrite. Example: a column pins Account A9 while
            // the rows hold Account {A1, A2}; a cell at A9 becomes two cells, one at A1 and one at
            // A2, both with the same value.
            if (rowDimMemberOnCol.size() > 0 && cells.size() > 0) {     // 行上有列字段关联
                modelDataColsData.put(valueKey, cells);
                cells = replace2RealRowDimMember(rowDimMemberOnCol, rowDimMap, dimNumber2IndexMap, cells);
            }

            for (IKDCell cell : cells) {
                Object value = cell.getValue().getValue();
                // Null values and zero decimals are skipped, so they never create a row.
                if (value == null || (cell.getValue().isDecimal() && BigDecimal.ZERO.compareTo(((BigDecimal) value)) == 0)) {
                    continue;
                }
                String[] memNumbers = cell.getMeta().getNumber();

                Map<String, Object> data = new LinkedHashMap<>(16);

                // sj joins only the dimensions the caller's rows carry, for the test against
                // dimRelationship. sj2 joins every row dimension and becomes the row key that
                // merges the values of all columns.
                StringJoiner sj = new StringJoiner("!");
                StringJoiner sj2 = new StringJoiner("!");
                for (Map.Entry<String, Integer> entry : dimNumber2IndexMap.entrySet()) {
                    String memNumber = memNumbers[entry.getValue()];
                    // The row map stores member ids, not numbers, under each dimension's column
                    // key; the backfill pass casts them back to Long.
                    data.put(dimNum2keyMap.get(entry.getKey()), orCreate.getMember(entry.getKey(), viewsByBusModel.get(entry.getKey()), memNumber).getId());
                    sj2.add(memNumber);
                    if (paramNumbers.contains(entry.getKey())) {
                        sj.add(memNumber);
                    }
                }

                // Example: rows E1/A1 and E2/A2 give the filters {E1, E2} by {A1, A2}. A cell at
                // E1/A2 matches those filters but no caller row, so it is dropped.
                if (!dimRelationship.contains(sj.toString())) {
                    continue;
                }

                // The first column to reach a row key supplies that row's map, and later columns
                // add their value to it. If two cells in one column share a key, the second
                // overwrites the first.
                Map<String, Object> map = returnDatas.computeIfAbsent(sj2.toString(), v -> data);
                map.put(valueKey, value);
            }
        }

        // Backfill: a row that got no value from a pinning column takes one from that column's raw
        // cells, provided their members agree on every row dimension the column does not pin.
        if (modelDataColsData.size() > 0) {
            modelDataColsData.forEach((colKey, refCells) -> {
                // The dimensions this column pins; they are excluded from the match key.
                Set<String> refRowDimNums = allRowDimMemberOnCol.get(colKey).keySet();
                Map<String, List<Map<String, Object>>> notCurrentColValMap = new HashMap<>(16);
                returnDatas.values().forEach(valMap -> {
                    if (!valMap.containsKey(colKey)) {
                        StringBuilder sb = new StringBuilder();
                        // The match key joins the member numbers of the unpinned dimensions with
                        // commas, e.g. E1,P2, when Account is pinned. Both keys are built by
                        // iterating the same dimNum2keyMap, so their orders match.
                        dimNum2keyMap.forEach((dimNum, rowDimColKey) -> {
                            if (!refRowDimNums.contains(dimNum)) {
                                Long memberId = (Long) valMap.get(rowDimColKey);
                                sb.append(orCreate.getMember(dimNum, viewsByBusModel.get(dimNum), memberId).getNumber())
                                        .append(',');
                            }
                        });
                        // Rows are grouped by key, so one raw cell can fill every row that shares
                        // its key.
                        notCurrentColValMap.computeIfAbsent(sb.toString(), key -> new LinkedList<>()).add(valMap);
                    }
                });
                if (notCurrentColValMap.size() > 0) {
                    refCells.forEach(cell->{
                        Object value = cell.getValue().getValue();
                        if (value == null) {
                            return;
                        }
                        if (cell.getValue().isDecimal() && BigDecimal.ZERO.compareTo(((BigDecimal) value)) == 0) {
                            return;
                        }
                        StringBuilder sb = new StringBuilder();
                        dimNum2keyMap.forEach((dimNum, rowDimColKey) -> {
                            if (!refRowDimNums.contains(dimNum)) {
                                // Every unpinned dimension in dimNum2keyMap must have a position
                                // in dimNumber2IndexMap; otherwise unboxing the looked-up index
                                // fails.
                                String memberNum = cell.getMeta().getNumber()[dimNumber2IndexMap.get(dimNum)];
                                sb.append(memberNum).append(',');
                            }
                        });
                        // Every waiting row with this key receives the value; if several cells
                        // share a key, the last one processed wins.
                        List<Map<String, Object>> refRowVals = notCurrentColValMap.get(sb.toString());
                        if (refRowVals != null) {
                            refRowVals.forEach(rowVal->{
                                rowVal.put(colKey, value);
                            });
                        }
                    });
                }
            });
        }

        long end = System.currentTimeMillis();
        logger.info("initData: all time is " + (end - startTime) + " ms");
        // The list order follows HashMap iteration, not the order of the caller's rows.
        return new ArrayList<>(returnDatas.values());
    }

    /**
     * * 获取体源数据
     */
    public Map<String, Map<String, Object>> getApplyBillInitData(Long modelId, EntryTemplateConfig templateConfigModel, Map<String, Set<String>> rowDimMap, Set<String> dimDataColumns) {
        // Variant for callers that already hold the row-dimension member sets and name the value
        // columns by key. Unlike the list overload, it checks no parameters and applies neither
        // the dimRelationship filter nor the coverage check. It keys rows by dimension#member
        // pairs and returns the keyed map itself.
        long startTime = System.currentTimeMillis();
        Map<String, Map<String, Object>> returnDatas = new HashMap<>(16);

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);

        long datasetId = templateConfigModel.getDatasetId();

        Long busModelid = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);

        Map<String, Long> viewsByBusModel = orCreate.getViewsByBusModel(busModelid);
        Map<String, Integer> dimNumber2IndexMap = getDimNumber2IndexMap(orCreate.getDimensionList(datasetId), new HashSet<>(rowDimMap.keySet()));

        Map<String, String> dimNum2keyMap = getDimNum2keyMap(orCreate, templateConfigModel);
        Map<String, String> hiddenDim2MemMap = templateConfigModel.getHiddenDimMemMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> orCreate.getMember(e.getKey(), viewsByBusModel.get(e.getKey()), e.getValue()).getNumber()));
        // Columns are chosen only by key, whatever their category. A chosen column that is neither
        // a measure nor a dimension-data column keeps an empty mapping list and is queried on the
        // hidden and row filters alone.
        List<BaseColumn> measureColumnList = templateConfigModel.getEntryColumns().stream()
                .filter(c -> dimDataColumns.contains(c.getKey()))
                .collect(Collectors.toList());

        Set<String> rowDimNumSet = new HashSet<>(templateConfigModel.getRowDimNums());

        Map<String, List<IKDCell>> modelDataColsData = new HashMap<>(16);   // 引用了模型取数的字段
        Map<String, Map<String, String>> allRowDimMemberOnCol = new HashMap<>(16);

        int i = 1;
        for (BaseColumn baseColumn : measureColumnList) {
            String valueKey = baseColumn.getKey();
            SelectCommandInfo queryInfo = getSelectCommandInfo(modelId, datasetId);
            Map<String, String> rowDimMemberOnCol = new HashMap<>(16);
            allRowDimMemberOnCol.put(valueKey, rowDimMemberOnCol);

            List<DataMapDimension> dataMapDimensions = new ArrayList<>(16);
            if (baseColumn instanceof MeasureColumn) {
                dataMapDimensions = ((MeasureColumn) baseColumn).getDataMapDimensions();
            } else if (baseColumn instanceof DimensionDataColumn) {
                // Dimension-data columns driven by a formula are queried here as well.
                dataMapDimensions = ((DimensionDataColumn) baseColumn).getDataMapDimensions();
            }


            // 处理列上维度成员
            for (DataMapDimension data : dataMapDimensions) {
                String dimNumber = orCreate.getDimension(data.getDimensionId()).getNumber();
                Member dimMember = orCreate.getMember(dimNumber, viewsByBusModel.get(dimNumber), data.getDimensionRememberId());
                if (dimMember == null) {
                    continue;
                }
                String memNumber = dimMember.getNumber();
                if(rowDimNumSet.contains(dimNumber)) {
                    rowDimMemberOnCol.put(dimNumber, memNumber);
                } else {
                    queryInfo.addFilter(dimNumber, new String[]{memNumber});
                }
            }

            // 处理隐藏的维度成员
            for (Map.Entry<String, String> entry : hiddenDim2MemMap.entrySet()) {
                queryInfo.addFilter(entry.getKey(), new String[]{entry.getValue()});
            }

            for (Map.Entry<String, Set<String>> entry : rowDimMap.entrySet()) {
                String dimNum = entry.getKey();

                String memberNum = rowDimMemberOnCol.get(dimNum);

                if (memberNum != null) {
                    queryInfo.addFilter(entry.getKey(), new String[]{memberNum});
                } else if (entry.getValue().isEmpty()) {
                    continue;
                } else {
                    queryInfo.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
                }
            }
            // No coverage check follows, so the query runs even when some dimensions carry no
            // filter.
            logger.info("getApplyBillInitData.initData: " + queryInfo);

            OlapCommandInfo[] olapCommandInfos = {OlapCommandInfo.of(null, queryInfo)};
            IKDOlapRequest request = KDOlapRequestUtils.of(orCreate, modelId, busModelid, datasetId, null, olapCommandInfos, null, false);
            request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.valueOf(Boolean.TRUE.toString()));

            long prepare = System.currentTimeMillis();
            logger.info("getApplyBillInitData.initData: " + i + " prepare data time is " + (prepare - startTime) + " ms");
            List<IKDCell> cells = queryOlap(request);

            long query = System.currentTimeMillis();
            logger.info("getApplyBillInitData.initData: " + i + " query data time is " + (query - startTime) + " ms");

            if (rowDimMemberOnCol.size() > 0 && cells.size() > 0) {     // 行上有列字段关联
                modelDataColsData.put(valueKey, cells);
                // Rewriting happens only when every pinned dimension is among the row dimensions,
                // because replace2RealRowDimMember looks up each pinned dimension's position.
                // Otherwise the cells keep their pinned members.
                if (rowDimMap.keySet().containsAll(rowDimMemberOnCol.keySet())) {
                    cells = replace2RealRowDimMember(rowDimMemberOnCol, rowDimMap, dimNumber2IndexMap, cells);
                }
            }

            for (IKDCell cell : cells) {
                Object value = cell.getValue().getValue();
                if (value == null || (cell.getValue().isDecimal() && BigDecimal.ZERO.compareTo(((BigDecimal) value)) == 0)) {
                    continue;
                }
                String[] memNumbers = cell.getMeta().getNumber();

                // A HashMap here, so field order is not kept the way the list overload keeps it.
                Map<String, Object> data = new HashMap<>(16);

                StringJoiner sj = new StringJoiner("!");
                StringJoiner sj2 = new StringJoiner("!");
                for (Map.Entry<String, Integer> entry : dimNumber2IndexMap.entrySet()) {
                    String memNumber = memNumbers[entry.getValue()];
                    Member member = orCreate.getMember(entry.getKey(), viewsByBusModel.get(entry.getKey()), memNumber);
                    data.put(dimNum2keyMap.get(entry.getKey()),member.getId() );
                    // Example key: Entity#E1!Account#A1. Each part carries a dimension number with
                    // its member, and the returned map is keyed by these strings.
                    sj2.add(entry.getKey() + "#" + memNumber);
                }

                Map<String, Object> map = returnDatas.computeIfAbsent(sj2.toString(), v -> data);
                map.put(valueKey, value);
            }
        }

        // The same backfill pass as in the list overload.
        if (modelDataColsData.size() > 0) {
            modelDataColsData.forEach((colKey, refCells) -> {
                Set<String> refRowDimNums = allRowDimMemberOnCol.get(colKey).keySet();
                Map<String, List<Map<String, Object>>> notCurrentColValMap = new HashMap<>(16);
                returnDatas.values().forEach(valMap -> {
                    if (!valMap.containsKey(colKey)) {
                        StringBuilder sb = new StringBuilder();
                        dimNum2keyMap.forEach((dimNum, rowDimColKey) -> {
                            if (!refRowDimNums.contains(dimNum)) {
                                Long memberId = (Long) valMap.get(rowDimColKey);
                                sb.append(orCreate.getMember(dimNum, viewsByBusModel.get(dimNum), memberId).getNumber())
                                        .append(',');
                            }
                        });
                        notCurrentColValMap.computeIfAbsent(sb.toString(), key -> new LinkedList<>()).add(valMap);
                    }
                });
                if (notCurrentColValMap.size() > 0) {
                    refCells.forEach(cell->{
                        Object value = cell.getValue().getValue();
                        if (value == null) {
                            return;
                        }
                        if (cell.getValue().isDecimal() && BigDecimal.ZERO.compareTo(((BigDecimal) value)) == 0) {
                            return;
                        }
                        StringBuilder sb = new StringBuilder();
                        dimNum2keyMap.forEach((dimNum, rowDimColKey) -> {
                            if (!refRowDimNums.contains(dimNum)) {
                                String memberNum = cell.getMeta().getNumber()[dimNumber2IndexMap.get(dimNum)];
                                sb.append(memberNum).append(',');
                            }
                        });
                        List<Map<String, Object>> refRowVals = notCurrentColValMap.get(sb.toString());
                        if (refRowVals != null) {
                            refRowVals.forEach(rowVal->{
                                rowVal.put(colKey, value);
                            });
                        }
                    });
                }
            });
        }

        long end = System.currentTimeMillis();
        logger.info("getApplyBillInitData.initData: all time is " + (end - startTime) + " ms");
        // Returns the keyed map itself rather than a list of its values.
        return returnDatas;
    }

    /**
     * 获取报表校验范围
     *
     * @param entityData         表体采集数据
     * @param templateConfig     字段集合
     * @param modelId            模型id
     * @param CVDMembIds         版本id，币种id，日期id，单据id
     * @param isApplyBill        是否是申请单/还是工作流
     */
    public ReportCheckRange getReportCheckRang(List<Object[]> entityData, EntryTemplateConfig templateConfig, Long modelId, Map<String, Long> CVDMembIds, Long billId, Boolean isApplyBill, boolean showsubtotal) {
        // Returns null when there are no entity rows, or when no column or no detail row yields
        // dimension members. Otherwise it builds one CheckRange holding the merged
        // dimension-to-members map and two relations: one of row combinations and one of column
        // combinations.
        if (entityData == null || entityData.isEmpty()) {
            return null;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DetailMembBillData sourceData = new DetailMembBillData();
        // This variable holds the template's dataset id; the next line turns it into the business
        // model id whose views serve the member lookups.
        long busModelid = templateConfig.getDatasetId();
        Long bizCtrlRangeId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(busModelid);
        Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(bizCtrlRangeId);

        // 获取细节数据的成员集合
        Map<String, Map<String, Set<Long>>> groupMembsByStats = ApplyBillAggHelper.getInstance().initDetailDataGroup(sourceData, entityData, modelCacheHelper, viewIds, BigDecimal.ONE, templateConfig);

        if (groupMembsByStats.size() < 0) {
            return null;
        }
        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> dimensionCols = new ArrayList<>(16);
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        // Columns whose key ends with _text are left out before the rest are split by type into
        // dimension and value columns.
        List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
        for (BaseColumn column : columns) {
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                dimensionCols.add(column);
            } else if (column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) {
                measureCols.add(column);
            }
        }

        Map<String, Integer> columnIndexes = templateConfig.getColumnIndex();
        // 获取列上维度配置字段
        Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, viewIds, modelCacheHelper, true);

        Map<String, Integer> rowDimColumnIndex = new HashMap<>(16);
        List<Map<String, String>> subtotalDimDatas = new ArrayList<>(16);
        // Maps the dimension number given by getDimOrRelateDimNumber to the column's index in the
        // entity row arrays. If two columns share a dimension, the later column's index is kept.
        dimensionCols.forEach(e -> {
            rowDimColumnIndex.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), columnIndexes.get(e.getKey()));
        });

        List<Map<String, Set<String>>> allRowDimMembers = new ArrayList<>(16);
        for (int i = 0; i < entityData.size(); i++) {
            Object[] data = entityData.get(i);
            // Index 3 of each row holds its row type; only detail rows contribute members.
            String dataType = (String) data[3];
            if (EntityRowDataType.isDetailData(dataType)) {
                // 只处理明细行
                Map<String, Set<String>> rowMemMap = new HashMap<>(16);
                Map<String, Set<Member>> rowMemberMap = new HashMap<>(16);
                Map<String, String> detailDim = new HashMap<>(16);
                // A member id the cache cannot resolve still creates an empty set for its
                // dimension, but puts nothing into detailDim.
                rowDimColumnIndex.forEach((key, value) -> {
                    Object memberId = data[value];
                    Set<Member> members = rowMemberMap.computeIfAbsent(key, e -> new HashSet<>(16));
                    Member member = modelCacheHelper.getMember(key, viewIds.get(key), IDUtils.toLong(memberId));
                    if (member != null) {
                        members.add(member);
                        detailDim.put(key, member.getNumber());
                    }
                });

                // When subtotals are shown, each detail row's dimension-to-number map is kept for
                // getSubtotalRowDims.
                if (showsubtotal) {
                    subtotalDimDatas.add(detailDim);
                }
                // Each set holds at most one member, so every row map gives each dimension a
                // single number or none.
                rowMemberMap.forEach((key, value) -> {
                    Set<String> memNums = rowMemMap.computeIfAbsent(key, e -> new HashSet<>(16));
                    memNums.addAll(value.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                });
                allRowDimMembers.add(rowMemMap);
            }
        }
        List<Map<String, Set<String>>> converSubTotalRowDims = new ArrayList<>(16);
        List<Map<String, String>> converSubTotalRowDims2 = new ArrayList<>(16);
        // Each subtotal combination is reshaped onto the key set of the first detail row: once as
        // singleton sets for the member merge, and once as plain numbers for the row relation.
        if (!subtotalDimDatas.isEmpty()) {
            Map<String, String> sourceMap = subtotalDimDatas.get(0);
            List<Map<String, String>> subtotalRowDims = BgApplyBillUtils.getSubtotalRowDims(templateConfig, modelCacheHelper, subtotalDimDatas);
            for (Map<String, String> subtotalRowDim : subtotalRowDims) {
                Map<String, Set<String>> convertMap = new HashMap<>(16);
                Map<String, String> convertMap2 = new HashMap<>(16);
                for (Map.Entry<String, String> stringStringEntry : sourceMap.entrySet()) {
                    convertMap.put(stringStringEntry.getKey(), new HashSet<>(Collections.singletonList(subtotalRowDim.get(stringStringEntry.getKey()))));
                    convertMap2.put(stringStringEntry.getKey(), subtotalRowDim.get(stringStringEntry.getKey()));
                }
                converSubTotalRowDims.add(convertMap);
                converSubTotalRowDims2.add(convertMap2);
            }
            // Only the set form joins allRowDimMembers; the plain form is handed to
            // getReportRelation below.
            if (!subtotalRowDims.isEmpty()) {
                allRowDimMembers.addAll(converSubTotalRowDims);
            }
        }
        // Outside apply bills, getAllFirstRow appends one map of ancestor member numbers to
        // allRowDimMembers for each detail group that has a common parent.
        if (!isApplyBill) {
            // 补充共同父成员的行维度成员
            getAllFirstRow(templateConfig, groupMembsByStats, sourceData, allRowDimMembers);
        }

        // 隐藏维度成员
        Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);

        // dimGroups collects every member number per dimension that the check must cover: first
        // the hidden members, then all row maps, then all column maps, and the defaults last.
        Map<String, Set<String>> dimGroups = new HashMap<>(16);
        BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
        allRowDimMembers.forEach(e -> {
            BgApplyBillUtils.getInstance().mergeMap2(e, dimGroups);
        });
        allColDimMembers.values().forEach(e -> {
            BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
        });

        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());

        // At least one column map and one row map are needed, since the defaults below read the
        // first of each.
        if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
            return null;
        }
        // Default members are derived from the dataset dimensions, the hidden members, the first
        // column map and the first row map, and are merged into dimGroups last.
        Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers2(dimensionList,hideDimMembers, allColDimMembers.values().iterator().next(), allRowDimMembers.get(0));

        BgApplyBillUtils.getInstance().mergeMap(defaultMembers,dimGroups);

        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setBizModelId(bizCtrlRangeId);
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        reportCheckRange.setDatasetId(templateConfig.getDatasetId());
        reportCheckRange.setTemplateId(templateConfig.getTemplateID());
        reportCheckRange.setReportProcessId(billId);

        List<CheckRange> mapList = new ArrayList<>(16);
        List<ReportRelation> reportRelationList = new ArrayList<>(16);
        // The row relation is added first; the column relation built next goes after it.
        getReportRelation(entityData, rowDimColumnIndex, viewIds, modelCacheHelper, reportRelationList, isApplyBill, converSubTotalRowDims2,allColDimMembers.values());
        ReportRelation reportRelation = new ReportRelation();
        List<String[]> memberRelationList = new ArrayList<>(16);
        Set<String> colDimNums = templateConfig.getColDimNums();
        // Column maps are cut down to the template's column dimensions. setDimNumbers is
        // overwritten on each pass, so the relation carries the last map's dimension order, while
        // each member array follows its own map's key order.
        for (Map<String, String> stringMap : allColDimMembers.values()) {
            Map<String, String> map = new HashMap<>(stringMap);
            map.entrySet().removeIf(entry -> !colDimNums.contains(entry.getKey()));

            reportRelation.setDimNumbers(map.keySet().toArray(new String[0]));
            String[] array = map.values().toArray(new String[0]);
            memberRelationList.add(array);
        }
        reportRelation.setMemberRelationList(memberRelationList);
        reportRelationList.add(reportRelation);

        // Everything forms a single CheckRange numbered 1, using the dataset's views.
        mapList.add(new CheckRange(1, viewsByDataSet, dimGroups, reportRelationList));

        reportCheckRange.setCheckRangeList(mapList);
        return reportCheckRange;
    }

    /**
     * 获取共同影响范围维度成员集合
     */
    private void getReportRelation(List<Object[]> entityData, Map<String, Integer> rowDimColumnIndex, Map<String, Long> viewIds, IModelCacheHelper modelCacheHelper, List<ReportRelation> reportRelationList, Boolean isApplyBill, List<Map<String, String>> converSubTotalRowDims, Collection<Map<String,String>> colDimMap) {
        // Adds one ReportRelation of member-number combinations to reportRelationList. Each detail
        // row contributes its own members. For apply bills the subtotal combinations follow;
        // otherwise each row also adds combinations of one of its members with the parents of its
        // other members.
        List<Map<String, String>> allRowDimMembers = new ArrayList<>(16);
        for (int i = 0; i < entityData.size(); i++) {
            Object[] data = entityData.get(i);
            String dataType = (String) data[3];
            if (EntityRowDataType.isDetailData(dataType)) {
                // 只处理明细行
                Map<String, String> rowMemMap = new HashMap<>(16);
                rowDimColumnIndex.forEach((key, value1) -> {
                    // The cast needs the row cell to hold a Long or null, a narrower rule than the
                    // Object read in getReportCheckRang.
                    Long memberId = (Long) data[value1];
                    Member member1 = modelCacheHelper.getMember(key, viewIds.get(key), IDUtils.toLong(memberId));
                    if (member1 != null) {
                        rowMemMap.put(key, member1.getNumber());
                    }
                });
                allRowDimMembers.add(rowMemMap);
            }
        }
        ReportRelation reportRelation = new ReportRelation();
        List<String[]> memberRelationList = new ArrayList<>(16);
        //计算行维度成员集合
        for (Map<String, String> allRowDimMember : allRowDimMembers) {
            // Overwritten for each row, as with the column relation, so the last row's key order
            // names the dimensions.
            reportRelation.setDimNumbers(allRowDimMember.keySet().toArray(new String[0]));
            String[] array = allRowDimMember.values().toArray(new String[0]);
            memberRelationList.add(array);
        }
        // 合并小计影响维度成员
        if (isApplyBill && !converSubTotalRowDims.isEmpty()) {
            for (Map<String, String> converSubTotalRowDim : converSubTotalRowDims) {
                String[] array = converSubTotalRowDim.values().toArray(new String[0]);
                memberRelationList.add(array);
            }
        }
        if (!isApplyBill) {
            //检查维度关系
            for (Map<String, String> allRowDimMember : allRowDimMembers) {
                int size = allRowDimMember.size();
                for (int i = 0; i < size; i++) {
                    List<String> DimNumList = new ArrayList<>(allRowDimMember.keySet());
                    String DimNum = DimNumList.get(i);
                    //当前行维度的成员
                    String memNum = allRowDimMember.get(DimNum);
                    Map<String, String> subMap = new HashMap<>(allRowDimMember);
                    subMap.remove(DimNum);
                    //剩余维度的父节点集合
                    List<?>[] memParents = new List[size];
                    memParents[i] = Collections.singletonList(memNum);
                    for (int m = 0; m < subMap.size(); m++) {
                        List<String> memNumList = new ArrayList<>(subMap.keySet());
                        String subKey = memNumList.get(m);
                        String value = subMap.get(subKey);
                        Long viewId = viewIds.get(subKey);
                        Member member = modelCacheHelper.getMember(subKey, viewId, value);
                        if (member != null) {
                            List<Member> parents = modelCacheHelper.getParents(viewId, member,
                                    false);
                            List<String> list = new ArrayList<>(parents.size());
                            if (!parents.isEmpty()) {
                                for (Member parent : parents) {
                                    if (parent.getNumber() != null) {
                                        list.add(parent.getNumber());
                                    }
                                }
                            }
                            if (memParents[m] == null) {
                                memParents[m] = list;
                            } else {
                                memParents[m + 1] = list;
                            }
                        }
                    }
                    // Combinations are generated only when every slot was filled. A member missing
                    // from the cache leaves its slot null, so nothing is added for dimension i; an
                    // empty parent list also yields no combination.
                    boolean hasNull = true;
                    for (Object element : memParents) {
                        if (element == null) {
                            hasNull = false;
                            break;
                        }
                    }
                    if (hasNull) {
                        arrangeCombine(memParents, new ArrayList<>(), 0, memberRelationList);
                    }
                }
            }

        }
        reportRelation.setMemberRelationList(memberRelationList);
        reportRelationList.add(reportRelation);
    }

    /**
     * 排列组合
     *
     * @param arrays     数据源的全部集合
     * @param tempRes    临时结果集合
     * @param depth      当前进行对第几个数组的处理
     * @param results    返回计算结果的容器
     */
    public static void arrangeCombine(List<?>[] arrays, List<Object> tempRes, int depth, List<String[]> results) {
        // Builds the Cartesian product by depth-first recursion: each level appends one element of
        // arrays[depth], recurses, then removes it, so tempRes is reused throughout. Example:
        // [[E1], [A, B]] adds {E1, A} and {E1, B}. An empty list at any depth adds nothing, zero
        // arrays add one empty array, and elements are stored through toString.
        if (depth == arrays.length) {
            String[] result = new String[tempRes.size()];
            for (int i = 0; i < tempRes.size(); i++) {
                result[i] = tempRes.get(i).toString();
            }
            results.add(result);
            return;
        }

        List<?> currentArray = arrays[depth];
        for (int i = 0; i < currentArray.size(); i++) {
            tempRes.add(currentArray.get(i));
            arrangeCombine(arrays, tempRes, depth + 1, results);
            tempRes.remove(tempRes.size() - 1);
        }
    }

    /**
     * For each detail group, writes the ids from the group key into the group's map under the
     * template's non-tree dimension keys, finds the common parent per column with
     * getSameParentNum, and lets replateFirstRowMemb append ancestor members to allRowDimMembers.
     * The group maps of groupMembsByStats are changed in place. Returns the non-empty parent maps
     * as replateFirstRowMemb leaves them.
     */
    protected List<Map<String, String>> getAllFirstRow(EntryTemplateConfig templateConfig, Map<String, Map<String, Set<Long>>> groupMembsByStats, DetailMembBillData detailMembBillData, List<Map<String, Set<String>>> allRowDimMembers) {

        List<Map<String, String>> allFirstRow = new ArrayList<>(16);

        for (Map.Entry<String, Map<String, Set<Long>>> entry : groupMembsByStats.entrySet()) {
            Map<String, Set<Long>> dimsMembId = entry.getValue();
            // An empty key adds nothing. Otherwise the i-th id goes to the i-th non-tree dimension
            // key, so the key must hold numeric ids, and no more of them than there are such keys.
            if (entry.getKey().length() > 0) {
                String[] membIds = entry.getKey().split(",");
                for (int i = 0; i < membIds.length; i++) {
                    Set<Long> ids = new HashSet<>(1);
                    ids.add(Long.valueOf(membIds[i]));
                    dimsMembId.put(templateConfig.getNotTreeDimKeys().get(i), ids);
                }
            }
            Map<String, String> sameParentNum = getSameParentNum(templateConfig, dimsMembId);
            replateFirstRowMemb(sameParentNum, templateConfig, dimsMembId, allRowDimMembers);
            if (!sameParentNum.isEmpty()) {
                allFirstRow.add(sameParentNum);
            }
        }
        return allFirstRow;
    }

    /**
     * 获取共同父成员并进行排列组合
     */
    private void replateFirstRowMemb(Map<String, String> sameParentNum, EntryTemplateConfig templateConfig, Map<String, Set<Long>> dimsMembId, List<Map<String, Set<String>>> allRowDimMembers) {
        // Does nothing when no common parent was found. Otherwise it appends one new
        // dimension-to-member-numbers map to allRowDimMembers, even if no column fills it later,
        // then fills that map for each column outside the non-tree keys.
        if (sameParentNum.isEmpty()) {
            return;
        }
        List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateConfig.getModelId());
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());

        Map<String, Set<String>> dimMembers = new HashMap<>();
        allRowDimMembers.add(dimMembers);
        for (String dimColumnKey : templateConfig.getDimKeysList()) {
            if (notTreeDimKeys.contains(dimColumnKey)) {
                continue;
            }
            String dimNum = columnMapDimNum.get(dimColumnKey);
            if (dimNum == null) {
                continue;
            }
            Set<Long> detailMembIds = dimsMembId.get(dimColumnKey);
            if (detailMembIds == null) {
                continue;
            }
            Set<String> memNums = dimMembers.computeIfAbsent(dimNum, e -> new HashSet<>(16));
            SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNum);
            Long viewId = viewsByDataSet.get(dimNum);

            // Custom dimensions, and system dimensions that use the user-defined member tree, take
            // every member that getParents with true returns for each member. The column's entry
            // in sameParentNum is then replaced by the dimension number.
            if (enumByNumber == null || enumByNumber.getMemberTreemodel().equals("epm_userdefinedmembertree")) {
                // 普通成员
                for (Long memId : detailMembIds) {
                    Member member = modelCacheHelper.getMember(dimNum, viewId, memId);
                    if (member == null) {
                        continue;
                    }
                    List<Member> parents = modelCacheHelper.getParents(viewId, member, true);
                    memNums.addAll(parents.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                }
                sameParentNum.put(dimColumnKey, dimNum);
                continue;
            }

            if (detailMembIds == null) {
                continue;
            }
            // With exactly one member, that member's direct parent replaces the common parent
            // found earlier.
            if (detailMembIds.size() == 1) {
                // 单个成员
                Long membId = detailMembIds.iterator().next();
                Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
                if (member != null) {
                    // 单个成员 默认将父设置为与之相同
                    Member parent = modelCacheHelper.getMember(dimNum, viewId, member.getParentId());
                    if (parent != null) {
                        sameParentNum.put(dimColumnKey, parent.getNumber());
                    }
                }
            }
            String parentNum = sameParentNum.get(dimColumnKey);

            // The common parent number must resolve in the view, because its level is read for
            // every member. Other system dimensions keep only ancestors whose level is at least
            // the parent's. Example: with the parent at level 2, a level-4 member keeps its
            // level-2 and level-3 ancestors, plus any deeper ones getParents returns.
            Member parent = modelCacheHelper.getMember(dimNum, viewId, parentNum);
            for (Long memId : detailMembIds) {
                Member member = modelCacheHelper.getMember(dimNum, viewId, memId);
                if (member == null) {
                    continue;
                }
                List<Member> parents = modelCacheHelper.getParents(viewId, member, true);
                memNums.addAll(parents.stream().filter(x -> x.getLevel() >= parent.getLevel()).map(x -> x.getNumber()).collect(Collectors.toSet()));
            }
        }
    }

    /**
     * 获取共同父,不包含自己
     */
    private Map<String, String> getSameParentNum(EntryTemplateConfig templateConfig, Map<String, Set<Long>> detailRowMembIds) {
        // For each column, finds the longest common prefix of the long numbers of its leaf members
        // and stores the prefix's last element under the column key. If any column ends with an
        // empty prefix, the whole map is cleared and returned empty. Non-leaf members and members
        // missing from the cache are ignored.
        Map<String, String> sameParentNums = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateConfig.getModelId());
        for (Map.Entry<String, Set<Long>> rowMembIds : detailRowMembIds.entrySet()) {
            String dimNum = templateConfig.selectColumnMapDimNum().get(rowMembIds.getKey());
            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(templateConfig.getDatasetId(), dimNum);
            List<String> parentNums = new ArrayList<>(16);

            boolean isInit = true;
            for (Long membId : rowMembIds.getValue()) {
                Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
                if (member == null || !member.isLeaf()) {
                    continue;
                }
                // Example: !A!A1!A11 and !A!A1!A12 split into A, A1, A11 and A, A1, A12 once empty
                // parts are skipped. The first leaf seeds the prefix, and the second cuts it at
                // the first mismatch to A, A1, so A1 is stored.
                String[] membNums = member.getLongNumber().split("!");
                int index = 0;
                for (String number : membNums) {
                    if (number.equals("")) {
                        continue;
                    }
                    if (isInit) {
                        parentNums.add(number);
                    } else {
                        if (index >= parentNums.size()) {
                            break;
                        }
                        String num = parentNums.get(index);
                        if (num.equals(number)) {
                            index++;
                            continue;
                        }
                        parentNums = parentNums.subList(0, index);
                        break;
                    }
                }
                // isInit is cleared only after a leaf passes the checks, so the first usable leaf
                // is the one that seeds the prefix.
                if (isInit) {
                    isInit = false;
                }
            }

            // A column whose leaves share no element, or that has no leaf at all, empties the
            // result for the whole group.
            if (parentNums.isEmpty()) {
                sameParentNums.clear();
                return sameParentNums;
            } else {
                sameParentNums.put(rowMembIds.getKey(), parentNums.get(parentNums.size() - 1));
            }
        }
        return sameParentNums;
    }

    /**
     * Copies every cell with its own member array, so the caller's cells stay unchanged, then
     * rewrites the copies onto the real row members for each pinned dimension. The first member
     * reuses the cell and each further member appends a copy. Example: three cells, with Account
     * pinned and the rows holding {A1, A2}, give six cells; a second pinned dimension with three
     * members makes eighteen.
     */
    private List<IKDCell> replace2RealRowDimMember(Map<String, String> rowDimMemberOnCol, Map<String, Set<String>> rowDimMemberMap, Map<String, Integer> dimNumber2IndexMap, List<IKDCell> cells) {
        boolean hasOrgAndAccount = false;

        List<IKDCell> newCellList = new LinkedList<>();
        cells.forEach(cell -> {
            String[] numbers = cell.getMeta().getNumber();
            KDCell newCell = new KDCell(new KDCellMeta(Arrays.copyOf(numbers, numbers.length)));
            newCell.setValue(cell.getValue());
            newCellList.add(newCell);
        });
        for (String dimNum : rowDimMemberOnCol.keySet()) {
            // endIndex freezes the count before appending, so copies added for this dimension are
            // not revisited for it; later pinned dimensions do visit them.
            int endIndex = newCellList.size();
            int dimIndex = dimNumber2IndexMap.get(dimNum);
            for (int index = 0; index < endIndex; index ++) {
                IKDCell cCell = newCellList.get(index);
                Set<String> realMemberNums = rowDimMemberMap.get(dimNum);
                // A pinned dimension with no real members leaves the cells at the pinned member.
                if (realMemberNums == null || realMemberNums.isEmpty()) {
                    continue;
                }
                boolean firstMember = true;
                for (String membNum : realMemberNums) {
                    String[] dimNumbers = cCell.getMeta().getNumber();
                    if (firstMember) {
                        dimNumbers[dimIndex] = membNum;
                        firstMember = false;
                    } else {
                        String[] newDimNumbers = Arrays.copyOf(dimNumbers, dimNumbers.length);
                        newDimNumbers[dimIndex] = membNum;
                        KDCell newCell = new KDCell(new KDCellMeta(newDimNumbers));
                        newCell.setValue(cCell.getValue());
                        newCellList.add(newCell);
                    }
                }
            }
        }
        return newCellList;
    }


    /**
     * 参数校验
     */
    private void paramsValidator(Long modelId, EntryTemplateConfig templateConfigModel, List<Map<String, String>> rowDimLists) {
        // Only nulls and a zero model id are rejected; an empty row list is accepted.
        if (modelId == null || modelId == 0) {
            throw new KDBizException("modelId is null or 0.");
        }

        if (templateConfigModel == null) {
            throw new KDBizException("template object is null.");
        }

        if (rowDimLists == null) {
            throw new KDBizException("row dimension data is null.");
        }
    }

    /**
     * 获取条目全部维度编码 以及对应的成员
     */
    public Map<String, Set<String>> getRowDimMap(List<Map<String, String>> lists, IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfigModel, long busmodelid) {
        // Starts from the members in the caller's rows. Then, for each category h dimension,
        // relation or row-dimension column whose dimension the rows did not name, it adds members.
        // These are leaves within the column's ranges when it has ranges, otherwise every leaf of
        // the business model's view, or of the whole dimension when there is no view. A dimension
        // the rows name is never widened, and a non-null but empty range list gives an empty set.
        Map<String, Set<String>> data = new HashMap<>(16);
        for (Map<String, String> map : lists) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                Set<String> set = data.computeIfAbsent(entry.getKey(), d -> new HashSet<>(16));
                set.add(entry.getValue());
            }
        }
        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(busmodelid);

        // 取模板上条目列所有的维度成员信息
        for (BaseColumn c : templateConfigModel.getEntryColumns()) {
            if (!"h".equals(c.getCategory())) {
                // 只处理类别为 h 的列
                continue;
            }
            Long dimensionId = 0L;
            List<DimensionMemberRange> dimensionMemberRanges = null;
            if (c instanceof DimensionColumn) {
                dimensionId = ((DimensionColumn) c).getDimensionId();
                dimensionMemberRanges = ((DimensionColumn) c).getDimensionMemberRanges();
            } else if (c instanceof RelationDimensionColumn) {
                dimensionId = ((RelationDimensionColumn) c).getDimensionId();
            } else if (c instanceof RowDimensionColumn) {
                dimensionId = ((RowDimensionColumn) c).getDimensionId();
                dimensionMemberRanges = ((RowDimensionColumn) c).getDimensionMemberRanges();
            }

            if (dimensionId != 0L) {
                Dimension dimension = modelCacheHelper.getDimension(dimensionId);
                String number = dimension.getNumber();
                if (data.containsKey(number)) {
                    continue;
                }

                Long viewId = viewsByBusModel.get(number);
                if (dimensionMemberRanges != null) {
                    Set<String> memberNums = new HashSet<>(16);
                    selMemberByDimColRange(modelCacheHelper, number, viewId, dimensionMemberRanges, member -> {
                        if (member.isLeaf()) {
                            memberNums.add(member.getNumber());
                        }
                    });
                    data.put(number, memberNums);
                } else if (IDUtils.isNotNull(viewId)){
                    data.put(number, dimension.getView(viewId).getLeafMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                } else {
                    data.put(number, dimension.getLeafMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }
        }
        return data;
    }

    /**
     * Each range's scope text is parsed as an int, which throws NumberFormatException if it is not
     * numeric, and is passed with the member number to the cache lookup. Every member returned
     * goes to the consumer, so a member returned by several ranges is passed more than once;
     * getRowDimMap collects into a set. Null or empty range lists do nothing.
     */
    public void selMemberByDimColRange(IModelCacheHelper modelCacheHelper, String dimensionNumber, Long viewId, List<DimensionMemberRange> dimensionMemberRanges, Consumer<Member> memberConsumer) {
        if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
            for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                String memberNumber = dimensionMemberRange.getNumber();
                int range = Integer.parseInt(dimensionMemberRange.getScope());
                List<Member> members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);
                if (members != null && !members.isEmpty()) {
                    for (Member member : members) {
                        memberConsumer.accept(member);
                    }
                }
            }
        }
    }

    /**
     * 行维度构成的唯一维度成员关系
     */
    private Set<String> getDimRelationship(List<Map<String, String>> rowDimLists, Map<String, Integer> dimNumber2IndexMap) {
        // Joins each row's members with ! in dimNumber2IndexMap order, skipping dimensions the row
        // lacks. Example: with Entity at index 0 and Account at index 2, the row {Account: A1,
        // Entity: E1} becomes E1!A1. Duplicate rows collapse into one entry.
        Set<String> dimRelationship = new HashSet<>(16);
        int size = dimNumber2IndexMap.size();
        List<String> str = new ArrayList<>(size);
        for (Map<String, String> map : rowDimLists) {
            for (Map.Entry<String, Integer> entry : dimNumber2IndexMap.entrySet()) {
                String s = map.get(entry.getKey());
                if (s != null) {
                    str.add(s);
                }
            }
            dimRelationship.add(String.join("!", str));
            str.clear();
        }
        return dimRelationship;
    }

    /**
     * Selects every dimension of the dataset, in the cache's list order, plus the money measure;
     * callers then add filters for each column.
     */
    private SelectCommandInfo getSelectCommandInfo(Long modelId, Long dataSetId) {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = orCreate.getDimensionList(dataSetId);
        String[] dims = dimensionList.stream().map(BaseCache::getNumber).toArray(String[]::new);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(dims);
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        return queryInfo;
    }


    /**
     * Keeps dataset order in a LinkedHashMap and stops once every requested number is found. The
     * passed set is emptied as numbers are matched, so callers hand in a copy, and numbers not in
     * the dataset are left out. Example: dataset Entity, Period, Account, Currency with {Account,
     * Entity} requested gives Entity 0 and Account 2.
     */
    private Map<String, Integer> getDimNumber2IndexMap(List<Dimension> dimensionList, Set<String> rowDimNumbers) {
        Map<String, Integer> dimNumber2IndexMap = Maps.newLinkedHashMapWithExpectedSize(rowDimNumbers.size());
        for (int i = 0; i < dimensionList.size(); i++) {
            String dimNumber = dimensionList.get(i).getNumber();
            if(rowDimNumbers.size() == 0) {
                break;
            }
            if(rowDimNumbers.remove(dimNumber)) {
                dimNumber2IndexMap.put(dimNumber, i);
            }
        }
        return dimNumber2IndexMap;
    }

    /**
     * Only category e columns are skipped, so columns of any other category are included; when two
     * columns share a dimension, the later column's key is kept.
     */
    private Map<String, String> getDimNum2keyMap(IModelCacheHelper orCreate, EntryTemplateConfig templateConfigModel) {
        Map<String, String> dimNum2keyMap = new HashMap<>(16);
        for (BaseColumn b : templateConfigModel.getEntryColumns()) {
            if("e".equals(b.getCategory())) {
                continue;
            }

            if(b instanceof DimensionColumn) {
                dimNum2keyMap.put(((DimensionColumn) b).getDimNumber(), b.getKey());
            } else if(b instanceof RelationDimensionColumn) {
                dimNum2keyMap.put(orCreate.getDimension(((RelationDimensionColumn) b).getDimensionId()).getNumber(), b.getKey());
            } else if(b instanceof RowDimensionColumn) {
                dimNum2keyMap.put(((RowDimensionColumn) b).getDimNumber(), b.getKey());
            }
        }
        return dimNum2keyMap;
    }

    /**
     * Dispatches the request to the get method of OlapService in the epm/eb service through
     * DispatchServiceHelper, and casts the result unchecked to a list of cells.
     */
    private List<IKDCell> queryOlap(IKDOlapRequest request) {
        return (List<IKDCell>) DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get", new Object[]{request});
    }


}
