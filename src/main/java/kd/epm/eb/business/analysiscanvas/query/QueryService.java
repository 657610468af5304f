/*
 * Runs OLAP queries for analysis canvas items, against either base data or a canvas box's sandbox
 * cubes. calc submits one task per QueryDto to a shared query pool. Each task fills dataset
 * dimensions missing from the query with their none member, builds a request through
 * read-permission filtering and rule matching, queries, filters the result cells by read
 * permission again and stores them on its QueryDto. calc returns nothing, so callers read results
 * from the QueryDtos they passed in. When ModelHelper.isCalcQuery accepts the calc type, an
 * analysis context naming the box's sandbox cubes is set around the query and cleared afterwards.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.DrillConfig;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据查询服务
 */
public class QueryService {

    private static final Log log = LogFactory.getLog(QueryService.class);

    /**
     * Holder class: the single instance is created on the first getInstance call, and class
     * initialization makes that happen once across threads.
     */
    private static class InnerClass {
        private static final QueryService instance = new QueryService();
    }

    public static QueryService getInstance() {
        return InnerClass.instance;
    }

    private QueryService() {
    }

    /**
     * 基础数据查询
     */
    public void queryBaseData(List<QueryDto> queryList, JSONObject calcParam) {
        // No canvas box is passed, so this path depends on doCalc not reading the box for the BASE
        // calc type.
        AnalysisCanvasConstants.CalcType calcType = AnalysisCanvasConstants.CalcType.BASE;
        AnalysisCanvasConstants.OptType optType = AnalysisCanvasConstants.OptType.CALC;
        calc(null, calcType, optType, queryList, calcParam);
    }

    /**
     * 沙盘数据查询
     */
    public void querySandboxData(AnalysisCanvasBox canvasBox, List<QueryDto> queryList, JSONObject calcParam) {
        // The canvas box is needed here so that doCalc can find the box's sandbox dataset and
        // cubes.
        AnalysisCanvasConstants.CalcType calcType = AnalysisCanvasConstants.CalcType.SAND;
        AnalysisCanvasConstants.OptType optType = AnalysisCanvasConstants.OptType.CALC;
        calc(canvasBox, calcType, optType, queryList, calcParam);
    }

    /**
     * @param calcType  BASE:基础数据,SAND:沙盘
     * @param optType   操作类型
     * @param queryList 要查询维度成员
     * @param calcParam 查询参数
     */
    public void calc(AnalysisCanvasBox canvasBox,
                     AnalysisCanvasConstants.CalcType calcType,
                     AnalysisCanvasConstants.OptType optType,
                     List<QueryDto> queryList,
                     JSONObject calcParam) {
        // The trace id only labels log lines; when calcParam is given, it comes from the "traceId"
        // entry, and a missing entry logs as null.
        String traceId = calcParam == null ? RequestContext.get().getTraceId() : calcParam.getString("traceId");
        String logPrefix = "AnalysisCanvas calc traceId:" + traceId;
        int querySize = queryList.size();
        List<Future<Void>> futureList = new ArrayList<>(querySize);
        for (QueryDto queryDto : queryList) {
            // Each query runs on the pool with the caller's request context and writes its cells
            // back onto its own QueryDto.
            Future<Void> future = AnalysisPools.QUERY_POOL.submit(() -> {
                Long modelId = queryDto.getModelId();
                Long datasetId = queryDto.getDatasetId();
                // 业务模型
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
                Map<String, Long> viewMap = queryDto.getViewMap();
                Map<String, Set<String>> queryDim = queryDto.getQueryDim();
                // 填充未指定的维度成员
                fillQueryDim(modelCache, datasetId, queryDim);
                // 查询数据
                List<BGCell> bgCells = doCalc(canvasBox, calcType, optType, modelId, bizModelId, datasetId, queryDim, viewMap, calcParam, logPrefix);
                queryDto.setQueryResult(bgCells);
                return null;
            }, RequestContext.getOrCreate());
            futureList.add(future);
        }
        // Futures are awaited in submission order, each for up to 60 seconds, so the total wait
        // can exceed a minute; the first failure or timeout throws, and the remaining futures are
        // not awaited.
        for (Future<Void> future : futureList) {
            try {
                future.get(60, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.error(e.getMessage(), e);
                // A RejectedExecutionException cause is reported as a busy query with a retry
                // message. Any other failure, a timeout included, becomes a KDBizException
                // carrying the original message.
                if (e.getCause() instanceof RejectedExecutionException) {
                    throw new AnalysisCanvasException(e,
                            new ErrorCode("Analysis.QueryService",
                                    ResManager.loadResFormat("Olap查询繁忙，请重试。",
                                            "AnalysisService_22", "epm-eb-business")),
                            e.getMessage());
                }
                throw new KDBizException(e, new ErrorCode("Analysis.QueryService", e.getMessage()), e.getMessage());
            }
        }
    }

    /**
     * 为查询中缺少的数据集维度填充不限成员
     */
    private void fillQueryDim(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> queryDim) {
        // Only dimensions absent from the map are filled; a dimension already present keeps its
        // set, even an empty one. Each added set is a mutable HashSet holding that dimension's
        // none member.
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Set<String> datasetDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        datasetDims.forEach(dimNumber -> {
            if (!queryDim.containsKey(dimNumber)) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                queryDim.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
            }
        });
    }

