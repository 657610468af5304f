/*
 * Turns analysis-canvas table items into multidimensional queries, lays the query results back out
 * as table data, and writes edited cells back. buildQueryDim reads each item's TableModel and
 * expands its row, column and hidden dimension groups into display meta and per-group member sets.
 * It then merges every row group with every column group into QueryDto entries chosen by model,
 * dataset and view map. After those queries run, processQueryResult looks up the same QueryDto
 * entries and pools their cells. It lays them out as a key-to-value map driven by the meta,
 * computing function columns whose period numbers contain "@". processChangeMember screens edited
 * cells, settles conflicts between items through a shared map of change times, and saves the
 * surviving cells to a sandbox before running the rule chain.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableMetaDim;
import kd.epm.eb.business.analysiscanvas.model.TableMetaMem;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Table data service; the three TYPE_ constants tag which part of a table a dimension group
 * belongs to, and that tag decides how views are looked up and whether member scopes are narrowed.
 */
class BaseDataService extends AbstractDataService implements IVarService {

    /**
     * The hidden group is a single group and takes its views without a group index.
     */
    protected static final String TYPE_HIDE = "hide";
    /**
     * Row groups have their member scopes narrowed through getMemberQueryScope before members are
     * loaded; column and hidden groups load the configured scope.
     */
    protected static final String TYPE_ROW = "row";
    protected static final String TYPE_COL = "col";

