/*
 * Serves one report item on an analysis canvas: it turns the report layout into OLAP query
 * requests, runs them and returns compressed cell data, and it gathers edited cells as simulated
 * changes to write back. Subclasses supply the layout-specific parts: building requests, mapping
 * result cells to sheet positions, and finding a cell's members and views. calc runs a fixed
 * sequence: clear cached refreshed rows, read the visible area from the page cache, query,
 * compress, then record the refreshed rows. The form view's page cache is shared state, and the
 * report model's change-member maps carry value, time and views under underscore-prefixed keys.
 */
package kd.epm.eb.business.analysiscanvas.query.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Subclasses must implement request building, result processing, spread-manager setup and
 * cell-to-member lookup. The concrete write-back and query flow is shared here.
 */
public abstract class AbstractReportService extends AbstractDataService {
    /**
     * Model cache for modelId, looked up once in the constructor and used for dimension, member
     * and business-model lookups.
     */
    protected final IModelCacheHelper modelCache;
    protected final Long modelId;
    /**
     * Business model that owns the report's dataset, resolved through the model cache rather than
     * read from the report model.
     */
    protected final Long bizModelId;
    protected final Long datasetId;
    protected final ReportModel reportModel;
    protected final ITemplateModel templateModel;
    /**
     * Makes the page-cache key for refreshed rows unique per canvas item, so several report items
     * on one form keep separate row sets.
     */
    protected final String pageCacheKeySuffix;

    /**
     * Visible sheet region for the current calc, set at its start by initViewArea and used
     * afterwards to record refreshed rows.
     */
    protected OlapQuerySync.ViewArea viewArea = null;
    /**
     * Starts null and is not assigned in this class; getCellMemberKeyAndMetric reads page
     * dimensions from whatever manager is passed to it.
     */
    protected IEbSpreadManager spreadManager = null;

    /**
     * The order matters: modelCache needs modelId, and bizModelId needs both the cache and
     * datasetId. A report model whose model or dataset id cannot be converted by IDUtils leaves
     * these values unusable for later lookups.
     */
    public AbstractReportService(String itemId, AnalysisCanvasBox canvasBox, ReportModel reportModel, ITemplateModel templateModel, IFormView formView) {
        this.formView = formView;
        this.canvasBox = canvasBox;
        this.reportModel = reportModel;
        this.templateModel = templateModel;
        this.modelId = IDUtils.toLong(reportModel.getModel());
        this.datasetId = IDUtils.toLong(reportModel.getDataset());
        this.modelCache = ModelCacheContext.getOrCreate(this.modelId);
        this.bizModelId = modelCache.getBusModelByDataSet(this.datasetId);
        this.pageCacheKeySuffix = "_" + itemId;
    }