    /**
     * 计算
     *
     * @param calcType  BASE:基础数据,SAND:沙盘
     * @param optType   操作类型
     * @param modelId   工作空间模型ID
     * @param datasetId 数据集ID
     * @param queryDim  要查询维度成员
     * @param viewMap   多版本
     * @param calcParam 查询参数
     * @return 查询结果
     */
    private List<BGCell> doCalc(AnalysisCanvasBox canvasBox,
                                AnalysisCanvasConstants.CalcType calcType,
                                AnalysisCanvasConstants.OptType optType,
                                long modelId,
                                long bizModelId,
                                long datasetId,
                                Map<String, Set<String>> queryDim,
                                Map<String, Long> viewMap,
                                JSONObject calcParam,
                                String logPrefix) {
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        AnalysisContext analysisContext = null;
        // When the calc type counts as a calc query, the analysis context is built from the box's
        // sandbox dataset (cube id, canvas and box ids, sequence), and this dataset is mapped to
        // its cube number. canvasBox must be non-null in that case.
        if (ModelHelper.isCalcQuery(calcType)) {
            AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
            analysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasBox.getCanvasId(),
                    canvasBox.getId(), canvasDataset.getSeq());
            analysisContext.getAnalysisCubeMap().put(datasetId, canvasDataset.getAnalysisCubeNum());
        }
        // A null request means permission filtering left nothing readable, so no cells are
        // returned.
        AlgoCalcRequest request = buildAlgoCalcRequest(analysisContext, optType, modelId, bizModelId, datasetId, queryDim, viewMap, calcParam);
        if (request == null) {
            log.info("{} noPermRead query modelId:{} bizModelId:{} datasetId:{}", logPrefix, modelId, bizModelId, datasetId);
            return Collections.emptyList();
        }
        List<BGCell> analysisBgCells;
        try {
            // The analysis context is set only for the duration of the query and is cleared in
            // finally, also when the query throws or when no context was set.
            if (analysisContext != null) {
                OlapContext.setAnalysisContext(analysisContext);
            }
            // The ids of the rules matched in buildAlgoCalcRequest are passed alongside the query
            // request, because buildQueryRequest does not copy the rules.
            Set<Long> ruleIds = request.getRules().stream().map(RuleDto::getId).collect(Collectors.toSet());
            QueryRequest queryRequest = buildQueryRequest(request);
            analysisBgCells = OlapReportService.getInstance().reportQuery(ruleIds, Collections.singletonList(queryRequest));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Result cells are filtered by read permission a second time, against the request's
            // view map.
            analysisBgCells = AlgoCalcUtils.filterPermRead(analysisBgCells, datasetId, request.getViewMap(), modelCache);
        } finally {
            OlapContext.clearAnalysisContext();
        }
        log.info("{} query modelId:{} bizModelId:{} datasetId:{} cost:{}ms",
                logPrefix, modelId, bizModelId, datasetId, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        return analysisBgCells;
    }