    public BaseDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Works on each item separately: an AnalysisCanvasException stores its code (1 when it has
     * none) and message on that item, and the loop continues with the next item. Members are
     * gathered per row group and per column group, then combined for every row-column pair, so two
     * row groups and three column groups give six merges into dtoList.
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            try {
                TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
                long modelId = IDUtils.toLong(tableModel.getModel());
                long datasetId = IDUtils.toLong(tableModel.getDataset());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

                // Dimensions outside rows and columns; the same list is also wrapped below as the
                // one hidden group.
                List<DimensionModel> tableOtherDims = tableModel.getDims();
                List<List<DimensionModel>> rowDimList = tableModel.getRowDim();
                List<List<DimensionModel>> colDimList = tableModel.getColDim();
                List<List<DimensionModel>> hideDimList = new ArrayList<>(1);
                hideDimList.add(tableModel.getDims());

                JSONArray metaRowArr = new JSONArray();
                JSONArray metaColArr = new JSONArray();
                JSONArray metaHideArr = new JSONArray();
                // Each of these output lists gets exactly one entry per group, filled by the build
                // calls below.
                List<Map<String, Long>> rowViewList = new ArrayList<>(rowDimList.size());
                List<Map<String, Long>> colViewList = new ArrayList<>(colDimList.size());
                List<Map<String, Set<String>>> rowQueryDimList = new ArrayList<>(rowDimList.size());
                List<Map<String, Set<String>>> colQueryDimList = new ArrayList<>(colDimList.size());
                buildRowMetaAndQuery(item, tableModel, rowDimList, rowViewList, rowQueryDimList, metaRowArr, calcParam, filterDim);
                buildColMetaAndQuery(item, tableModel, colDimList, colViewList, colQueryDimList, metaColArr, calcParam, filterDim);
                // Only metaHideArr is kept from this call; the view and query lists passed in are
                // fresh and dropped, and the other dimensions reach each query through setOtherDim
                // on the row query instead.
                buildHideMetaAndQuery(item, tableModel, hideDimList, new ArrayList<>(1), new ArrayList<>(1), metaHideArr, calcParam, filterDim);

                for (int rowIndex = 0; rowIndex < rowQueryDimList.size(); rowIndex++) {
                    Map<String, Long> rowViewMap = rowViewList.get(rowIndex);
                    Map<String, Set<String>> rowQueryDim = rowQueryDimList.get(rowIndex);
                    // Called once per row group and edits that row's member map in place, so every
                    // column pairing below starts from the same completed row map.
                    setOtherDim(tableOtherDims, filterDim, rowQueryDim);
                    for (int colIndex = 0; colIndex < colQueryDimList.size(); colIndex++) {
                        // Both the view map and every member set are copied per pair, so
                        // fillActualMem and the checks can edit them without touching the row and
                        // column maps reused by other pairs.
                        Map<String, Long> viewMap = new HashMap<>(colViewList.get(colIndex));
                        Map<String, Set<String>> queryDim = new HashMap<>(colQueryDimList.get(colIndex).size());
                        colQueryDimList.get(colIndex).forEach((k, v) -> queryDim.put(k, new HashSet<>(v)));

                        // Row views are applied after column views, so for a dimension present in
                        // both, the row group's view wins; member sets follow the same order.
                        viewMap.putAll(rowViewMap);
                        rowQueryDim.forEach((k, v) -> queryDim.put(k, new HashSet<>(v)));

                        checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
                        // 变量功能: 有@符合的期间列，需要替换为实际期间
                        fillActualMem(queryDim);
                        // By this point the period set holds real periods in place of function
                        // column numbers.
                        checkQueryDim(queryDim, viewMap, modelCache, datasetId);
                        // The QueryDto is looked up in dtoList by model, dataset and view map, and
                        // this pair's members are merged into it; processQueryResult later repeats
                        // the lookup to read the results, so both sides must build matching view
                        // maps.
                        QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                        QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
                    }
                }
                // Meta holds one array per group under rows, cols and hides; buildRespData reads
                // rows and cols back from it.
                JSONObject meta = new JSONObject();
                meta.fluentPut("rows", metaRowArr).fluentPut("cols", metaColArr).fluentPut("hides", metaHideArr);
                tableModel.setMeta(meta);
                // The base setCommand only queues a REBUILD command; subclasses may override it.
                setCommand(tableModel, calcParam);
                ModelHelper.updateModel(item, tableModel);
            } catch (AnalysisCanvasException e) {
                item.setCode(e.getCode() == null ? 1 : e.getCode());
                item.setMsg(e.getMessage());
            }
        });
    }

    /**
     * Rewrites one pair's budget period set in place: every member containing "@" that
     * splitFuncColNumber can parse is replaced by the two periods it names (left and middle), and
     * members it cannot parse are kept. Expects the BudgetPeriod entry to exist. When an
     * actual-based column is present, it also expects DataType, ChangeType and Version entries,
     * because get is used without a null check.
     */
    private void fillActualMem(Map<String, Set<String>> queryDim) {
        Set<String> bpMemSet = queryDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> realMemSet = new HashSet<>(bpMemSet.size());
        Set<String> removeMemSet = new HashSet<>(bpMemSet.size());
        boolean needActual = false;
        for (String mem : bpMemSet) {
            if (mem.contains("@")) {
                Triple<String, String, FuncColEnum> funcColInfo = FuncColEnum.splitFuncColNumber(mem);
                if (funcColInfo == null) {
                    continue;
                }
                // One actual-based column is enough to pull the actual members into this whole
                // query.
                if (funcColInfo.getRight().isActual()) {
                    needActual = true;
                }
                realMemSet.add(funcColInfo.getLeft());
                realMemSet.add(funcColInfo.getMiddle());
                removeMemSet.add(mem);
            }
        }
        // Removing and adding happen after the loop so the set is not changed while it is
        // iterated.
        if (CollectionUtils.isNotEmpty(realMemSet)) {
            bpMemSet.removeAll(removeMemSet);
            bpMemSet.addAll(realMemSet);
        }
        // These extra members put the comparison cells that getCellValue reads for actual-based
        // columns into the query result.
        if (needActual) {
            queryDim.get(SysDimensionEnum.DataType.getNumber()).add("Actual");
            queryDim.get(SysDimensionEnum.ChangeType.getNumber()).add("EBChanges");
            queryDim.get(SysDimensionEnum.Version.getNumber()).add("ACTUAL");
        }
    }

    /**
     * Base behaviour queues a single REBUILD command with an empty argument.
     */
    protected void setCommand(TableModel tableModel, JSONObject calcParam) {
        tableModel.addCommand(TableCommandEnum.REBUILD, "");
    }

    /**
     * Thin wrapper that passes TYPE_ROW to buildMetaAndQuery; being protected, it can be
     * overridden for rows alone.
     */
    protected void buildRowMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> rowDimList,
                                        List<Map<String, Long>> rowViewList, List<Map<String, Set<String>>> rowQueryDimList,
                                        JSONArray metaRowArr, JSONObject calcParam, Map<String, String> filterDim) {
        buildMetaAndQuery(item, tableModel, rowDimList, rowViewList, rowQueryDimList, metaRowArr, calcParam, filterDim, TYPE_ROW);
    }

    /**
     * Thin wrapper that passes TYPE_COL to buildMetaAndQuery; overridable for columns alone.
     */
    protected void buildColMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> colDimList,
                                        List<Map<String, Long>> colViewList, List<Map<String, Set<String>>> colQueryDimList,
                                        JSONArray metaColArr, JSONObject calcParam, Map<String, String> filterDim) {
        buildMetaAndQuery(item, tableModel, colDimList, colViewList, colQueryDimList, metaColArr, calcParam, filterDim, TYPE_COL);
    }

    /**
     * Thin wrapper that passes TYPE_HIDE to buildMetaAndQuery; overridable for hidden dimensions
     * alone.
     */
    protected void buildHideMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> hideDimList,
                                         List<Map<String, Long>> hideViewList, List<Map<String, Set<String>>> hideQueryDimList,
                                         JSONArray metaHideArr, JSONObject calcParam, Map<String, String> filterDim) {
        buildMetaAndQuery(item, tableModel, hideDimList, hideViewList, hideQueryDimList, metaHideArr, calcParam, filterDim, TYPE_HIDE);
    }

    /**
     * For each group in dimList, appends one view map, one query member map and one meta array at
     * the same index of viewList, queryDimList and metaArr, so index i of each output describes
     * group i. Each view map starts from the other dimensions' views and then takes the group's
     * own dimension views.
     */
    protected void buildMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> dimList,
                                     List<Map<String, Long>> viewList, List<Map<String, Set<String>>> queryDimList,
                                     JSONArray metaArr, JSONObject calcParam, Map<String, String> filterDim, String type) {
        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        JSONObject dimensionViews = tableModel.getDimensionViews();
        List<DimensionModel> tableOtherDims = tableModel.getDims();

        for (int index = 0; index < dimList.size(); index++) {
            // A new view map per group, so views set for one group never leak into another.
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);
            viewList.add(viewMap);
            Map<String, Set<String>> queryDim = new HashMap<>(20);
            queryDimList.add(queryDim);
            JSONArray metaDimArr = new JSONArray();
            for (DimensionModel dimModel : dimList.get(index)) {
                String dimNumber = dimModel.getDim();
                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                // Row and column groups each carry their own views, picked by group index; the
                // hidden group uses the lookup without an index.
                long viewId = type.equals(TYPE_HIDE) ? ModelHelper.getViewId(dimNumber, dimensionViews) : ModelHelper.getViewId(dimNumber, dimensionViews, index);
                viewMap.put(dimNumber, viewId);
                Set<String> memberSet = new HashSet<>(16);
                TableMetaDim tableMetaDim = new TableMetaDim()
                        .number(dimNumber)
                        .name(dimension.getName());

                // When getS is true, members come from getMems with their configured scopes;
                // otherwise the single member held in filterDim for this dimension is used with
                // scope ONLY.
                if (dimModel.getS()) {
                    for (MemberModel memberModel : dimModel.getMems()) {
                        // Rows load a narrowed scope, while rootScope and hasNext keep the
                        // configured one. For a row member set to ALL_EXCLUDE, only its direct
                        // children are loaded, and each non-leaf child is flagged hasNext.
                        int queryScope = type.equals(TYPE_ROW) ? getMemberQueryScope(memberModel.getScope()) : memberModel.getScope();
                        List<Member> memberList = modelCache.getMemberSort(dimNumber, viewId, memberModel.getNum(), queryScope);
                        // The query set keeps member numbers without order, while the meta keeps
                        // the list order returned by getMemberSort.
                        memberSet.addAll(memberList.stream().map(Member::getNumber).collect(Collectors.toSet()));
                        memberList.forEach(member -> {
                            boolean hasNext = memberHasNext(member, memberModel.getScope());
                            JSONObject metaMem = new TableMetaMem()
                                    .number(member.getNumber())
                                    .name(member.getName())
                                    .isLeaf(member.isLeaf())
                                    .hasNext(hasNext)
                                    .rootScope(memberModel.getScope())
                                    .dataType(getDataType(dimNumber, member.getNumber(), modelCache))
                                    .getJsonObj();
                            tableMetaDim.addMem(metaMem);
                        });
                    }
                } else {
                    // Requires filterDim to hold a member for every dimension whose getS is false;
                    // a missing entry yields a null member number.
                    String memNumber = filterDim.get(dimNumber);
                    memberSet.add(memNumber);
                    int scope = RangeEnum.ONLY.getIndex();
                    Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                    boolean hasNext = memberHasNext(member, scope);
                    JSONObject metaMem = new TableMetaMem()
                            .number(member.getNumber())
                            .name(member.getName())
                            .isLeaf(member.isLeaf())
                            .hasNext(hasNext)
                            .rootScope(scope)
                            .dataType(getDataType(dimNumber, member.getNumber(), modelCache))
                            .getJsonObj();
                    tableMetaDim.addMem(metaMem);
                }
                metaDimArr.add(tableMetaDim.getJsonObj());
                // A dimension listed twice in one group replaces its earlier member set in
                // queryDim, while the meta keeps both entries.
                queryDim.put(dimNumber, memberSet);
            }
            metaArr.add(metaDimArr);
        }
    }

    /**
     * Only Metric members carry a data type here, looked up with no view; every other dimension
     * yields null.
     */
    protected String getDataType(String dimNumber, String memNumber, IModelCacheHelper modelCache) {
        String dataType = null;
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            Member metricMember = modelCache.getMember(dimNumber, null, memNumber);
            dataType = metricMember.getDatatype();
        }
        return dataType;
    }

    /**
     * Six scopes pass through unchanged, ALL_EXCLUDE becomes DIRECTSUB_EXCLUDE, and any other
     * scope falls back to ONLY.
     */
    private int getMemberQueryScope(int scope) {
        int queryScope;
        if (RangeEnum.ONLY.getIndex() == scope || RangeEnum.DIRECTSUB_EXCLUDE.getIndex() == scope
                || RangeEnum.PEERS_EXCLUDE.getIndex() == scope || RangeEnum.PEERS.getIndex() == scope
                || RangeEnum.ALL_DETAIL.getIndex() == scope || RangeEnum.ALL_NOTDETAIL.getIndex() == scope) {
            queryScope = scope;
        } else if (RangeEnum.ALL_EXCLUDE.getIndex() == scope) {
            queryScope = RangeEnum.DIRECTSUB_EXCLUDE.getIndex();
        } else {
            queryScope = RangeEnum.ONLY.getIndex();
        }
        return queryScope;
    }

    /**
     * Uses the same six scopes as getMemberQueryScope: a non-leaf member is expandable exactly
     * when its scope is not among them, which is when rows would have narrowed it.
     */
    private boolean memberHasNext(Member member, int scope) {
        if (member.isLeaf()) {
            return false;
        }
        return !(RangeEnum.ONLY.getIndex() == scope || RangeEnum.DIRECTSUB_EXCLUDE.getIndex() == scope
                || RangeEnum.PEERS_EXCLUDE.getIndex() == scope || RangeEnum.PEERS.getIndex() == scope
                || RangeEnum.ALL_DETAIL.getIndex() == scope || RangeEnum.ALL_NOTDETAIL.getIndex() == scope);
    }

    /**
     * Skips items whose isSuccess is false. For every row and column group pair it rebuilds the
     * view map and reads the matching QueryDto, pooling all their cells into one map; a cell key
     * returned by several QueryDto entries keeps the last value read.
     */
    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            long modelId = IDUtils.toLong(tableModel.getModel());
            long datasetId = IDUtils.toLong(tableModel.getDataset());
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

            JSONObject dimensionViews = tableModel.getDimensionViews();
            List<DimensionModel> tableOtherDims = tableModel.getDims();
            List<List<DimensionModel>> rowDimList = tableModel.getRowDim();
            List<List<DimensionModel>> colDimList = tableModel.getColDim();

            Map<MembersKey, BGCell> queryResult = new HashMap<>(256);

            for (int rowIndex = 0; rowIndex < rowDimList.size(); rowIndex++) {
                // The view map is built once per row group and reused across its column groups;
                // each column group overwrites its own dimensions' views before the lookup.
                Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);

                for (DimensionModel dimModel : rowDimList.get(rowIndex)) {
                    String dimNumber = dimModel.getDim();
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, rowIndex);
                    viewMap.put(dimNumber, viewId);
                }
                for (int colIndex = 0; colIndex < colDimList.size(); colIndex++) {

                    for (DimensionModel dimModel : colDimList.get(colIndex)) {
                        String dimNumber = dimModel.getDim();
                        long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, colIndex);
                        viewMap.put(dimNumber, viewId);
                    }

                    QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                    if (MapUtils.isNotEmpty(queryDto.getQueryResult())) {
                        queryResult.putAll(queryDto.getQueryResult());
                    }
                }
            }

            // Members of the other dimensions from the filter become the base of every cell lookup
            // and the tail of every data key.
            Map<String, String> fixMemberMap = genFixMemberMap(tableModel.getDims(), filterDim);
            buildRespData(tableModel, queryResult, fixMemberMap, optType, calcParam);
            ModelHelper.updateModel(item, tableModel);
        });
    }

    /**
     * Sets the table data to a JSON object. Each key joins the row, column and other-dimension
     * member numbers with "#", and each value is the cell value's string. Cells whose value is
     * null are left out.
     */
    private void buildRespData(TableModel tableModel, Map<MembersKey, BGCell> queryResult,
                               Map<String, String> fixMemberMap, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());

        // Works on a JSON round-trip copy, so the member appended for an expand below changes only
        // this layout pass and not the meta stored on the table.
        JSONObject originMetaObj = tableModel.getMeta();
        JSONObject metaObj = JSON.parseObject(originMetaObj.toJSONString());
        JSONArray rowArr = metaObj.getJSONArray("rows");
        JSONArray colArr = metaObj.getJSONArray("cols");

        // On a row expand, the expanded member from calcParam is appended to its dimension in the
        // first row group only, so its own cells are laid out too; that meta entry carries only
        // the number.
        if (AnalysisCanvasConstants.OptType.EXPAND == optType) {
            if (TYPE_ROW.equals(calcParam.getString("type"))) {
                JSONObject cell = calcParam.getJSONObject("cell");
                String expandDim = cell.getString("colKey");
                String expandMem = cell.getString("num");
                JSONArray metaArr = rowArr.getJSONArray(0);
                for (int i = 0; i < metaArr.size(); i++) {
                    JSONObject obj = metaArr.getJSONObject(i);
                    if (obj.getString("dim").equals(expandDim)) {
                        JSONObject metaMem = new TableMetaMem().number(expandMem).getJsonObj();
                        obj.getJSONArray("mems").add(metaMem);
                        break;
                    }
                }
            }
        }

        // Each entry is one full member tuple for a row or a column, in the dimension order of its
        // group.
        List<List<String>> rowMemNumList = buildMetaMemberNumList(rowArr);
        List<List<String>> colMemNumList = buildMetaMemberNumList(colArr);

        // Key order comes from the dimensions of the first row and column groups, and every
        // group's tuples are read in that order, so all groups are expected to list the same
        // dimensions in the same order.
        List<String> rowDimList = tableModel.getRowDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList());
        List<String> colDimList = tableModel.getColDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList());
        // Taken before setRelQueryFixMember runs, so keys use the members produced by
        // genFixMemberMap even if that call changes the map used for lookups.
        Object[] hideNumKeys = fixMemberMap.values().toArray(new Object[0]);

        setRelQueryFixMember(optType, fixMemberMap, calcParam);
        JSONObject respDataMap = new JSONObject();
        rowMemNumList.forEach(rowMemList -> {
            // Each row starts from a fresh copy of the other-dimension members; each column tuple
            // writes over the same column dimensions, so no stale column member remains.
            Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
            for (int rowDimIndex = 0; rowDimIndex < rowDimList.size(); rowDimIndex++) {
                String rowDim = rowDimList.get(rowDimIndex);
                String rowMem = rowMemList.get(rowDimIndex);
                queryCellMap.put(rowDim, rowMem);
            }
            Object[] rowNumKeys = rowMemList.toArray(new Object[0]);
            colMemNumList.forEach(colMemList -> {
                // If several column dimensions carry "@", the last one parsed is used.
                Triple<String, String, FuncColEnum> funcColInfo = null;
                for (int colDimIndex = 0; colDimIndex < colDimList.size(); colDimIndex++) {
                    String colDim = colDimList.get(colDimIndex);
                    String colMem = colMemList.get(colDimIndex);
                    // 变量功能: 检查是否有函数列，有的话，进行处理
                    if (colMem.contains("@")) {
                        funcColInfo = FuncColEnum.splitFuncColNumber(colMem);
                    }
                    queryCellMap.put(colDim, colMem);
                }
                Object cellValue = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult, null, funcColInfo);
                if (cellValue == null) return;
                Object[] colNumKeys = colMemList.toArray(new Object[0]);
                // Example: row members [A, B], column member [202105] and other member [V1] give
                // the key A#B#202105#V1.
                Object[] memNumKeys = new Object[rowNumKeys.length + colNumKeys.length + hideNumKeys.length];
                System.arraycopy(rowNumKeys, 0, memNumKeys, 0, rowNumKeys.length);
                System.arraycopy(colNumKeys, 0, memNumKeys, rowNumKeys.length, colNumKeys.length);
                System.arraycopy(hideNumKeys, 0, memNumKeys, rowNumKeys.length + colNumKeys.length, hideNumKeys.length);
                respDataMap.put(Arrays.stream(memNumKeys).map(Object::toString).collect(Collectors.joining("#")), cellValue.toString());
            });
        });
        tableModel.setData(respDataMap);
    }

    /**
     * For function columns, reads the cell at the left period, then the comparison cell at the
     * middle period, and combines them. Example: current 120 and comparison 100 give 20 for the
     * difference types and 0.2000 for the rate types. With the comparison missing, the difference
     * treats it as 0 and gives 120, while the rate gives null. The rate is also null when the
     * current value is missing or the comparison is zero.
     */
    protected Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap, List<String> sortedDimList,
                                  Map<MembersKey, BGCell> queryResult, Object defaultValue, Triple<String, String, FuncColEnum> funcColInfo) {
        if (funcColInfo == null) {
            return super.getCellValue(modelCache, queryCellMap, sortedDimList, queryResult, defaultValue);
        }
        // 比如 202105@Y2Y_RATE 需要变成 计算 202105 和 202005 得到。
        Map<String, String> funcQueryCellMap = new HashMap<>(queryCellMap);
        funcQueryCellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), funcColInfo.getLeft());
        // The current value is read before the actual substitutions below, so it uses the cell's
        // own data type, version and change type.
        Object cellValue = super.getCellValue(modelCache, funcQueryCellMap, sortedDimList, queryResult, defaultValue);

        FuncColEnum funcColEnum = funcColInfo.getRight();
        // 变量功能: 如果是实际的函数列，则替换为固化实际数据
        if (FuncColEnum.Y2Y_ACTUAL == funcColEnum || FuncColEnum.M2M_ACTUAL == funcColEnum || FuncColEnum.Y2Y_ACTUAL_RATE == funcColEnum
                || FuncColEnum.M2M_ACTUAL_RATE == funcColEnum) {
            funcQueryCellMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            funcQueryCellMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
            String ctMemNum = funcQueryCellMap.get(SysDimensionEnum.ChangeType.getNumber());
            List<Member> ctMemList = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), null, "EBChanges", RangeEnum.ALL.getIndex());
            Set<String> ctMemNumSet = ctMemList.stream().map(Member::getNumber).collect(Collectors.toSet());
            if (!ctMemNumSet.contains(ctMemNum)) {
                funcQueryCellMap.put(SysDimensionEnum.ChangeType.getNumber(), "EBChanges");
            }
        }

        funcQueryCellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), funcColInfo.getMiddle());
        Object lastCellValue = super.getCellValue(modelCache, funcQueryCellMap, sortedDimList, queryResult, defaultValue);
        BigDecimal cellVal = null;
        BigDecimal lastCellVal = null;
        if (cellValue != null) {
            // Values are turned into BigDecimal through their string form for decimal arithmetic.
            cellVal = new BigDecimal(cellValue.toString());
        }
        if (lastCellValue != null) {
            lastCellVal = new BigDecimal(lastCellValue.toString());
        }
        BigDecimal funcColVal = null;
        switch (funcColInfo.getRight()) {
            case Y2Y:
            case M2M:
            case Y2Y_ACTUAL:
            case M2M_ACTUAL:
                if (cellVal != null) {
                    if (lastCellVal == null) {
                        lastCellVal = new BigDecimal(0);
                    }
                    funcColVal = cellVal.subtract(lastCellVal);
                }
                break;
            case Y2Y_RATE:
            case M2M_RATE:
            case Y2Y_ACTUAL_RATE:
            case M2M_ACTUAL_RATE:
                if (cellVal != null && lastCellVal != null) {
                    BigDecimal zero = new BigDecimal(0);
                    // 如果分母是0，那么返回空
                    if (lastCellVal.compareTo(zero) != 0) {
                        // Scale 4 with HALF_UP: current 4 and comparison 3 give 1 divided by 3,
                        // that is 0.3333.
                        funcColVal = cellVal.subtract(lastCellVal).divide(lastCellVal, 4, RoundingMode.HALF_UP);
                    }
                }
                break;
        }
        // Any FuncColEnum value not listed in the switch leaves the result null.
        return funcColVal;
    }

    /**
     * Turns layout meta into member tuples. Within each group, the member numbers (read from key
     * k) of each dimension are combined as a Cartesian product, with the first dimension varying
     * slowest, and the tuples of all groups are concatenated. Example: A:[a1,a2] and B:[b1,b2]
     * give a1 b1, a1 b2, a2 b1, a2 b2. A dimension with no members gives its group no tuples.
     */
    private List<List<String>> buildMetaMemberNumList(JSONArray rowArr) {
        List<List<String>> rowDimMemNumList = new ArrayList<>(256);
        rowArr.forEach(metaDimArrObj -> {
            JSONArray metaDimArr = (JSONArray) metaDimArrObj;
            List<List<String>> dimMemNumList = new ArrayList<>(metaDimArr.size());
            metaDimArr.forEach(metaDimObj -> {
                JSONObject metaDim = (JSONObject) metaDimObj;
                JSONArray memArr = metaDim.getJSONArray("mems");
                List<String> memNumList = memArr.stream()
                        .map(memObj -> {
                            JSONObject memInfo = (JSONObject) memObj;
                            return memInfo.getString("k");
                        })
                        .collect(Collectors.toList());
                dimMemNumList.add(memNumList);
            });
            rowDimMemNumList.addAll(Lists.cartesianProduct(dimMemNumList));
        });
        return rowDimMemNumList;
    }

    /**
     * Every item works against the same calcChangeMembers map, so an item handled later sees the
     * changes claimed by earlier ones.
     */
    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                    Map<String, ValueDto> calcChangeMembers) {
        itemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            processItemChangeMember(item.getId(), tableModel, filterItemList, calcChangeMembers);
            ModelHelper.updateModel(item, tableModel);
        });
    }

    /**
     * Handles one table's edited cells. Each getChangeCells entry is decoded, completed to a full
     * member tuple, screened, and checked against totalChangeMembers by time. Survivors are
     * published to that shared map and merged into the stored change list. They are then saved to
     * the sandbox in the groups buildChangeCell returns, together with earlier stored changes not
     * claimed elsewhere.
     */
    private void processItemChangeMember(String itemId, TableModel tableModel, List<CustomItem> filterItemList, Map<String, ValueDto> totalChangeMembers) {

        if (MapUtils.isEmpty(tableModel.getChangeCells())) {
            return;
        }
        Long modelId = IDUtils.toLong(tableModel.getModel());
        Long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());

        // Cell keys list row dimensions, then column dimensions, then other dimensions, taken from
        // the first row and column groups; a key with a different part count is ignored.
        List<String> rowColDimList = tableModel.getRowDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList());
        rowColDimList.addAll(tableModel.getColDim().get(0).stream().map(DimensionModel::getDim).collect(Collectors.toList()));
        rowColDimList.addAll(tableModel.getDims().stream().map(DimensionModel::getDim).collect(Collectors.toList()));

        Map<String, Set<String>> queryDim = new HashMap<>(20);

        // <MembersKey,val|time>
        Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(16);

        tableModel.getChangeCells().forEach((key, changeValStr) -> {
            if (changeValStr == null) {
                return;
            }
            // splitChangeObj yields value, time, row group and column group; the group numbers are
            // one-based, hence the minus one. A missing time counts as 0, so it loses to any
            // stored later time.
            Object[] pair = splitChangeObj(changeValStr);
            Object changeValue = pair[0];
            long changeTime = pair[1] == null ? 0 : Long.parseLong(pair[1].toString());
            int rowGroup = Integer.parseInt(pair[2].toString()) - 1;
            int colGroup = Integer.parseInt(pair[3].toString()) - 1;
            // The cell's views come from the other dimensions plus the row and column groups it
            // sits in.
            Map<String, Long> viewMap = getViewMap(tableModel, rowGroup, colGroup);

            // Keeps the key's dimension order, followed by the remaining dataset dimensions in
            // dataset order.
            Map<String, String> memberMap = new LinkedHashMap<>(allDims.size());
            String[] memNumArr = key.split("#");
            if (memNumArr.length != rowColDimList.size()) {
                return;
            }

            for (int i = 0; i < rowColDimList.size(); i++) {
                memberMap.put(rowColDimList.get(i), memNumArr[i]);
            }
            // Dataset dimensions absent from the key get their none member, so the tuple covers
            // every dataset dimension.
            for (Dimension dim : allDims) {
                String dimNumber = dim.getNumber();
                if (!memberMap.containsKey(dimNumber)) {
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    // None
                    memberMap.put(dimNumber, dimension.getNoneNumber());
                }
            }

            // Cells covered by a rule from getCellRule are not written.
            RuleDto ruleDto = AnalysisCanvasUtils.getCellRule(modelId, datasetId, viewMap, memberMap);
            if (ruleDto != null) {
                return;
            }
            // Only metrics whose data type passes isNumber are written.
            String metricType = ModelHelper.getMetricType(memberMap, modelCache);
            if (!MetricDataTypeEnum.isNumber(metricType)) {
                return;
            }

            // 只处理所有维度成员都是明细成员的单元格
            for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                Long viewId = viewMap.get(dimNumber);
                // Members are resolved in the cell's own view; a member that cannot be found also
                // drops the cell.
                Member realMember = modelCache.getMember(dimNumber, viewId, memNumber);
                if (realMember == null || !realMember.isLeaf()) {
                    return;
                }
            }

            memberMap.forEach((dimNumber, memNumber) -> {
                Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, v -> new HashSet<>(8));
                queryMemSet.add(memNumber);
            });

            MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
            ValueDto valueDto = totalChangeMembers.get(getMemberKeyStr(membersKey.getKeys()));
            // A stored change with a later time wins; with equal times, this cell goes ahead.
            if (valueDto != null && valueDto.getT() != null) {
                if (changeTime < valueDto.getT()) {
                    return;
                }
            }
            // Keyed by MembersKey in sortedDimList order, so two keys that describe the same tuple
            // collapse to one entry, the last one processed.
            currChangeMap.put(membersKey, new ValueDto(changeValue, changeTime, ModelHelper.getViewMap(viewMap, sortedDimList, modelCache, datasetId)));
        });
        // Only the entries returned by filterPermWrite go on to be published and saved.
        Map<MembersKey, ValueDto> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);

        if (MapUtils.isNotEmpty(changeMap)) {
            changeMap.forEach((key, value) -> {
                // Publishing here lets items handled later drop older edits to the same cells.
                ValueDto dto = totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value);
            });
            // mergeChangeMembers combines the new changes with the stored list, which the loop
            // below then walks.
            List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList, tableModel.getChangeMembers(), modelCache);
            tableModel.setChangeMembers(changeMembers);
        }

        // Stored changes from earlier rounds are saved again unless this round already holds them
        // or another item has claimed the same cell in totalChangeMembers. Stored maps carry the
        // value under _v, the time under _t (0 if absent) and the view under _vw.
        if (CollectionUtils.isNotEmpty(tableModel.getChangeMembers())) {
            tableModel.getChangeMembers().forEach(memberMap -> {
                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                if (!changeMap.containsKey(membersKey)) {
                    if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))) {
                        return;
                    }
                    // 变更数据入库 没有值的维度设置为 none
                    changeMap.put(membersKey
                            , new ValueDto(memberMap.get("_v"), Long.parseLong(memberMap.getOrDefault("_t", 0L).toString()),
                                    ModelHelper.getViewMap(memberMap.get("_vw"), sortedDimList, modelCache, datasetId)));
                    for (Dimension dim : allDims) {
                        String dimNumber = dim.getNumber();
                        Object memNumber = memberMap.get(dimNumber);
                        if (memNumber == null) {
                            Dimension dimension = modelCache.getDimension(dimNumber);
                            memNumber = dimension.getNoneNumber();
                        }
                        Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
                        queryMemSet.add(memNumber.toString());
                    }
                }
            });
        }
        if (MapUtils.isEmpty(changeMap)) {
            return;
        }
        // 生成保存数据格式
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> changeCells = buildChangeCell(changeMap, sortedDimList);
        // Nothing is saved when buildChangeCell returns no groups.
        if (MapUtils.isEmpty(changeCells)) {
            return;
        }

        // The sandbox target is resolved once per table from the canvas, the box and the dataset.
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);

        // Each group from buildChangeCell is saved with its own view map and runs the rule chain
        // separately.
        changeCells.forEach((key, pair) -> saveToSandboxAndExecuteRuleChain(modelId, datasetId, canvasDataset, pair.getLeft(), pair.getRight()));
    }

    /**
     * Layers views as other dimensions first, then row group views, then column group views, so a
     * dimension in both rows and columns takes the column view.
     */
    private Map<String, Long> getViewMap(TableModel tableModel, int rowGroup, int colGroup) {

        Map<String, Long> viewMap = new HashMap<>(16);
        JSONObject dimensionViews = tableModel.getDimensionViews();
        List<DimensionModel> tableOtherDims = tableModel.getDims();
        viewMap.putAll(ModelHelper.getViewMap(dimensionViews, tableOtherDims));
        List<List<DimensionModel>> rowDim = tableModel.getRowDim();
        List<List<DimensionModel>> colDim = tableModel.getColDim();

        getViewByGroup(rowDim, dimensionViews, rowGroup, viewMap);
        getViewByGroup(colDim, dimensionViews, colGroup, viewMap);

        return viewMap;
    }

    /**
     * Reads dimension numbers from the first group only and looks each view up at the given group
     * index; a null or empty list adds nothing.
     */
    private void getViewByGroup(List<List<DimensionModel>> dims
            , JSONObject dimensionViews, int group, Map<String, Long> viewMap) {
        if (CollectionUtils.isNotEmpty(dims)) {
            List<DimensionModel> dimModels = dims.get(0);
            for (DimensionModel dimModel : dimModels) {
                String dimNumber = dimModel.getDim();
                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, group);
                viewMap.put(dimNumber, viewId);
            }
        }
    }

    /**
     * Appends each item's stored change list, through buildCoverData, to one shared list that is
     * returned.
     */
    @Override
    public List<SaveDto> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        List<SaveDto> saveDtoList = new ArrayList<>(4);
        itemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            buildCoverData(tableModel.getModel(), tableModel.getDataset(), tableModel.getChangeMembers(), saveDtoList);
        });
        return saveDtoList;
    }
}