    /**
     * Default does nothing; subclasses override it when they need to prepare query dimensions.
     */
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // noop
    }

    /**
     * Default does nothing; subclasses override it to post-process query results.
     */
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // noop
    }

    /**
     * Hook for subclasses to build their spread manager; it is not called from this class.
     */
    abstract void initSpreadManager();

    /**
     * Recomputes the report data and stores it on the report model as a compressed string. If no
     * requests are built, the data is set to an empty string.
     */
    public void calc(AnalysisCanvasBox canvasBox, AnalysisCanvasConstants.CalcType calcType, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // 清除原刷新区域数据
        if (optType != AnalysisCanvasConstants.OptType.VIRTUAL) {
            removeRefreshRows(this.pageCacheKeySuffix);
        }
        this.viewArea = initViewArea();
        String spreadData = "";
        AnalysisContext analysisContext = null;
        // An analysis context (cube id, canvas, box and sequence) is created only for
        // calculation-type queries. Otherwise null is passed on to buildQueryRequest and no
        // context is set.
        if (ModelHelper.isCalcQuery(calcType)) {
            AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), this.datasetId);
            analysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasBox.getCanvasId(), canvasBox.getId(), canvasDataset.getSeq());
        }
        List<AlgoCalcRequest> algoCalcRequests = buildQueryRequest(analysisContext, optType, calcParam);
        if (CollectionUtils.isNotEmpty(algoCalcRequests)) {
            List<BGCell> analysisBgCells = new ArrayList<>(256);
            try {
                if (analysisContext != null) {
                    OlapContext.setAnalysisContext(analysisContext);
                }

                // Each request is run separately with its own rule ids, and all returned cells are
                // pooled before processResult maps them to sheet cells. Null entries in the list
                // are skipped.
                algoCalcRequests.forEach(request -> {
                    if (request == null) {
                        return;
                    }
                    Set<Long> ruleIds = request.getRules().stream().map(RuleDto::getId).collect(Collectors.toSet());
                    QueryRequest queryRequest = QueryService.getInstance().buildQueryRequest(request);
                    analysisBgCells.addAll(OlapReportService.getInstance().reportQuery(ruleIds, Collections.singletonList(queryRequest)));
                });
                List<Map<String, Object>> dataPackage = processResult(analysisBgCells, optType, calcParam);
                spreadData = compressData(dataPackage);
            } finally {
                // Runs even when no context was set, so the OLAP analysis context never outlives
                // this calc, even if a query or compression throws.
                OlapContext.clearAnalysisContext();
            }
        }
        // 缓存刷新过的区域数据
        cacheRefreshRows(this.pageCacheKeySuffix, this.viewArea);
        // Removing the stored area means the next calc falls back to the default area unless the
        // client stores a new one.
        clearViewArea();
        this.reportModel.setData(spreadData);
    }

    /**
     * Both checks run against the view map before the request is built, so a query with invalid
     * relation or query dimensions fails here rather than inside the OLAP call.
     */
    protected AlgoCalcRequest buildCalcRequest(AnalysisContext analysisContext, AnalysisCanvasConstants.OptType optType, Map<String, Set<String>> memberInfo, Map<String, Long> viewMap, JSONObject calcParam) {
        checkRelQueryDim(optType, viewMap, this.modelCache, this.datasetId, calcParam);
        checkQueryDim(memberInfo, viewMap, this.modelCache, this.datasetId);
        return QueryService.getInstance().buildAlgoCalcRequest(analysisContext, optType, this.modelId, this.bizModelId, this.datasetId, memberInfo, viewMap, calcParam);
    }

    abstract List<AlgoCalcRequest> buildQueryRequest(AnalysisContext analysisContext, AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    abstract List<Map<String, Object>> processResult(List<BGCell> bgCells, AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    /**
     * Turns the user's edited cells (changeCells, maps with r, c, t and v) and the report's global
     * change members into simulated writes. It records them in totalChangeMembers and saves them
     * to the sandbox, then runs rule chains. It reads model, dataset and cache from its arguments,
     * not from this instance's fields.
     */
    public void processItemChangeMember(AnalysisCanvasBox canvasBox, ReportModel reportModel, ITemplateModel templateModel, Map<String, ValueDto> totalChangeMembers) {
        Long modelId = IDUtils.toLong(reportModel.getModel());
        Long datasetId = IDUtils.toLong(reportModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // Dimension numbers in dataset order; this ordering defines how member maps become
        // MembersKey values and view hashes.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // 数据空间
        BigDecimal dataUnit = getDataUnit(templateModel);
        // 查询维度
        Map<String, Set<String>> queryDim = new HashMap<>(20);
        // 本次用户选中的改动
        Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(reportModel.getChangeCells())) {
            reportModel.getChangeCells().forEach(map -> {
                // Null for non-numeric, non-string or empty values and for unparseable amounts, so
                // such edits are ignored.
                Object val = getChangeCellVal(map);
                if (val == null) {
                    return;
                } else {
                    int row = Integer.parseInt(map.get("r").toString());
                    int col = Integer.parseInt(map.get("c").toString());
                    long changeTime = Long.parseLong(map.get("t").toString());
                    // Subclass lookup of the cell's dimension members and per-dimension view ids.
                    // Cells that map to no members are skipped.
                    Pair<Map<String, String>, Map<String, Long>> memberMapByCell = getMemberAndViewMap(row, col);
                    if (memberMapByCell == null || MapUtils.isEmpty(memberMapByCell.getLeft())) {
                        return;
                    }

                    Map<String, String> memberMap = memberMapByCell.getLeft();
                    Map<String, Long> viewMap = memberMapByCell.getRight();
                    MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                    ValueDto valueDto = totalChangeMembers.get(this.getMemberKeyStr(membersKey.getKeys()));
                    // 历史改动的时间更新，本次并没有真正改动
                    if (valueDto != null && valueDto.getT() != null && changeTime < valueDto.getT()) {
                        return;
                    }
                    // 单元格最底层不存在规则才能写数
                    RuleDto ruleDto = AnalysisCanvasUtils.getCellRule(modelId, datasetId, viewMap, memberMap);
                    if (ruleDto != null) {
                        return;
                    }
                    // 公式不允许改写
                    String metricType = ModelHelper.getMetricType(memberMap, modelCache);
                    // Only numeric metric types may be written; other metric types are rejected
                    // here.
                    if (!MetricDataTypeEnum.isNumber(metricType)) {
                        return;
                    }
                    // 所有维度必须是最底层
                    for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        String memNumber = entry.getValue();
                        Long viewId = viewMap.get(dimNumber);
                        Member realMember = modelCache.getMember(dimNumber, viewId, memNumber);
                        if (realMember == null || !realMember.isLeaf()) {
                            return;
                        }
                    }
                    // Scales the typed value back to stored units. Example: with data unit 3
                    // (factor 1000), a currency entry of 12.5 becomes 12500.0; other metric types
                    // stay unchanged.
                    val = getRealValueWithDataUnit(dataUnit, metricType, val);
                    memberMap.forEach((key, value) -> {
                        Set<String> queryMemSet = queryDim.computeIfAbsent(key, v -> new HashSet<>(8));
                        queryMemSet.add(value);
                    });

                    // Cells with the same member key overwrite each other here, so the last edit
                    // in changeCells wins.
                    currChangeMap.put(membersKey, new ValueDto(val, changeTime,
                            ModelHelper.getViewMap(viewMap, sortedDimList, modelCache, datasetId)));
                }
            });
        }

        // Removes changes the user may not write. Global changes are added to the returned map
        // below, so it must be mutable.
        Map<MembersKey, ValueDto> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
        if (MapUtils.isNotEmpty(changeMap)) {
            changeMap.forEach((key, value) -> {
                // 记录总的改动
                ValueDto dto = totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value);
            });
            // The accepted changes are merged into the report model's global change list, which
            // later feeds getCoverData.
            List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList, reportModel.getChangeMembers(), modelCache);
            reportModel.setChangeMembers(changeMembers);
        }
        // 处理当前的全局改动
        if (CollectionUtils.isNotEmpty(reportModel.getChangeMembers())) {
            // Global changes not chosen in this round and never recorded in totalChangeMembers are
            // added. Their value, time and views come from the _v, _t and _vw keys; a missing _t
            // counts as time 0.
            reportModel.getChangeMembers().forEach(memberMap -> {
                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                // 当前选中已经包含全局
                if (changeMap.containsKey(membersKey)) {
                    return;
                } else if (totalChangeMembers.containsKey(this.getMemberKeyStr(membersKey.getKeys()))) {
                    // 历史写过
                    return;
                } else {
                    // 新增的改动
                    changeMap.put(membersKey, new ValueDto(memberMap.get("_v"),
                            Long.parseLong(memberMap.getOrDefault("_t", 0L).toString()),
                            ModelHelper.getViewMap(memberMap.get("_vw"), sortedDimList, modelCache, datasetId)));
                    // Dimensions absent from the global change map are filled with that
                    // dimension's none member.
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
        // Nothing to save once both sources are empty.
        if (MapUtils.isEmpty(changeMap)) {
            return;
        }
        // Changed cells are grouped under a Long key with their view map, and each group is saved
        // and run through the rule chain separately.
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> changeCells = buildChangeCell(changeMap, sortedDimList);
        if (MapUtils.isEmpty(changeCells)) {
            return;
        }
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
        changeCells.forEach((key, pair) ->
                saveToSandboxAndExecuteRuleChain(modelId, datasetId, canvasDataset, pair.getLeft(), pair.getRight()));
    }

    /**
     * Resolves the member numbers and per-dimension view ids behind a sheet cell. Null or an empty
     * member map tells processItemChangeMember to skip the cell.
     */
    public abstract Pair<Map<String, String>, Map<String, Long>> getMemberAndViewMap(int row, int col);

    public abstract Set<String> getRowDim(int row, int col);

    /**
     * Adds each global change member as a BGCell to saveDtoList. Cells with the same model, this
     * service's dataset and view hash share one SaveDto, and a new SaveDto is created for an
     * unseen view hash.
     */
    public void getCoverData(ReportModel reportModel, List<SaveDto> saveDtoList) {
        if (CollectionUtils.isEmpty(reportModel.getChangeMembers())) {
            return;
        }
        Long modelId = IDUtils.toLong(reportModel.getModel());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(this.datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // 当前的全局改动
        reportModel.getChangeMembers().forEach(changeMap -> {
            Object val = changeMap.get("_v");
            if (val == null) {
                // Entries without a value are skipped.
                return;
            } else {
                Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
                changeMap.forEach((k, v) -> {
                    // _v, _t and _vw hold value, time and views, not dimension members, so they
                    // are kept out of the member map.
                    if ("_v".equals(k) || "_t".equals(k) || "_vw".equals(k)) {
                        return;
                    }
                    memberMap.put(k, v.toString());
                });
                // Dimensions not present in the change entry are completed before the cell is
                // built.
                fillMissMember(memberMap, sortedDimList, modelCache);
                BGCell data = new BGCell(memberMap);
                // Assumes _v is numeric text; a non-numeric value throws here and aborts the whole
                // loop.
                BigDecimal newData = new BigDecimal(val.toString());
                data.setValue(newData);
                // 视图匹配并合并模拟数据到库
                Map<String, Long> viewMap = ModelHelper.getViewMap(changeMap.get("_vw"), sortedDimList, modelCache, this.datasetId);
                // The hash identifies the combination of views across the sorted dimensions, and
                // it is the grouping key for SaveDto entries.
                Long viewHash = ModelHelper.getViewHash(sortedDimList, viewMap);
                Optional<SaveDto> optional = saveDtoList.stream()
                        .filter(e -> modelId.equals(e.getModelId())
                                && this.datasetId.equals(e.getDatasetId()) && viewHash.equals(e.getViewId()))
                        .findFirst();
                if (optional.isPresent()) {
                    optional.get().getCells().add(data);
                } else {
                    SaveDto saveDto = new SaveDto(modelId, this.datasetId, viewHash, viewMap);
                    saveDto.getCells().add(data);
                    saveDtoList.add(saveDto);
                }
            }
        });
    }

    /**
     * Reads the visible area from the page cache entry viewArea as JSON with topRow, bottomRow,
     * leftCol and rightCol. Without a form view or a stored entry, it falls back to rows 0 to 65
     * and columns 0 to 50.
     */
    protected OlapQuerySync.ViewArea initViewArea() {
        OlapQuerySync.ViewArea viewArea = null;
        if (this.formView != null) {
            String vmData = formView.getPageCache().get("viewArea");
            if (StringUtils.isNotEmpty(vmData)) {
                JSONObject data = JSON.parseObject(vmData);
                viewArea = new OlapQuerySync.ViewArea(data.getIntValue("topRow"),
                        data.getIntValue("bottomRow"), data.getIntValue("leftCol"),
                        data.getIntValue("rightCol"));
            }
        }
        if (viewArea == null) {
            viewArea = new OlapQuerySync.ViewArea(0, 65, 0, 50);
        }
        return viewArea;
    }

    protected void clearViewArea() {
        if (this.formView != null) {
            this.formView.getPageCache().remove("viewArea");
        }
    }

    /**
     * Wraps each member number in a CellDimMember; null input returns null rather than an empty
     * set.
     */
    protected Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        if (origin != null) {
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> target.add(new CellDimMember(e)));
            return target;
        }
        return null;
    }

    /**
     * Every dimension of the template's dataset that has no entry gets a single-member set holding
     * that dimension's none member, so queries cover all dimensions. Existing entries are left
     * unchanged.
     */
    protected void fillMissDimensionInCellDimMember(Map<String, Set<CellDimMember>> allDimMembers) {
        // 补齐数据集维度值
        List<Dimension> dimensionList = modelCache.getDimensionList(templateModel.getTemplateBaseInfo().getDatasetID());
        Set<String> datasetDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        datasetDims.forEach(dimNumber -> {
            if (!allDimMembers.containsKey(dimNumber)) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                allDimMembers.put(dimNumber, toSetCellDimMember(Sets.newHashSet(dimension.getNoneNumber())));
            }
        });
    }

    /**
     * Same completion as fillMissDimensionInCellDimMember, but for a flat dimension-to-member map.
     */
    protected void fillMissDimensionInMap(Map<String, String> allDimMap) {
        // 补齐数据集维度值
        List<Dimension> dimensionList = modelCache.getDimensionList(this.templateModel.getTemplateBaseInfo().getDatasetID());
        Set<String> datasetDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        datasetDims.forEach(dimNumber -> {
            if (!allDimMap.containsKey(dimNumber)) {
                Dimension dimension = this.modelCache.getDimension(dimNumber);
                allDimMap.put(dimNumber, dimension.getNoneNumber());
            }
        });
    }

    /**
     * 获取缓存的已刷新区域数据
     */
    protected Set<Integer> getRefreshedRows(String pageCacheKeySuffix) {
        String serial = "";
        if (getFormView() != null) {
            serial = getFormView().getPageCache().get("refreshDataRows" + pageCacheKeySuffix);
        }
        Set<Integer> refreshRows = null;
        if (StringUtils.isNotEmpty(serial)) {
            refreshRows = SerializationUtils.fromJsonString(serial, Set.class);
        } else {
            refreshRows = new HashSet<>();
        }
        return refreshRows;
    }

    /**
     * Merges the rows of the given area into the stored set and writes it back. With no form view
     * nothing is cached.
     */
    protected void cacheRefreshRows(String pageCacheKeySuffix, OlapQuerySync.ViewArea viewArea) {
        if (getFormView() == null) {
            return;
        }
        // 缓存已经刷新过的区域，后续重新加载这部分行的数据
        Set<Integer> refreshRows = getRefreshedRows(pageCacheKeySuffix);
        // Both ends are inclusive; an area with rows 10 to 12 adds 10, 11 and 12.
        for (int i = viewArea.getStartrow(); i <= viewArea.getEndrow(); i++) {
            refreshRows.add(i);
        }
        getFormView().getPageCache().put("refreshDataRows" + pageCacheKeySuffix, SerializationUtils.toJsonString(refreshRows));
    }

    /**
     * Drops this item's cached refreshed rows so the next cacheRefreshRows starts from an empty
     * set.
     */
    protected void removeRefreshRows(String pageCacheKeySuffix) {
        if (getFormView() != null) {
            getFormView().getPageCache().remove("refreshDataRows" + pageCacheKeySuffix);
        }
    }

    /**
     * Picks the view ids that apply to one row and column partition. A key ending in _ plus a
     * partition name is stored under its text before the first underscore. Example: {Entity_A:1,
     * Entity_B:2, Account:3} with partitions A and C gives {Entity:1, Account:3}.
     */
    protected Map<String, Long> extractDimensionViewsByPartition(Map<String, Long> dimensionViews, String rowPartition, String colPartition) {
        if (dimensionViews != null) {
            Map<String, Long> dimViewsByPart = new HashMap<>(16);
            dimensionViews.forEach((k, v) -> {
                if (k.endsWith("_" + rowPartition) || k.endsWith("_" + colPartition)) {
                    // Partition-specific keys are put unconditionally, so they override a plain
                    // key whatever the iteration order.
                    dimViewsByPart.put(k.substring(0, k.indexOf("_")), v);
                } else if (!k.contains("_") && !dimViewsByPart.containsKey(k)) {
                    dimViewsByPart.put(k, v);
                }
            });
            return dimViewsByPart;
        } else {
            return new HashMap<>(16);
        }
    }

    /**
     * 获取数据空间
     */
    protected BigDecimal getDataUnit(ITemplateModel templateModel) {
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        BigDecimal unit = null;
        if (StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
            unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
        }
        return unit;
    }

    /**
     * 数据空间转换
     */
    protected Object getValueWithDataUnit(BigDecimal unit, String metricDataType, Object value) {
        if (value == null || unit == null) {
            return value;
        }
        // 数字类型的指标才需要除以unit
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
            if (value instanceof Long) {
                value = BigDecimal.valueOf((Long) value).divide(unit, 2, RoundingMode.HALF_UP);
            } else {
                value = ((BigDecimal) value).divide(unit, 2, RoundingMode.HALF_UP);
            }
        }
        return value;
    }

    /**
     * 数据空间转换，与getValueWithDataUnit() 相反
     */
    protected Object getRealValueWithDataUnit(BigDecimal unit, String metricDataType, Object value) {
        if (value == null || unit == null) {
            return value;
        }
        // 数字类型的指标才需要乘以unit
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)) {
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).multiply(unit);
            } else {
                value = new BigDecimal(value.toString()).multiply(unit);
            }
        }
        return value;
    }

    /**
     * 获取单元格的成员及指标类型
     *
     * @return memberKeys、metricDataType
     */
    protected Pair<MembersKey, String> getCellMemberKeyAndMetric(List<String> sortedDimList, List<String> rowDimList,
                                                                 List<String> colDimList, List<CellDimMember> rowDimMemberList,
                                                                 List<CellDimMember> colDimMemberList, MultiAreaManager multiAreaManager,
                                                                 IEbSpreadManager spreadManager, IModelCacheHelper modelCache,
                                                                 AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // 当前单元格数据，成对为单位采集
        Map<String, String> cellMemberMap = new HashMap<>(20);
        // 指标类型
        String metricDataType = null;
        // 页面维度-页面维度值
        for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue().getNumber();
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                metricDataType = modelCache.getMember(dimNumber, null, memNumber).getDatatype();
            }
            cellMemberMap.put(dimNumber, memNumber);
        }
        // 分区页面维度-分区页面维度值
        if (multiAreaManager != null && multiAreaManager.getAreaPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> entry : multiAreaManager.getAreaPageViewDims().entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue().getNumber();
                if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    metricDataType = modelCache.getMember(dimNumber, null, memNumber).getDatatype();
                }
                cellMemberMap.put(dimNumber, memNumber);
            }
        }

        setRelQueryFixMember(optType, cellMemberMap, calcParam);

        // With a multi-area manager, the member for each row dimension is taken at its position in
        // the area's row headers, not at its index in rowDimList.
        Map<String, Integer> rowDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        // 单元格行维度-行维度元素
        for (int i = 0; i < rowDimList.size(); i++) {
            String dimNumber = rowDimList.get(i);
            int realPos = rowDimPosMap == null ? i : rowDimPosMap.get(dimNumber);
            CellDimMember cellDimMember = rowDimMemberList.get(realPos);
            if (cellDimMember == null) {
                // A missing member in any header position means the cell cannot be keyed, and the
                // whole method returns null.
                return null;
            }
            if (cellDimMember instanceof MetricCellDimMember) {
                metricDataType = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
            }
            cellMemberMap.put(dimNumber, cellDimMember.getDimMemberNumber());
        }
        // 单元格列维度-列维度元素
        Map<String, Integer> colDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());
        for (int i = 0; i < colDimList.size(); i++) {
            String dimNumber = colDimList.get(i);
            int realPos = colDimPosMap == null ? i : colDimPosMap.get(dimNumber);
            CellDimMember cellDimMember = colDimMemberList.get(realPos);
            if (cellDimMember == null) {
                return null;
            }
            if (cellDimMember instanceof MetricCellDimMember) {
                metricDataType = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
            }
            cellMemberMap.put(dimNumber, cellDimMember.getDimMemberNumber());
        }
        MembersKey membersKey = transToMembersKey(cellMemberMap, sortedDimList, modelCache);
        return Pair.of(membersKey, metricDataType);
    }

    /**
     * Adds one cell as a map of row, column and value under the update-method keys that the
     * spreadsheet client reads.
     */
    protected void packageCells(List<Map<String, Object>> parameters, ECell cell) {
        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        parameters.add(valMap);
    }

    /**
     * Serializes the cell list to JSON, gzips it and Base64-encodes it. The "base64" prefix marks
     * the encoding for the receiver. Any failure is rethrown as KDBizException with the original
     * message.
     */
    protected static String compressData(List<Map<String, Object>> parameters) {
        byte[] bb;
        try {
            String spreadData = JSON.toJSONString(parameters);
            System.out.println(" ---- spreadData: " + spreadData);

            bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadData));
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return "base64" + new String(bb);
    }


    /**
     * Normalizes a pasted or typed cell value. Numbers are returned as they are, and empty strings
     * give null. Strings matching the amount format are parsed to BigDecimal after cleanup. Other
     * strings are returned unchanged, and unsupported types give null.
     */
    protected Object getChangeCellVal(Map<String, Object> map) {
        Object val = map.get("v");
        if (!(val instanceof Number) && !(val instanceof String)) {
            return null;
        }
        if (val instanceof String) {
            if (StringUtils.isEmpty((String) val)) {
                val = null;
            } else if (isNotSupportExcelFormat((String) val)) {
                // 如果支持12,12,1234567.12 数字格式粘贴，则合法化数据为 12121234567.12 即去逗号后再粘贴
                // $¥ US￡ 等只做清除（即：去掉符号即可）
                String vdata = removeAmountSign((String) val);
                //是否负数
                boolean isNegative = vdata.startsWith("(");
                //去除其他特殊符号
                String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
                if (isNegative) {
                    validateData = "-" + validateData;
                }
                try {
                    val = new BigDecimal(validateData);
                } catch (Throwable ex) {
                    val = null;
                }
            }
        }
        return val;
    }

    /**
     * Returns true when, after sign removal, the text is a number optionally wrapped in
     * parentheses, with an optional minus and an optional fractional part; empty text returns
     * false.
     */
    private boolean isNotSupportExcelFormat(String data) {
        data = removeAmountSign(data);
        // 如果支持12,12,1234567.12 数字格式粘贴，则合法化数据为 12121234567.12 即去逗号后再粘贴
        String AMOUNT_PATTERN = "^\\(?((-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(.[0-9]{1,})?)\\)?$";

        return StringUtils.isNotEmpty(data) && Pattern.matches(AMOUNT_PATTERN, data);
    }


    /**
     * Removes every backslash, dollar, comma, U, S, pound and yen character, wherever it appears,
     * then trims. Example: "US$ 12" becomes "12".
     */
    private String removeAmountSign(String data) {
        // US$ 1212123456.99 合法 去掉US$后是合法
        return data.replaceAll("[\\\\$,US£¥]", "").trim();
    }

    /**
     * Exposes the form view; it is null when the service runs without a form, and the page-cache
     * helpers check for that.
     */
    public IFormView getFormView() {
        return this.formView;
    }

}