    /**
     * 构造查询参数
     *
     * @param optType   操作类型
     * @param modelId   工作空间模型ID
     * @param datasetId 数据集ID
     * @param queryDim  要查询维度成员
     * @param viewMap   多版本
     * @param calcParam 查询参数
     * @return 查询参数
     */
    public AlgoCalcRequest buildAlgoCalcRequest(AnalysisContext analysisContext,
                                                AnalysisCanvasConstants.OptType optType,
                                                long modelId,
                                                long bizModelId,
                                                long datasetId,
                                                Map<String, Set<String>> queryDim,
                                                Map<String, Long> viewMap,
                                                JSONObject calcParam) {
        // Drill members may replace entries in queryDim before the request is built, so the
        // drilled members take part in permission filtering and rule matching.
        setRelQueryDim(optType, queryDim, calcParam);
        AlgoCalcRequest request = buildCalcRequest(analysisContext, modelId, datasetId, viewMap, queryDim);
        // filterPermRead may return null, which doCalc treats as nothing readable; in that case no
        // rules are looked up.
        request = AlgoCalcUtils.filterPermRead(request, ModelCacheContext.getOrCreate(modelId));
        if (request != null) {
            // Rules are matched against the request's member info after permission filtering, not
            // against the raw queryDim.
            Set<RuleDto> requestRules = getRule(bizModelId, request.getMemberInfo());
            request.setRules(new ArrayList<>(requestRules));

            // With an analysis context, every dataset named by a right-hand item of a matched rule
            // is also mapped to its sandbox cube number, as doCalc does for the queried dataset.
            // Right items without a dataset id are skipped.
            if (analysisContext != null) {
                requestRules.forEach(ruleDto -> {
                    List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
                    if (CollectionUtils.isNotEmpty(ruleRightItemDto)) {
                        ruleRightItemDto.forEach(rightItem -> {
                            Long rDatasetId = rightItem.getDataSetId();
                            if (IDUtils.isNotEmptyLong(rDatasetId)) {
                                AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(analysisContext.getAnalysisCanvasId(), analysisContext.getAnalysisBoxId(), rDatasetId);
                                analysisContext.getAnalysisCubeMap().put(rDatasetId, canvasDataset.getAnalysisCubeNum());
                            }
                        });
                    }
                });
            }
        }
        return request;
    }

    /**
     * 构造查询请求参数
     *
     * @param request AlgoCalcRequest
     * @return QueryRequest
     */
    public QueryRequest buildQueryRequest(AlgoCalcRequest request) {
        // Copies the model, dataset, view map, member info and options; the rules stay on the
        // AlgoCalcRequest.
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.setModelId(request.getModelId());
        queryRequest.setDatasetId(request.getDatasetId());
        queryRequest.setViewMap(request.getViewMap());
        queryRequest.setMemberInfo(request.getMemberInfo());
        queryRequest.setOptions(request.getOptions());
        return queryRequest;
    }

    /**
     * 联动查询 重新设置
     */
    private void setRelQueryDim(AnalysisCanvasConstants.OptType optType, Map<String, Set<String>> queryDim, JSONObject calcParam) {
        // Applies only to REL_QUERY with a "drill" array in calcParam; every other case leaves
        // queryDim untouched.
        if (optType == AnalysisCanvasConstants.OptType.REL_QUERY && calcParam != null
                && calcParam.getJSONArray("drill") != null) {
            // 查询联动维度成员
            List<DrillConfig> drillConfigs = JSONObject.parseArray(
                    JSONObject.toJSONString(calcParam.getJSONArray("drill")),
                    DrillConfig.class);
            // The drill array is first converted to DrillConfig objects by a JSON round trip.
            for (DrillConfig drillConfig : drillConfigs) {
                String dimNumber = drillConfig.getDimNum();
                String memNumber = drillConfig.getMemNum();
                // The first drill entry with a blank dimension or member stops processing: earlier
                // entries stay applied and later ones are ignored. For drills [Entity=E1,
                // Account=blank, Product=P1], only Entity is narrowed, to {E1}.
                if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memNumber)) {
                    return;
                }
                // Replaces the dimension's whole member set with the single drilled member.
                queryDim.put(dimNumber, Sets.newHashSet(memNumber));
            }
        }
    }

    /**
     * 获取业务模型Rule
     */
    private Set<RuleDto> getRule(long bizModelId, Map<String, Set<String>> queryDim) {
        // Rules come from the local rule cache of the business model, not of the workspace model.
        List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        // With no cached rules, none apply. Otherwise the rules whose scope matches the queried
        // members are kept, deduplicated in a set with no defined order.
        if (CollectionUtils.isEmpty(allRules)) {
            return Collections.emptySet();
        }
        return new HashSet<>(AlgoCalcUtils.filterRuleByScope(queryDim, allRules, null));
    }

    private AlgoCalcRequest buildCalcRequest(AnalysisContext analysisContext, long modelId, long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> queryDim) {
        AlgoCalcRequest request = new AlgoCalcRequest();
        request.setModelId(modelId);
        request.setDatasetId(datasetId);
        request.setMemberInfo(queryDim);
        request.setViewMap(viewMap);
        // Options are set only when an analysis context exists: they turn on the analysis path
        // with that context and set useAlgoAgg to false. Without a context, the request's options
        // are left unset.
        if (analysisContext != null) {
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setUseAlgoAgg(false);
            options.setAnalysisContext(analysisContext);
            request.setOptions(options);
        }
        return request;
    }

    /**
     * Returns the whole sandbox dataset record for the canvas, box and dataset, from which callers
     * take the cube id, cube number and sequence.
     */
    private AnalysisCanvasDataset getAnalysisCubeId(long canvasId, long boxId, long datasetId) {
        return AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
    }
}
