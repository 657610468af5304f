/*
 * Runs the business rules that depend on a batch of changed cells and logs the run. The public
 * entry packs its arguments into a request, loads the enabled rules of the dataset's business
 * model and can first recalculate the changed cells through the rules whose left side covers them.
 * Each rule's right-side items are then bound to the cells, and the rule DAG is cut down to the
 * part reachable from the matched rules. That part is split into a synchronous graph, run on the
 * caller's thread, and an asynchronous graph, run on a pool thread afterwards. Both runs share one
 * RuleExecutionContext and one main log record; execute drains a graph in dependency order and
 * pushes each rule's saved cells into its successors.
 */
package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.bizrule.entity.RuleExecLogDetail;
import kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.execute.RulePushStatusEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleExecutionRequest;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.utils.PageUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no per-call fields: each chain run keeps its state in a RuleExecutionContext and in the
 * RuleBo wrappers it creates, while the two static counters are shared by every caller of the
 * singleton.
 */
public class RuleExecutionService {

    /**
     * Prefix put in front of most log lines written during chain execution, so one run's output
     * can be picked out of a shared log.
     */
    private final static String LOG_PREFIX = "ruleExecution_";

    /**
     * Lazy holder: the JVM builds the single instance when this nested class is first loaded,
     * which happens on the first getInstance call, and class initialisation runs only once.
     */
    private static class InnerClass {
        private static RuleExecutionService instance = new RuleExecutionService();
    }

    public static RuleExecutionService getInstance() {
        return RuleExecutionService.InnerClass.instance;
    }

    /**
     * Counts delLog calls; delLog purges old instance logs when the counter is a multiple of 200
     * and then resets it, so a purge runs on the first call and then once every 200 calls.
     */
    private static int delPos = 0;
    /**
     * Same counting scheme as delPos, used by delErrorLog with a period of 100 calls.
     */
    private static int delErrorLog = 0;
    private static final Log log = LogFactory.getLog(RuleExecutionService.class);


    /**
     * Convenience overload that runs the chain with a default Options object.
     */
    public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long datasetId, Long modelId, List<BGCell> cells, String exeType) {
        executeRuleChain(ruleTemplateInfo, datasetId, modelId, cells, exeType, new Options());
    }

    /**
     * An analysis context carried in the options is set on OlapContext first, so the OLAP calls
     * made further down can pick it up; the arguments are then copied into a RuleExecutionRequest
     * for the private driver.
     */
    public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long datasetId, Long modelId, List<BGCell> cells, String exeType, Options options) {
        if (options != null && options.getAnalysisContext() != null) {
            OlapContext.setAnalysisContext(options.getAnalysisContext());
        }
        RuleExecutionRequest request = new RuleExecutionRequest();
        request.setRuleTemplateInfo(ruleTemplateInfo);
        request.setDatasetId(datasetId);
        request.setModelId(modelId);
        request.setCells(cells);
        request.setExeType(exeType);
        this.executeRuleChain(request, options);
    }

    /**
     * Main driver. Control flows through these steps: sample the input, recalculate the input
     * cells, bind cells to right items, find the related rules, build the execution subgraph,
     * split it into sync and async parts, save the main log, then execute. ctx starts as an empty
     * context, so the catch block has a context to give to sendMessage even when the failure
     * happens before the real one is built.
     */
    private void executeRuleChain(RuleExecutionRequest request, Options options) {
        Long modelId = request.getModelId();
        RuleExecutionContext ctx = new RuleExecutionContext();
        try {
            List<BGCell> cells = request.getCells();
            // An empty or null cell list ends the run before any rule is loaded or any log record
            // is written.
            if (CollectionUtils.isEmpty(cells)) {
                log.info(LOG_PREFIX + "cell数据为空");
                return;
            }
            // 日志，采样cell数据
            String example = JSON.toJSONString(cells.stream().limit(5).collect(Collectors.toList()));
            log.info(LOG_PREFIX + "传入数据采样：" + example);
            // 统计空单元格
            List<BGCell> delCells = cells.stream().filter(e -> e.getValue() == null || StringUtils.isBlank(e.getValue().toString())).collect(Collectors.toList());
            // Cells whose value is null or blank are counted here as deletions only for the log;
            // they stay in the list and are bound to rules like any other cell.
            log.info(LOG_PREFIX + "单元格数量:" + cells.size() + ",删除数量：" + delCells.size());
            if (!delCells.isEmpty()) {
                log.info(LOG_PREFIX + "单元格删除采样:" + JSON.toJSONString(delCells.get(0)));
            }


            // The model cache supplies dimensions, members, views and the business model of the
            // dataset; dimensionList builds the cell keys used to match recalculated cells to
            // input cells.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());

            // 1.先获取业务模型下所有开启的规则
            ctx = new RuleExecutionContext(cells, modelId, modelCache);
            ctx.setRuleExecuteTypeEnum(RuleExecuteTypeEnum.getByType(request.getExeType()));
            Long datasetId = request.getDatasetId();
            // The business model of the dataset decides which cached rule list is loaded; all
            // later rule lookups work on that list.
            Long bizCtrlId = modelCache.getBusModelByDataSet(datasetId);

            Stopwatch sw = Stopwatch.createStarted();
            // Every cached RuleDto is wrapped in a new RuleBo for this call. The right data scopes
            // and execution scopes filled during the run are read and written through these
            // wrappers, and every later step uses this same list.
            List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
            List<RuleBo> allEnableRule = allEnableRuleDto.stream().map(RuleBo::new).collect(java.util.stream.Collectors.toList());
            log.info(LOG_PREFIX + "查询可用规则" + "," + "耗时：" + sw.elapsed(TimeUnit.MILLISECONDS) + "cellSize:" + cells.size());

            // 2.筛选出cell相关的规则
            List<BGCell> trustCells = Lists.newArrayList();
            // In analysis mode, or when skipTrust is set, the recalculation step is skipped and
            // the raw input cells are bound to the rules as they are.
            boolean skip = options.getUseAnalysis() || options.getSkipTrust();
            if (!skip) {
                // getTrustCell returns the input cells that no rule claims, unchanged, plus the
                // cells read back from the database for those that a rule recalculated.
                List<BGCell> calcCells = getTrustCell(datasetId, cells, allEnableRule, modelCache, options.getViewMap());
                // 算一下自己
                Map<String, BGCell> calcCellMap = calcCells.stream().collect(Collectors.toMap(e -> e.getKey2(dimensionList), e -> e, (v1, v2) -> v2));
                // Only recalculated cells whose dimension key equals the key of an input cell are
                // kept, in input order; cells the recalculation produced outside the input keys
                // are dropped. When two recalculated cells share a key, the later one wins.
                for (BGCell cell : cells) {
                    String cellKey = cell.getKey2(dimensionList);
                    BGCell calcCell = calcCellMap.get(cellKey);
                    if (calcCell != null) {
                        trustCells.add(calcCell);
                    }
                }

                log.info(LOG_PREFIX + "先算下自己" + "," + "耗时：" + sw.elapsed(TimeUnit.MILLISECONDS) + "cellSize:" + trustCells.size());
            } else {
                // On the skip path trustCells is the caller's own list object, not a copy.
                trustCells = cells;
            }
            // 3.包含在规则中的cell刷入对应的公式中
            bindCellToRightItem(trustCells, allEnableRule, modelCache);

            // After binding, a rule counts as related when at least one of its right items has
            // collected members from the cells; those are the start points of the dependency walk.
            List<RuleBo> relationRules = allEnableRule.stream().filter(e -> !e.getRightDataScope().isEmpty()).collect(Collectors.toList());
            log.info(LOG_PREFIX + "从cell单元格里取到关联的业务规则" + relationRules + "," + "耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
            // With no related rule the run returns before the graph is built and before any main
            // log record is saved, so no log entry exists for this call.
            if (relationRules.isEmpty()) {
                log.info(LOG_PREFIX + "没有关联到业务规则");
                // 没有关联到规则， 直接返回
                return;
            }
            // 4.获取dag图
            MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
            // 5.根据关联的规则，拿到全部有关系的节点
            Set<Long> relationRuleIds = relationRules.stream().map(RuleBo::getId).collect(Collectors.toSet());
            Set<GraphNode> reachableNodes = Sets.newHashSet();
            // Guava's reachableNodes includes the start node, so this set holds every related rule
            // and everything downstream of it in the full DAG.
            relationRuleIds.forEach(rid -> {
                reachableNodes.addAll(Graphs.reachableNodes(graph, new GraphNode(rid)));
            });
            Set<Long> reachableIds = reachableNodes.stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
            reachableIds.addAll(relationRuleIds);
            // Each reachable rule may list offset successors as comma-separated ids; these become
            // start nodes too, so rules linked only through a period offset are also pulled into
            // the subgraph. Every listed id must parse as a long.
            allEnableRule.stream().filter(r -> reachableIds.contains(r.getId())).forEach(r -> {
                String[] offSetNodes = StringUtils.split(r.getOffSuccessors(), ",");
                relationRuleIds.addAll(Stream.of(offSetNodes).map(Long::parseLong).collect(Collectors.toSet()));
            });

            // Start nodes are taken from the graph itself, so ids collected above that are not
            // nodes of the full DAG are dropped here.
            Set<GraphNode> relationNodes = graph.nodes().stream().filter(e -> relationRuleIds.contains(e.getNodeId())).collect(Collectors.toSet());
            // 6.获取到关联的规则图和对应的关联的子图
            // 6.1 获取关联的子图
            MutableGraph<GraphNode> exeGraph = RuleGraphService.getInstance().getSubGraphForStarNode(relationNodes, graph, allEnableRuleDto);
            // asyncGraph starts as a full copy of the execution subgraph. It stays that way when a
            // template is given but no synchronous node is found, in which case every rule runs on
            // the pool thread.
            MutableGraph<GraphNode> asyncGraph = Graphs.copyOf(exeGraph);

            // 6.2 获取同步异步的子图
            RuleTemplateInfo ruleTemplateInfo = request.getRuleTemplateInfo();
            MutableGraph<GraphNode> syncGraph;
            // Without template information every rule runs synchronously and the async graph is
            // left empty.
            if (ruleTemplateInfo == null) {
                syncGraph = Graphs.copyOf(exeGraph);
                asyncGraph = RuleGraphService.getInstance().initEmptyGraph();
            } else {
                // The rules linked to the planning template (or to the apply templates) decide
                // which nodes must finish before the caller gets control back.
                List<Long> templateRuleIds = listRelRule(ruleTemplateInfo);
                // 从关联子图中筛选出规划模板关联的规则
                List<GraphNode> templateNodes = exeGraph.nodes().stream().filter(e -> templateRuleIds.contains(e.getNodeId())).collect(Collectors.toList());
                // 获取同步执行的子图
                syncGraph = RuleGraphService.getInstance().getSyncGraph(templateNodes, exeGraph, ruleTemplateInfo, allEnableRuleDto, modelCache);
                // The async graph is the induced subgraph of the nodes not in the sync graph, so
                // it keeps only edges between async nodes; edges that cross from sync to async are
                // not part of either run's graph.
                if (syncGraph.nodes().size() > 0) {
                    Set<GraphNode> syncNodes = syncGraph.nodes();
                    Set<GraphNode> asyncNodes = exeGraph.nodes().stream().filter(e -> !syncNodes.contains(e)).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(asyncNodes)) {
                        asyncGraph = Graphs.inducedSubgraph(exeGraph, asyncNodes);
                    } else {
                        asyncGraph = RuleGraphService.getInstance().initEmptyGraph();
                    }
                }

            }

            // 7.增加一条日志
            log.info(LOG_PREFIX + "ruleSize:" + exeGraph.nodes().size() + ",syncSize:" + syncGraph.nodes().size() + ",asyncSize:" + asyncGraph.nodes().size());
            // 获取到规则关联的模板
            Map<Long, Set<String>> mapTemplateByRule = this.mapTemplateByRule(modelId, exeGraph);
            // 增加一条log
            DynamicObject logInstance = addNewLog(request, exeGraph, syncGraph, asyncGraph, mapTemplateByRule, modelCache, example, options.getViewMap());
            // 8.异步的使用线程池异步执行。
            // 同步执行传递过来的，按原本拓扑顺序
            ctx.setTotalGraph(graph);
            // totalExeGraph keeps the whole execution subgraph; both runs use it for predecessor
            // and successor lookups, push-status tracking and the final check of which run writes
            // the overall status.
            ctx.setTotalExeGraph(exeGraph);
            ctx.setRuleTemplateInfo(ruleTemplateInfo);
            ctx.setAllEnableRule(allEnableRule);
            ctx.setLogMain(logInstance);
            ctx.setMapTemplateByRule(mapTemplateByRule);
            ctx.setOptions(options);
            // 设置全量graph 后继map
            List<RuleBo> totalGraphRules = allEnableRule.stream().filter(e -> graph.nodes().contains(new GraphNode(e.getId()))).collect(Collectors.toList());
            // Maps every enabled rule that is a node of the full DAG to the ids listed in its
            // offset successors, e.g. a rule 7 listing "12,15" gives 7 → {12, 15}. getOffsetRuleId
            // reads it backwards to find the rules that name the current rule as an offset
            // successor. A blank list yields an empty set.
            Map<Long, Set<Long>> totalGraphOffMap = Maps.newHashMapWithExpectedSize(10);
            totalGraphRules.forEach(r -> {
                String[] offSetNodes = StringUtils.split(r.getOffSuccessors(), ",");
                Set<Long> offSet = totalGraphOffMap.computeIfAbsent(r.getId(), v -> Sets.newHashSetWithExpectedSize(10));
                offSet.addAll(Stream.of(offSetNodes).map(Long::parseLong).collect(Collectors.toSet()));
            });
            ctx.setTotalGraphOffMap(totalGraphOffMap);
            log.info(LOG_PREFIX + "syncGraph:" + syncGraph);
            // The synchronous graph finishes on the caller's thread before the asynchronous graph
            // is submitted, so async rules start only after every sync rule has run.
            this.execute(syncGraph, true, ctx);
            log.info(LOG_PREFIX + "execute_syncGraph耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
            if (!asyncGraph.nodes().isEmpty()) {
                log.info(LOG_PREFIX + "asyncGraph:" + asyncGraph);
                MutableGraph<GraphNode> finalAsyncGraph = asyncGraph;
                // The login IP and trace id are read on the caller's thread and set again inside
                // the task, so the pool thread's request context carries them for logs and saved
                // records.
                String loginIP = RequestContext.getOrCreate().getLoginIP();
                String traceId = RequestContext.getOrCreate().getTraceId();
                // The async task gets the same context object the sync run has just filled, so
                // executed rules, stash entries and error lists add up across both runs.
                RuleExecutionContext finalCtx = ctx;
                EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    RequestContext.getOrCreate().setTraceId(traceId);
                    this.execute(finalAsyncGraph, false, finalCtx);
                });
                log.info(LOG_PREFIX + "execute_asyncGraph开始异步执行:" + sw.elapsed(TimeUnit.MILLISECONDS));
            }


        } catch (Exception e) {
            // Single-rule failures are caught inside execute; what arrives here comes from the
            // preparation steps or from execute's own bookkeeping. The model number is looked up
            // only to fill in the notification text and is left empty when the model row is
            // missing.
            log.error("规则依赖计算出错", e);
            String title = ResManager.loadKDString("规则依赖计算出错通知。", "RuleExecutionService_4",
                    "epm-eb-business");
            QFilter qFilter = new QFilter("id", "=", modelId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", qFilter.toArray());
            String shownumber = "";
            if (dynamicObject != null) {
                shownumber = dynamicObject.getString("shownumber");
            }
            String messageDate = ResManager.loadResFormat("体系：%1，规则依赖计算出错，请升级规则依赖后重新编数或手工执行规则。", "RuleExecutionService_5",
                    "epm-eb-business", shownumber);
            // The stack trace is added to the context's error list so sendMessage stores it in the
            // error log record; the exception is then rethrown so the caller still sees the
            // failure.
            ctx.getErrMsgs().add(ThrowableHelper.printError(e));
            this.sendMessage(ctx, title, messageDate);
            throw e;
        }

    }

    /**
     * For the template type "budget" the rules are looked up by the single template id; for any
     * other type, by the list of apply template ids.
     */
    private List<Long> listRelRule(RuleTemplateInfo ruleTemplateInfo) {
        List<Long> ruleIds;
        if ("budget".equals(ruleTemplateInfo.getTemplateType())) {
            ruleIds = RuleRelationService.getInstance().listRuleByTemplateId(ruleTemplateInfo.getTemplateId());
        } else {
            ruleIds = RuleRelationService.getInstance().listRuleByApplyTemplateId(ruleTemplateInfo.getApplyTemplateIds());
        }
        return ruleIds;
    }


    /**
     * 回写自己的公式触发规则回写的DB结果，供后续规则使用
     */
    public List<BGCell> getTrustCell(Long datasetId, List<BGCell> bgCells, List<RuleBo> allEnableRule, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // Each input cell is tested against the enabled rules in list order; the first rule whose
        // leaf feature fits the cell and whose left members cover it claims the cell. Unclaimed
        // cells are returned unchanged. Each claiming rule is then recalculated over the merged
        // scope of its cells, and the resulting cells come after the unclaimed ones in the result.
        List<BGCell> realCells = new ArrayList<>(bgCells.size());
        Map<String, List<Long>> groupViewsMap = modelCache.getViewGroupViewsByDataSet(datasetId);
        // 匹配上规则的所有单元格； 规则id， 单元格
        Map<Long, RuleBo> ruleMap = Maps.newHashMap();
        Map<Long, List<BGCell>> backCellMap = Maps.newHashMap();
        // Per rule, the set of single-cell scopes it claimed; equal scopes from duplicate cells
        // collapse into one entry.
        Map<Long, Set<Map<String, Set<String>>>> ruleScopeMap = Maps.newHashMap();
        List<String> dimNumbers = modelCache.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (BGCell cell : bgCells) {
            // Turns the cell's dimension → member pairs into dimension → one-member sets, the form
            // checkRelate and the scope merging expect.
            Map<String, Set<String>> cellScope = cell.getMemberMap().entrySet()
                    .stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Sets.newHashSet(e.getValue())));
            boolean relate = false;
            // Leafness is worked out once per cell and then checked against each rule's leaf
            // feature: NOTLEAF rules skip leaf cells and LEAF rules skip cells with any non-leaf
            // member.
            boolean leafCell = isLeafCell(cell, groupViewsMap, modelCache);
            for (RuleBo r : allEnableRule) {
                // 叶子单元格排除掉非明细计算公式
                if ((LeafFeature.NOTLEAF == r.getLeafFeature() && leafCell)
                        // 单元格带有非叶子节点排除掉仅明细计算公式
                        || (LeafFeature.LEAF == r.getLeafFeature() && !leafCell)) {
                    continue;
                }
                // relate is overwritten for each rule tried, and the loop breaks as soon as it is
                // true, so after the loop it is true only when some rule claimed the cell. Rules
                // skipped by the leaf filter leave the value from the previous rule.
                relate = RuleRelationService.getInstance().checkRelate(cellScope, r.getLeftMembers(), dimNumbers);
                if (relate) {
                    // 按规则收集单元格
                    List<BGCell> backCells = backCellMap.computeIfAbsent(r.getId(), v -> Lists.newArrayList());
                    backCells.add(cell);
                    ruleMap.put(r.getId(), r);
                    // 将同一条规则的范围合并
                    Set<Map<String, Set<String>>> maps = ruleScopeMap.computeIfAbsent(r.getId(), v -> Sets.newHashSet());
                    maps.add(cellScope);
                    // A cell is claimed by at most one rule, the first match, so it is never
                    // recalculated twice.
                    break;
                }
            }
            if (!relate) {
                realCells.add(cell);
            }
        }
        // ruleMap and ruleScopeMap are filled together, so each scope entry has its rule object.
        if (MapUtils.isNotEmpty(ruleMap)) {
            for (Map.Entry<Long, Set<Map<String, Set<String>>>> entry : ruleScopeMap.entrySet()) {
                Long ruleId = entry.getKey();
                // Each claiming rule is recalculated on its own, with only its own claimed cells
                // as back cells.
                List<BGCell> trustCells = calcTrustData(datasetId, Collections.singletonList(ruleMap.get(ruleId)), ruleScopeMap.get(ruleId), modelCache, backCellMap.get(ruleId), viewMap);
                realCells.addAll(trustCells);
            }
        }
        return realCells;
    }

    /**
     * A cell is a leaf only if every member of every dimension resolves to a leaf. For dimensions
     * that have view groups in the dataset, the first view that knows the member decides; other
     * dimensions use view 0. A member that cannot be found makes the cell non-leaf, and a cell
     * with no members counts as a leaf.
     */
    private boolean isLeafCell(BGCell cell, Map<String, List<Long>> groupViewsMap, IModelCacheHelper modelCache) {
        for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            String dim = entry.getKey();
            String mem = entry.getValue();
            List<Long> viewIds = groupViewsMap.get(dim);
            if (CollectionUtils.isNotEmpty(viewIds)) {
                Member member = null;
                for (Long viewId : viewIds) {
                    member = modelCache.getMember(dim, viewId, mem);
                    if (member != null) {
                        break;
                    }
                }
                if (member == null || !member.isLeaf()) {
                    return false;
                }
            } else {
                Member member = modelCache.getMember(dim, 0L, mem);
                if (member == null || !member.isLeaf()) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Merges the per-cell scopes dimension by dimension, e.g. {Entity:{E1}, Account:{A1}} and
     * {Entity:{E2}, Account:{A2}} give {Entity:{E1,E2}, Account:{A1,A2}}. The calculation then
     * covers all four combinations, not only the two input cells. The merge adds into the first
     * cell scope's sets.
     */
    private List<BGCell> calcTrustData(Long datasetId, List<RuleBo> ruleBoSet, Set<Map<String, Set<String>>> ruleScopeSet, IModelCacheHelper modelCache, List<BGCell> backCells, Map<String, Long> viewMap) {
        Map<String, Set<String>> scope = ruleScopeSet.stream().map(Map::entrySet).flatMap(Collection::stream).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> {
            v1.addAll(v2);
            return v1;
        }));
        List<RuleDto> executeRuleDtos = ruleBoSet.stream().map(RuleBo::getRuleDto).collect(Collectors.toList());
        AlgoCalcRequest request = new AlgoCalcRequest(modelCache.getModelobj().getId(), datasetId, scope, executeRuleDtos);
        request.setViewMap(viewMap);
        // The rule is calculated and saved through the OLAP service over the merged scope, with
        // the caller's view map, before the saved cells are matched back to the claimed cells.
        List<BGCell> dbCells = OlapCommService.getInstance().calcAndSave(request);
        // 用真正的db数据刷新下backCell
        return AlgoCalcUtils.getTrustCell(backCells, dbCells, modelCache.getDimensionList(datasetId));
    }


    /**
     * Builds the left-side range the rule must calculate. It unions the range each right item
     * implies from its changed data into the rule's own execution scope map, then may widen the
     * budget period, and for detail metrics turns members into their parents. The result is left
     * in ruleBo.getRuleExecutionScope() for execute.
     */
    public void calcRuleExecutionScope(RuleBo ruleBo, RuleExecutionContext ctx) {
        log.info("计算规则的执行范围:" + ruleBo.getNumber());
        // 右式没有数据变动则跳过此规则
        if (ruleBo.getRightDataScope().isEmpty()) {
            log.info(LOG_PREFIX + "右式没有数据变动,跳过规则：" + ruleBo.getNumber());
            return;
        }

        List<RuleRightItemDto> ruleRightItemDto = ruleBo.getRuleRightItemDto();
        Map<String, Set<String>> ruleExecutionScope = ruleBo.getRuleExecutionScope();

        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            // Right data scopes are keyed by the right item's member key; an item that collected
            // no cells gets an empty map back from getRightEntryScope, which the union ignores.
            Map<String, Set<String>> rightEntryScope = getRightEntryScope(rightItemDto, ruleBo, ruleBo.getRightDataScope().get(rightItemDto.getMemberKey()), ctx.getModelCache());
            unionRuleExecutionScope(rightEntryScope, ruleExecutionScope);
        }
        // The rule's left side must name a Metric member; the first one decides whether the rule
        // is treated as aggregate or detail in both scope steps below.
        String metricNumber = ruleBo.getRuleDto().getLeftMembers().get(SysDimensionEnum.Metric.getNumber())
                .iterator().next();

        if (!ruleExecutionScope.isEmpty()) {
            // 计算期间维度，规则中左式期间为：非指定期间的特殊处理
            boolean isPeriodshift = ruleRightItemDto.stream().anyMatch(data -> data.isPeriodshift());

            // 有期间偏移或者取公式则取所有期间，防止所有期间的数据没有计算，结果无法对上
            if (StringUtils.isNotBlank(ruleBo.getOffSuccessors()) || isPeriodshift || OlapManager.getInstance().haveFinanceFun(ruleBo.getRuleDto())) {
                // With offset successors, any period-shifted right item, or a finance function in
                // the formula, the budget period is replaced as a whole rather than taken from the
                // changed data. A period named on the left side is used as is; otherwise every
                // period is taken.
                Set<String> templateBpMembers;
                Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
                if (leftMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    templateBpMembers = new HashSet<>(leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()));
                    log.info(LOG_PREFIX + "有期间偏移取公式的期间范围:" + JSON.toJSONString(templateBpMembers));
                } else {
                    // 如果左式期间没有指定，则默认为所有期间或者仅所有明细期间
                    if (ctx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
                        // Aggregate metrics take only leaf periods; e.g. a period tree with parent
                        // P and leaves P1 and P2 gives {P1, P2} here but {P, P1, P2} for a
                        // non-aggregate metric.
                        templateBpMembers = ctx.getModelCache().getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber())
                                .stream()
                                .filter(Member::isLeaf)
                                .map(BaseCache::getNumber)
                                .collect(Collectors.toSet());

                    } else {
                        templateBpMembers = ctx.getModelCache().getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber())
                                .stream()
                                .map(BaseCache::getNumber)
                                .collect(Collectors.toSet());
                    }
                    log.info(LOG_PREFIX + "取所有期间范围:" + JSON.toJSONString(templateBpMembers));
                }
                ruleExecutionScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), templateBpMembers);
            }
        }

        // 是否是明细规则的优化
        if (!ctx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
            // 指标明细，右式有非明细的指标，则左式传入非叶子节点(设置父级成员)
            boolean rightAgg = ruleRightItemDto.stream().anyMatch(e -> {
                // A right item counts as aggregate when the first Metric member it references has
                // aggregation; items that reference no metric count as detail.
                Set<String> metSet = e.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
                boolean agg = false;
                if (metSet != null && !metSet.isEmpty()) {
                    String metNum = metSet.iterator().next();
                    agg = ctx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metNum).hasAgg();
                }
                return agg;
            });
            // With only detail right items the scope is kept as built. Otherwise each member is
            // replaced by its parents from getParents, excluding level 1 (the root) for preset
            // dimensions and kept within the left members when the left side names that dimension.
            // The sets are replaced in place, so the map's own sets change.
            if (!rightAgg) {
                return;
            }
            Map<String, Set<String>> ruleMap = ruleBo.getRuleDto().getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : ruleExecutionScope.entrySet()) {
                Set<String> memSet = entry.getValue();
                String dimNumber = entry.getKey();
                Dimension dimension = ctx.getModelCache().getDimension(dimNumber);
                Set<String> newSet = Sets.newHashSet();
                Set<String> ruleMemSet = ruleMap.get(dimNumber);
                Long viewId = ruleBo.getRuleDto().getViewMap().get(dimNumber);
                for (String mem : memSet) {
                    Member member = ctx.getModelCache().getMember(dimNumber, viewId, mem);
                    Set<String> parentSet = ctx.getModelCache().getParents(viewId, member, true).stream().filter(e -> {
                        // 预置维度只排除根节点
                        if (dimension.isPreset()) {
                            return e.getLevel() > 1;
                        }
                        return true;
                    }).map(BaseCache::getNumber).collect(Collectors.toSet());
                    // 只保留左式成员范围
                    if (ruleMemSet != null) {
                        parentSet.retainAll(ruleMemSet);
                    }
                    newSet.addAll(parentSet);
                }
                memSet.clear();
                memSet.addAll(newSet);

            }
        }

    }

    /**
     * Maps one right item's changed data onto the left dataset's dimensions and returns the left
     * members that have to be recalculated. The result is empty when the item has no data, or when
     * the changed data has no overlap with the left members on some dimension; such an item adds
     * nothing to the rule's scope.
     */
    private Map<String, Set<String>> getRightEntryScope(RuleRightItemDto rightItemDto, RuleBo ruleBo, Map<String, Set<String>> rightItemScope, IModelCacheHelper modelCache) {
        Map<String, Set<String>> rightScope = rightItemDto.getRefMemberMap();
        // 当前右式对应的cell数据
        if (MapUtils.isEmpty(rightItemScope)) {
            log.info(LOG_PREFIX + "此右式无cell数据变动，跳过当前右式");
            return new HashMap<>(16);
        }
        Long leftDataSetId = ruleBo.getDataSetId();
        // 规则左式
        Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
        Map<String, List<Long>> leftGroupViewsMap = modelCache.getViewGroupViewsByDataSet(leftDataSetId);
        // 规则右式偏移
        Integer offSet = rightItemDto.getPeriodOffset();
        // 函数引用维度（穿透）
        List<String> functionRefDimList = rightItemDto.getFunctionRefDimList();

        Long rightDataSetId = rightItemDto.getDataSetId();
        Map<String, Dimension> rightDimensionMap = modelCache.getDimensionMap(rightDataSetId);
        List<Dimension> leftDimensionList = modelCache.getDimensionList(leftDataSetId);
        Map<String, Set<String>> rightScopeMap = Maps.newHashMapWithExpectedSize(leftDimensionList.size());
        for (Dimension leftDimension : leftDimensionList) {
            String leftDimNumber = leftDimension.getNumber();
            // The left members are copied so that the scope built here never shares or changes the
            // rule's own left-member sets.
            Set<String> leftMemberSet = leftMembers.get(leftDimNumber) == null ? null : new HashSet<>(leftMembers.get(leftDimNumber));

            // The budget period of a rule with offset successors is left out here; both callers
            // set that dimension afterwards.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && StringUtils.isNotBlank(ruleBo.getOffSuccessors())) {
                continue;
            }
            // 左式维度不在右式维度中
            if (!rightDimensionMap.containsKey(leftDimNumber)) {
                // For a dimension the right dataset lacks, the change does not vary along it: the
                // left members are used if named, else the dimension's none member, else every
                // leaf member of it.
                if (CollectionUtils.isNotEmpty(leftMemberSet)) {
                    rightScopeMap.put(leftDimNumber, leftMemberSet);
                } else {
                    Dimension leftDim = modelCache.getDimension(leftDimNumber);
                    String noneNumber = leftDim.getNoneNumber();
                    if (StringUtils.isNotBlank(noneNumber)) {
                        rightScopeMap.computeIfAbsent(leftDimNumber, v -> new HashSet<>(10)).add(noneNumber);
                    } else {
                        addAllLeftLeafMembers(modelCache, leftGroupViewsMap, rightScopeMap, leftDimNumber);
                    }
                }
            } else {
                if (functionRefDimList != null && functionRefDimList.contains(leftDimNumber)) {
                    // 函数中引用维度（穿透维度）:有左式用左式,无则取所有叶子节点
                    if (CollectionUtils.isNotEmpty(leftMemberSet)) {
                        rightScopeMap.put(leftDimNumber, leftMemberSet);
                    } else {
                        addAllLeftLeafMembers(modelCache, leftGroupViewsMap, rightScopeMap, leftDimNumber);
                    }
                } else {
                    // 右式引用的该维度成员
                    Set<String> rightMembers = rightScope.get(leftDimNumber);
                    // Dimensions passed through by a function follow the left members if named,
                    // otherwise all leaf members. For the others, a right item that names fixed
                    // members does not narrow the range, so the left set is kept whole.
                    if (CollectionUtils.isNotEmpty(leftMemberSet)) {
                        if (CollectionUtils.isNotEmpty(rightMembers)) {
                            rightScopeMap.put(leftDimNumber, leftMemberSet);
                        } else {
                            // Otherwise the changed members of this dimension are intersected with
                            // the left set. For a shifted budget period, the left periods are used
                            // when the left side names them; else each changed period is moved by
                            // the negated offset through getMemberOffset.
                            Set<String> dataMembers = rightItemScope.get(leftDimNumber);
                            // 偏移
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && offSet != null && offSet != 0) {
                                if (leftMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                                    dataMembers = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                                } else {
                                    dataMembers = getOffSetDimMembers(dataMembers, modelCache, -offSet);
                                }
                            }
                            Set<String> tmpLeftMembers = new HashSet<>(leftMemberSet);
                            tmpLeftMembers.retainAll(dataMembers);
                            // One empty intersection discards the whole item, including dimensions
                            // already filled, because no left cell can be affected.
                            if (tmpLeftMembers.isEmpty()) {
                                log.info(LOG_PREFIX + "数据与右式交集为空");
                                return Maps.newHashMap();
                            } else {
                                rightScopeMap.put(leftDimNumber, tmpLeftMembers);
                            }
                        }
                    } else {
                        // Left side open and right item fixed: any left cell may read the fixed
                        // right cell, so every leaf member of the dimension is taken. Left and
                        // right both open: the changed members are used directly, shifted for a
                        // budget-period offset.
                        if (CollectionUtils.isNotEmpty(rightMembers)) {
                            addAllLeftLeafMembers(modelCache, leftGroupViewsMap, rightScopeMap, leftDimNumber);
                        } else {
                            Set<String> dataMembers = rightItemScope.get(leftDimNumber);
                            // 偏移
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && offSet != null && offSet != 0) {
                                dataMembers = getOffSetDimMembers(dataMembers, modelCache, -offSet);
                            }
                            rightScopeMap.put(leftDimNumber, dataMembers);
                        }
                    }
                }

            }
        }
        return rightScopeMap;
    }

    /**
     * Collects the leaf members of the dimension from every view grouped under it in the left
     * dataset, or from view 0 when it has no view group, and puts them into the map, replacing any
     * existing entry.
     */
    private void addAllLeftLeafMembers(IModelCacheHelper modelCache, Map<String, List<Long>> leftGroupViewsMap, Map<String, Set<String>> rightScopeMap, String leftDimNumber) {
        // 取该维度所有叶子成员
        Set<String> allLeftMembers = new HashSet<>(16);
        List<Long> viewIds = leftGroupViewsMap.get(leftDimNumber);
        if (CollectionUtils.isNotEmpty(viewIds)) {
            for (Long viewId : viewIds) {
                allLeftMembers.addAll(getLeafMembers(leftDimNumber, viewId, modelCache));
            }
        } else {
            allLeftMembers.addAll(getLeafMembers(leftDimNumber, 0L, modelCache));
        }
        rightScopeMap.put(leftDimNumber, allLeftMembers);
    }

    /**
     * Members for which getMemberOffset finds no counterpart are dropped, so the result can be
     * smaller than the input.
     */
    private Set<String> getOffSetDimMembers(Set<String> cellMembers, IModelCacheHelper modelCache, int offset) {
        Set<String> realMembers = Sets.newHashSet();
        for (String member : cellMembers) {
            Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), member, offset);
            if (offsetMember != null) {
                realMembers.add(offsetMember.getNumber());
            }
        }
        return realMembers;
    }


    /**
     * Map.merge adds into the set already held by the target; when the key is absent, it stores
     * the source set itself, without a copy, so later merges into that key also change the source
     * map's set.
     */
    private void unionRuleExecutionScope(Map<String, Set<String>> rightEntryScope, Map<String, Set<String>> ruleExecutionScope) {
        if (rightEntryScope == null || rightEntryScope.isEmpty()) {
            return;
        }
        rightEntryScope.forEach((k, v) -> ruleExecutionScope.merge(k, v, (v1, v2) -> {
            v1.addAll(v2);
            return v1;
        }));
    }

    /**
     * Uses the given view id; callers pass 0 when the dimension has no view group.
     */
    private Set<String> getLeafMembers(String dimNumber, Long viewId, IModelCacheHelper modelCache) {
        List<Member> allMembers = modelCache.getMembers(viewId, dimNumber);
        return allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
    }

    /**
     * Drains the given graph in dependency order and removes each rule as it finishes, so the
     * caller's graph object ends up empty. A failing rule is logged and removed without stopping
     * the loop, and its successors still run. Afterwards push statuses are set, details are
     * written on a pool thread, and the main log status is saved unless the other run is still
     * pending.
     */
    private void execute(MutableGraph<GraphNode> exeGraph, Boolean isSyn, RuleExecutionContext ctx) {
        // Details are collected for the whole run and written together after the loop.
        List<RuleExecLogDetail> logDetList = Lists.newArrayListWithExpectedSize(16);
        // An empty graph returns before the final status update, e.g. an empty sync graph leaves
        // the main log status to the async run.
        if (exeGraph == null || exeGraph.nodes().size() < 1) {
            return;
        }
        // Snapshot taken before any node is removed; the completion check at the end compares it
        // against the total execution graph.
        MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(exeGraph);
        Stopwatch swTotal = Stopwatch.createStarted();
        Stopwatch sw = Stopwatch.createStarted();
        // ruleId -> 规则
        Map<Long, RuleBo> allEnableRuleMap = ctx.getAllEnableRule().stream().collect(Collectors.toMap(RuleBo::getId, e -> e));
        int i = 0;
        while (!exeGraph.nodes().isEmpty()) {
            i++;
            // Each pass runs one rule: the first node of the set getZeroNodes returns for the
            // shrinking graph. If that set is ever empty, next() throws outside the per-rule try.
            Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(exeGraph);
            GraphNode zNode = zeroNodes.iterator().next();
            RuleBo exeRule = allEnableRuleMap.get(zNode.getNodeId());
            // A rule is marked executed before it runs, so skipped and failing rules also count as
            // executed when markPredecessorsStatus and insertOrUpdateLogDetail check completion.
            ctx.getExecutedRules().add(zNode.getNodeId());
            // 3.2 记录日志
            RuleExecLogDetail logDetail = getNewLogDetail(exeRule, isSyn, ctx.getTotalExeGraph().predecessors(zNode), ctx.getTotalExeGraph().successors(zNode), ctx);
            // Predecessors and successors in the detail come from the total execution graph, so
            // the log shows links into the other run's graph too; sequence is the order within
            // this run, starting at 1.
            logDetail.setSequence(i);
            logDetList.add(logDetail);
            sw.reset().start();
            try {
                // 3.3 规则右式范围为空则跳过此规则
                Map<String, Map<String, Set<String>>> rightDataScope = exeRule.getRightDataScope();
                // The three early skips below all remove the node and still mark the predecessors,
                // so an upstream rule is not left pending because of a skipped successor.
                if (MapUtils.isEmpty(rightDataScope)) {
                    log.info(LOG_PREFIX + "规则右式范围为空，不执行此规则:" + exeRule.getNumber());
                    logDetail.setExecutelog(ResManager.loadResFormat("规则右式范围为空，不执行此规则:%1。", "RuleExecutionService_6",
                            "epm-eb-business", exeRule.getNumber()));
                    exeGraph.removeNode(zNode);
                    markPredecessorsStatus(zNode, ctx);
                    continue;
                }
                // 3.4 计算规则的执行范围
                this.calcRuleExecutionScope(exeRule, ctx);
                // After the scope is computed, leaf-only rules drop view members and every rule
                // drops change-type control members before the scope is read.
                if (exeRule.getLeafFeature() == LeafFeature.LEAF) {
                    // 仅明细公式,排除掉虚拟成员
                    excludeVirtualMember(exeRule, ctx);
                    log.info(LOG_PREFIX + "仅明细公式,排除掉虚拟成员," + exeRule.getNumber());
                }
                // 排除控制变动成员
                excludeCtControlMember(exeRule);
                log.info(LOG_PREFIX + "计算规则的执行范围,耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                //一次执行范围不要太大，否则单次的数据量太多、入库、优缺点记录等性能很差，需要分页进行传给算法执行
                Map<String, Set<String>> ruleExecutionScope = exeRule.getRuleExecutionScope();
                log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",scope:" + JSON.toJSONString(ruleExecutionScope));

                // 执行范围为空则跳过
                if (ruleExecutionScope == null || ruleExecutionScope.isEmpty()) {
                    log.info(LOG_PREFIX + "规则执行范围为空：" + exeRule.getNumber());
                    logDetail.setExecutelog(ResManager.loadResFormat("规则执行范围为空：%1", "RuleExecutionService_7",
                            "epm-eb-business", exeRule.getNumber()));
                    exeGraph.removeNode(zNode);
                    markPredecessorsStatus(zNode, ctx);
                    continue;
                }
                // 3.6 将规则丢到算法进行执行
                String accountNumber = ruleExecutionScope.get(SysDimensionEnum.Account.getNumber()).iterator().next();
                // The scope must hold Account and Metric entries. The first Account member's
                // dataset decides which dataset is calculated, and a missing entry throws, which
                // the catch below records as a failed rule.
                Member account = ctx.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
                Long dataSetId = account.getDatasetId();
                Map<String, Set<String>> leafScope = ruleExecutionScope;
                // 是否明细，非明细需要排除非叶子节点
                String metricNumber = ruleExecutionScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
                // For aggregate metrics only leaf members are calculated. If some dimension has no
                // leaf member left, filterLeafScope drops it, the map shrinks, and the rule is
                // skipped because no cell could be formed.
                if (ctx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
                    // 获取维度集合，过滤成员
                    leafScope = filterLeafScope(ruleExecutionScope, dataSetId, ctx);
                    // 提前排除非叶子节点的范围
                    if (leafScope.size() != ruleExecutionScope.size()) {
                        log.info(LOG_PREFIX + "执行范围里存在没有叶子成员的维度，leafScope:" + JSON.toJSONString(leafScope));
                        logDetail.setExecutelog(ResManager.loadResFormat("%1;执行范围里存在没有叶子成员的维度，leafScope:%2",
                                "RuleExecutionService_8", "epm-eb-business",
                                logDetail.getExecutelog(),
                                JSON.toJSONString(leafScope)));
                        exeGraph.removeNode(zNode);
                        markPredecessorsStatus(zNode, ctx);
                        continue;
                    }
                }
                logDetail.setExescope(JSON.toJSONString(leafScope));

                // calcDescartes gives the size of the combination space of the scope; e.g. 3
                // entities × 4 accounts × 12 periods gives 144.
                BigInteger sum = kd.epm.eb.common.utils.MapUtils.calcDescartes(leafScope);
                logDetail.setSum(sum.longValue());
                log.info(LOG_PREFIX + exeRule.getNumber() + "笛卡尔积大小：" + sum + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                Iterator<Map<String, Set<String>>> pageIte;
                // Above one million combinations the scope is split by one dimension and trimmed
                // through formula analysis; an empty result skips the rule. Otherwise the scope is
                // paged directly.
                if (BigInteger.valueOf(1_000_000).compareTo(sum) < 0) {
                    List<Map<String, Set<String>>> partByEntity = optimizeByEntity(ctx.getModelCache(), dataSetId, leafScope, exeRule);
                    if (partByEntity.isEmpty()) {
                        log.info(LOG_PREFIX + exeRule.getNumber() + "优化后范围为空");
                        exeGraph.removeNode(zNode);
                        markPredecessorsStatus(zNode, ctx);
                        continue;
                    }
                    Map<String, Set<String>> unionMap = Maps.newHashMap();
                    for (Map<String, Set<String>> map : partByEntity) {
                        kd.epm.eb.common.utils.MapUtils.mergeMap(map, unionMap);
                    }
                    // The trimmed parts are merged back into one map before paging, so the pages
                    // cover the union of the trimmed ranges.
                    sum = kd.epm.eb.common.utils.MapUtils.calcDescartes(unionMap);
                    log.info(LOG_PREFIX + exeRule.getNumber() + "缩减后的笛卡尔积大小：" + sum + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                    pageIte = PageUtil.getPageMapExcludeBpIterator(unionMap, 1_000_000);
                } else {
                    pageIte = PageUtil.getPageMapExcludeBpIterator(leafScope, 1_000_000);
                }

                // 3.8 记录规则影响的数量
                int successCnt = 0;
                // Counters and samples add up over all pages of this rule and go into its log
                // detail.
                int delCnt = 0;
                List<BGCell> resultExample = new ArrayList<>(5);
                List<BGCell> delExample = new ArrayList<>(5);
                List<BGCell> cells = Lists.newArrayList();

                int exeCnt = 0;
                // The current rule plus its offset-linked rules, worked out once per rule and used
                // for every page.
                Set<Long> ruleIds = getOffsetRuleId(exeRule, exeGraph, originExeGraph, ctx);
                while (pageIte.hasNext()) {
                    exeCnt++;
                    Map<String, Set<String>> sub = pageIte.next();

                    List<RuleNodeBo> executeRules = Lists.newArrayList();
                    // 只有当前规则时直接执行，否则按规则追踪拆分
                    if (ruleIds.size() == 1) {

                        // With no offset links, one request covers the whole page for this rule
                        // alone.
                        RuleNodeBo ruleNodeBo = new RuleNodeBo(exeRule.getId() + "", exeRule.getRuleDto(), new AlgoCalcRequest(ctx.getModelId(), dataSetId, sub, Collections.singletonList(exeRule.getRuleDto()), ctx.getOptions()));
                        executeRules.add(ruleNodeBo);
                    } else {
                        // With offset links, the rule tracer builds a graph of the linked rules
                        // that apply within this page. Its transpose is copied because
                        // Graphs.transpose returns a read-only view and nodes have to be removed.
                        // Zero in-degree layers are then peeled off, so each rule runs after the
                        // rules it depends on; order within a layer follows set iteration.
                        List<RuleBo> ruleBos = ctx.getAllEnableRule().stream().filter(e -> ruleIds.contains(e.getId())).collect(Collectors.toList());
                        List<RuleDto> beMatchRules = ruleBos.stream().map(RuleBo::getRuleDto).collect(Collectors.toList());
                        RuleTraceHelper.RuleTraceContext bizCtx = new RuleTraceHelper.RuleTraceContext(sub, beMatchRules, ctx.getModelCache());
                        bizCtx.setViewMap(exeRule.getRuleDto().getViewMap());
                        RuleTraceHelper.findRuleToGraph(bizCtx);

                        // 规则追踪构建的图
                        MutableGraph<RuleNodeBo> graph = bizCtx.getGraph();
                        MutableGraph<RuleNodeBo> transpose = Graphs.copyOf(Graphs.transpose(graph));
                        String traceRuleIds = transpose.nodes().stream().map(RuleNodeBo::getRuleId).collect(Collectors.joining(","));
                        while (!transpose.nodes().isEmpty()) {
                            Set<RuleNodeBo> zeroNodeSet = transpose.nodes().stream().filter(node -> transpose.inDegree(node) == 0).collect(Collectors.toSet());
                            zeroNodeSet.forEach(executeRules::add);
                            zeroNodeSet.forEach(transpose::removeNode);

                        }
                        log.info(LOG_PREFIX + exeRule.getNumber() + "拆分出多条规则：" + executeRules.size() + ",:" + traceRuleIds);
                    }
                    // Per page, rule id → budget periods already calculated, so a rule that occurs
                    // in several traced nodes does not recalculate a period twice.
                    Map<Long, Set<String>> executedBpMap = new HashMap<>(24);
                    for (RuleNodeBo executeRule : executeRules) {

                        // When any linked rule carries a period offset, members ending in "._inv"
                        // are removed from the page's period set. A node whose period set becomes
                        // empty is skipped, and the next node sees the trimmed set too.
                        List<RuleBo> ruleBos = ctx.getAllEnableRule().stream().filter(e -> ruleIds.contains(e.getId())).collect(Collectors.toList());
                        List<RuleDto> executeRuleDtos = ruleBos.stream().map(RuleBo::getRuleDto).collect(Collectors.toList());
                        // 存在偏移的规则
                        if (executeRuleDtos.stream().anyMatch(e -> !e.getOffsetMap().isEmpty())) {
                            // 排除._inv期间成员
                            sub.get(SysDimensionEnum.BudgetPeriod.getNumber()).removeIf(e -> e.endsWith("._inv"));
                            if (sub.get(SysDimensionEnum.BudgetPeriod.getNumber()).isEmpty()) {
                                log.info(LOG_PREFIX + exeRule.getNumber() + "分页期间范围为空");
                                continue;
                            }

                        }

                        // 设置数据审计
                        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));


                        // Periods already done for this rule in this page are removed from the
                        // request, e.g. a first node with {P1, P2} and a second node of the same
                        // rule with {P2, P3} calculates only {P3} the second time.
                        AlgoCalcRequest calcRequest = executeRule.getCalcRequest();
                        Map<String, Set<String>> memberInfo = calcRequest.getMemberInfo();
                        Set<String> bpSet = memberInfo.get(SysDimensionEnum.BudgetPeriod.getNumber());
                        Set<String> executedBpSet = executedBpMap.computeIfAbsent(executeRule.getRuleDto().getId(), v -> new HashSet<>(24));
                        memberInfo.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpSet.stream().filter(e -> !executedBpSet.contains(e)).collect(Collectors.toSet()));
                        // The options are set again on the request so every traced node is
                        // calculated with the caller's options, like the single-rule request built
                        // above.
                        calcRequest.setOptions(ctx.getOptions());
                        // Saved cells from every node of this page are gathered into one list for
                        // counting, sampling and pushing to successors.
                        cells.addAll(OlapCommService.getInstance().calcAndSave(calcRequest));
                        // 期间去重
                        executedBpSet.addAll(memberInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()));
                    }
                    // 记录变动数据量
                    successCnt += cells.size();
                    // successCnt counts every returned cell, including null-valued ones, which are
                    // also counted in delCnt. At most five result samples and five deletion
                    // samples are kept over all pages.
                    if (CollectionUtils.isNotEmpty(cells)) {
                        if (resultExample.size() < 5) {
                            // 收集5条采样
                            resultExample.addAll(cells.stream().limit(5 - resultExample.size()).collect(Collectors.toList()));
                        }
                    }
                    // 空值的数量
                    List<BGCell> delCells = cells.stream().filter(e -> e.getValue() == null).collect(Collectors.toList());
                    // Only a null value counts as a deletion here; blank strings are counted only
                    // in the input sampling.
                    delCnt += delCells.size();
                    if (CollectionUtils.isNotEmpty(delCells)) {
                        if (delExample.size() < 5) {
                            delExample.addAll(delCells.stream().limit(5 - delExample.size()).collect(Collectors.toList()));
                        }
                    }

                    // 3.9 把变动数据量带到后继
                    toSuccessor(cells, ruleIds, allEnableRuleMap, ctx);
                    // 3.10 记录拉取的cellList
                    recordResultData(cells, zNode, ctx);
                    // The page list is reused; it is cleared only after toSuccessor and
                    // recordResultData have used it.
                    cells.clear();
                }
                log.info(LOG_PREFIX + exeRule.getNumber() + ",执行次数:" + exeCnt + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                // Predecessors are marked once, after every page of the rule has been pushed to
                // its successors.
                markPredecessorsStatus(zNode, ctx);
                log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",实际变动cell_size：" + successCnt + ", 删除的size:" + delCnt + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
                // 记录规则的执行结果
                String example = JSON.toJSONString(resultExample);
                log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",结果采样:" + example + ",删除采样：" + JSON.toJSONString(delExample));
                logDetail.setAffectrow(successCnt);
                // The result sample is added after whatever text the detail already holds,
                // separated by ";".
                String oldExample = logDetail.getResultexample() + ";";
                logDetail.setResultexample(oldExample + example);
                // 3.12 删除已执行规则
                exeGraph.removeNode(zNode);
            } catch (Exception e) {
                // A failure records the rule number and stack trace in the context and removes the
                // node; predecessors are not marked, so upstream rules stay pending and their push
                // status is not set to success.
                log.warn(LOG_PREFIX + "执行规则执行失败：" + exeRule.getNumber(), e);
                ctx.getExecErrorRules().add(zNode.getNodeNumber());
                ctx.getErrMsgs().add(ThrowableHelper.printError(e));
                exeGraph.removeNode(zNode);
                logDetail.setExecutelog(ThrowableHelper.printError(e));
            }
        }
        // 推送完成时回记状态
        this.updateLogDetailPushStatus(logDetList, ctx);
        // 添加详细日志
        String traceId = RequestContext.getOrCreate().getTraceId();
        // The trace id is copied into the pool thread's request context; the details are saved
        // there and the push statuses are then updated in a batch.
        EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            getInstance().insertOrUpdateLogDetail(logDetList, ctx);
        });

        // 如果运行图的起始点与入参的不同则不更新，证明此时还有异步
        GraphNode zeroNode = RuleGraphService.getInstance().getZeroNodes(ctx.getTotalExeGraph()).iterator().next();
        // When this graph is smaller than the total execution graph and holds the total graph's
        // first zero node, the other run still has rules to go, so this run leaves the main status
        // alone. E.g. sync holds the start node and async the rest: sync returns here and async
        // writes the final status.
        if (ctx.getTotalExeGraph().nodes().size() != originExeGraph.nodes().size() && originExeGraph.nodes().contains(zeroNode)) {
            return;
        }

        // Success only when no rule failed in either run. Otherwise the raw input cells are stored
        // on the main log and a notice is sent; a failure while notifying is only logged, so the
        // status is still saved.
        if (ctx.getExecErrorRules().isEmpty()) {
            ctx.getLogMain().set("executestatus", RuleExecuteLogStatusEnum.SUCCESS.getCode());
        } else {
            ctx.getLogMain().set("executestatus", RuleExecuteLogStatusEnum.FAIL.getCode());

            ctx.getLogMain().set("rawcelldata", JSON.toJSONString(ctx.getRawCells()));

            try {
                String title = ResManager.loadKDString("规则依赖计算出错通知。", "RuleExecutionService_4",
                        "epm-eb-business");
                QFilter qFilter = new QFilter("id", "=", ctx.getModelId());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", qFilter.toArray());
                String shownumber = "";
                if (dynamicObject != null) {
                    shownumber = dynamicObject.getString("shownumber");
                }
                String messageDate = ResManager.loadResFormat("体系：%1，规则依赖计算出错，请升级规则依赖后重新编数或手工执行规则。", "RuleExecutionService_5",
                        "epm-eb-business", shownumber);
                this.sendMessage(ctx, title, messageDate);
            } catch (Exception e) {
                log.error("规则依赖计算出错通知异常", e);
            }

        }
        // Saves status and finish time on the same main log object that addNewLog created.
        ctx.getLogMain().set("lasttime", new Date());
        SaveServiceHelper.update(new DynamicObject[]{ctx.getLogMain()});
        log.info(LOG_PREFIX + "依赖规则执行完成,耗时:" + swTotal.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Only the change-type entry is affected; RuleFunctionUtils removes its control members from
     * the scope's own set.
     */
    private void excludeCtControlMember(RuleBo exeRule) {
        Map<String, Set<String>> ruleExecutionScope = exeRule.getRuleExecutionScope();
        for (Map.Entry<String, Set<String>> scope : ruleExecutionScope.entrySet()) {
            String dimNumber = scope.getKey();
            if (!SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                continue;
            }
            Set<String> memberSet = scope.getValue();
            RuleFunctionUtils.removeCtControlMem(dimNumber, memberSet);
        }
    }

    /**
     * Joins the managers of all returned models into one set; only the given model is asked for.
     */
    private Set<Long> getModelAdminUserId(Long modelId) {
        Map<Long, List<Long>> modelManagers = PermUpgradesUtil.getInstance().getModelManagers(Collections.singletonList(modelId));
        Set<Long> ids = new HashSet<>(16);
        modelManagers.forEach((mId, users) -> ids.addAll(users));
        return ids;
    }

    /**
     * Uses the context's model id and its collected error messages.
     */
    public void sendMessage(RuleExecutionContext ctx, String title, String msg) {
        this.sendMessage(ctx.getModelId(), ctx.getErrMsgs(), title, msg);
    }

    /**
     * First saves an error log record with the messages joined by "|", then runs the periodic
     * cleanup on a pool thread, then sends a warning message through the message center.
     */
    public void sendMessage(long modelId, List<String> errMsgs, String title, String msg) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_rule_error_log");
        record.set("traceid", RequestContext.get().getTraceId());
        record.set("model", modelId);
        record.set("info", String.join("|", errMsgs));
        record.set("user", UserUtils.getUserId());
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});


        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            delErrorLog();
        });


        Set<String> parseId = new HashSet<>(16);
        MessageInfo message = new MessageInfo();
        message.setTitle(title);
        message.setContent(msg);
        JSONObject paramMap = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG021);
        ArrayList<Long> receivers = new ArrayList<>(parseId.size());
        // The model parameter can name a single receiver; without one, the current user and all
        // model managers get the message. The list is not deduplicated, so a user who is also a
        // manager appears twice.
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("userid"))) {
            receivers.add(paramMap.getLong("userid"));
        }
        if (receivers.isEmpty()) {
            Set<Long> modelAdminUserId = getModelAdminUserId(modelId);
            receivers.add(UserUtils.getUserId());
            receivers.addAll(modelAdminUserId);
        }

        message.setUserIds(receivers);
        message.setSenderId(UserUtils.getUserId());
        message.setType("warning");
        message.setEntityNumber("eb_taskmessageremin");
        // SMS is on unless the model parameter sets its switch to false.
        boolean smsSwitch = true;
        if (Objects.nonNull(paramMap) && paramMap.get("smsswitch") != null) {
            smsSwitch = paramMap.getBoolean("smsswitch");
        }
        if (smsSwitch) {
            message.setNotifyType("sms");
        }

        message.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(message);

    }


    /**
     * Splits a large scope by one dimension and trims each part through analysis of the formula's
     * right expression; an empty list tells the caller to skip the rule. It needs right page
     * members, and the parsed formula must be a BinaryExpr or the cast throws.
     */
    private List<Map<String, Set<String>>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> queryMemberMap, RuleBo ruleBo) {
        log.info(LOG_PREFIX + ruleBo.getNumber() + "进入执行范围优化逻辑");
        if (MapUtils.isEmpty(ruleBo.getRightPageMembers())) {
            return Collections.emptyList();
        }
        String formulaString = ruleBo.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();

        BinaryExpr expr = (BinaryExpr) parse2RPN.getExpr();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        String partDimension = "Entity";
        Set<String> entitySet = queryMemberMap.get(partDimension);

        RuleDto ruleDto = ruleBo.getRuleDto();
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);

        int maxSize = 0;
        // Entity is the default split dimension. With more than 200 entities, or when Entity is
        // the rule's main dimension, the largest dimension with at most 200 members, other than
        // budget period and the main dimension, is used, e.g. Entity 500, Account 120, Product 80
        // → Account. If none qualifies the split stays on Entity.
        if (entitySet.size() > 200 || (dimension != null && dimension.getNumber().equals(partDimension))) {
            log.info(ResManager.loadKDString("组织数量超过200个，请以另一个维度作为基准。", "ExecuteRuleServiceImpl_35",
                    "epm-eb-formplugin"));
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                if (size <= 200 && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && (dimension == null || !dimension.getNumber().equals(dimNumber)) && size > maxSize) {
                    maxSize = size;
                    partDimension = dimNumber;
                    entitySet = entry.getValue();
                }
            }
        }

        Evaluator evaluator = new Evaluator(partDimension, ruleDto, modelCache, dimensionNums, dataSet);

        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        for (String entity : entitySet) {
            // The evaluator's collected state is cleared for each member so that one part's
            // analysis does not carry into the next.
            evaluator.clearCollect();
            // Shallow copy: each part shares every member set with the full scope except the split
            // dimension, which gets a one-member set.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(partDimension, Sets.newHashSet(entity));

            // A null analysis keeps the part untrimmed; an empty result, or one holding only the
            // "ignore" key, drops the part; any other map is used as the trimmed part after
            // change-type control members are removed.
            Map<String, Set<String>> hasTrimMap = expr.getRight().analyzeRange(partEntityMap, evaluator);
            if (hasTrimMap == null) {
                returnCollection.add(partEntityMap);
                continue;
            }
            if (hasTrimMap.isEmpty() || (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey()))) {
                continue;
            }
            Set<String> ctMembers = hasTrimMap.get(SysDimensionEnum.ChangeType.getNumber());
            RuleFunctionUtils.removeCtControlMem(SysDimensionEnum.ChangeType.getNumber(), ctMembers);
            returnCollection.add(hasTrimMap);
        }
        return returnCollection;
    }

    /**
     * Binds this page's saved cells to every successor, in the full DAG, of the current rule and
     * of its offset-linked rules, so successors find data in their right items when their turn
     * comes. Binding runs on the calling thread, one successor at a time.
     */
    private void toSuccessor(List<BGCell> cells, Set<Long> ruleIds, Map<Long, RuleBo> allEnableRuleMap, RuleExecutionContext ctx) {
        // 找到他的后置节点，进行关联右式和数据的注入
        if (CollectionUtils.isNotEmpty(cells)) {
            for (Long ruleId : ruleIds) {
                Set<GraphNode> successors = ctx.getTotalGraph().successors(new GraphNode(ruleId));
                if (CollectionUtils.isEmpty(successors)) {
                    continue;
                }
                for (GraphNode successor : successors) {
                    RuleBo successorNode = allEnableRuleMap.get(successor.getNodeId());
                    bindCellToRightItem(cells, successorNode, ctx.getModelCache());
                }
            }
        }
    }

    /**
     * 记录规则的结果数据范围
     */
    private void recordResultData(List<BGCell> cells, GraphNode curNode, RuleExecutionContext ctx) {
        // 没有后继规则
        boolean noSuccessor = ctx.getTotalExeGraph().successors(curNode).isEmpty();
        // Returns early only for an empty page of a rule that has successors; otherwise a stash
        // entry is created and filled with every dimension member of the cells, for use as the
        // push data scope if successors do not finish.
        if (!CollectionUtils.isNotEmpty(cells) && !noSuccessor) {
            return;
        }
        Long ruleId = curNode.getNodeId();
        // The stash is a ConcurrentHashMap that both runs write through the shared context.
        RuleExecutionContext.RuleDetailInfo ruleDetailInfo = ctx.getRuleStashMap().computeIfAbsent(ruleId, v -> new RuleExecutionContext.RuleDetailInfo(ruleId));
        Map<String, Set<String>> resultDataMap = ruleDetailInfo.getResultDataMap();
        for (BGCell cell : cells) {
            cell.getMemberMap().forEach((dim, mem) -> {
                resultDataMap.computeIfAbsent(dim, v -> Sets.newHashSet()).add(mem);
            });
        }
    }


    /**
     * A predecessor becomes done once all its successors in the total execution graph are in
     * executedRules; its collected result members are then cleared. E.g. with A → B and A → C, A
     * stays pending after B runs and becomes done after C. The current rule becomes done at once
     * when it has no successors.
     */
    private void markPredecessorsStatus(GraphNode curNode, RuleExecutionContext ctx) {
        // 后继所有节点执行完成，则判断上游是否执行完成
        Long curRuleId = curNode.getNodeId();
        MutableGraph<GraphNode> totalExeGraph = ctx.getTotalExeGraph();
        Set<Long> executedRules = ctx.getExecutedRules();
        Set<GraphNode> predecessors = totalExeGraph.predecessors(new GraphNode(curRuleId));
        for (GraphNode predecessor : predecessors) {
            // 前置所有的后继是否已经执行
            Set<GraphNode> successors = totalExeGraph.successors(predecessor);
            Set<Long> suRuleSet = successors.stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
            Set<Long> inSet = executedRules.stream().filter(suRuleSet::contains).collect(Collectors.toSet());
            if (inSet.size() == suRuleSet.size()) {
                // 所有的后继执行完成
                RuleExecutionContext.RuleDetailInfo ruleStashInfo = ctx.getRuleStashMap().get(predecessor.getNodeId());
                if (ruleStashInfo != null) {
                    ruleStashInfo.setSuccessorDone(true);
                    ruleStashInfo.getResultDataMap().clear();
                }
            }
        }
        // 判断自己
        Set<GraphNode> successors = totalExeGraph.successors(new GraphNode(curRuleId));
        if (successors.isEmpty()) {
            // 所有的后继执行完成
            RuleExecutionContext.RuleDetailInfo ruleStashInfo = ctx.getRuleStashMap().get(curRuleId);
            if (ruleStashInfo != null) {
                ruleStashInfo.setSuccessorDone(true);
                ruleStashInfo.getResultDataMap().clear();
            }
        }

    }


    /**
     * A rule whose stash entry is not done gets FAIL plus the members its results touched; rules
     * that are done or never stashed get SUCCESS. insertOrUpdateLogDetail can later move the FAIL
     * rows to SUCCESS.
     */
    private void updateLogDetailPushStatus(List<RuleExecLogDetail> logDetList, RuleExecutionContext ctx) {
        ConcurrentHashMap<Long, RuleExecutionContext.RuleDetailInfo> ruleStashMap = ctx.getRuleStashMap();
        for (RuleExecLogDetail detail : logDetList) {
            RuleExecutionContext.RuleDetailInfo ruleStashInfo = ruleStashMap.get(detail.getRuleId());
            if (ruleStashInfo != null) {
                if (!ruleStashInfo.isSuccessorDone()) {
                    // 后继没有执行完
                    detail.setPushstatus(RulePushStatusEnum.FAIL.getCode());
                    detail.setDatascope(JSON.toJSONString(ruleStashInfo.getResultDataMap()));
                } else {
                    detail.setPushstatus(RulePushStatusEnum.SUCCESS.getCode());
                }
            } else {
                detail.setPushstatus(RulePushStatusEnum.SUCCESS.getCode());
            }
        }
    }

    /**
     * Each scope set is swapped for a copy that leaves out the members of the dimension's
     * view-member list.
     */
    private void excludeVirtualMember(RuleBo exeRule, RuleExecutionContext ctx) {
        Map<String, Set<String>> ruleExecutionScope = exeRule.getRuleExecutionScope();
        for (Map.Entry<String, Set<String>> scope : ruleExecutionScope.entrySet()) {
            String dimNumber = scope.getKey();
            Set<String> memberSet = scope.getValue();
            Dimension dimension = ctx.getModelCache().getDimension(dimNumber);
            Set<String> virtualSet = dimension.getViewMember().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            memberSet = memberSet.stream().filter(e -> !virtualSet.contains(e)).collect(Collectors.toSet());
            scope.setValue(memberSet);
        }
    }

    /**
     * <p>
     * 两个规则之间存在依赖，然后进行并集合
     */

    public void unionOffsetLeft(Set<Long> offsetRuleIds, Map<String, Set<String>> executeScope, RuleBo exeRule, Map<Long, RuleBo> allRuleMap, IModelCacheHelper modelCache) {
        /// 1. 构建图
        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        // 1.1. 先添加节点
        for (Long offsetRuleId : offsetRuleIds) {
            // Widens executeScope by the left scopes of offset-linked rules. A graph over
            // offsetRuleIds is built from their offset successors, keeping only edges between
            // those ids and no self loops; it is then walked in zero in-degree layers, and a cycle
            // ends the walk.
            if (!graph.nodes().contains(offsetRuleId)) {
                graph.addNode(offsetRuleId);
            }
        }
        // Every id in offsetRuleIds must be in allRuleMap, and its offset successor list must not
        // be null.
        for (Long offsetRuleId : offsetRuleIds) {
            RuleBo rule = allRuleMap.get(offsetRuleId);
            String[] offSuccessors = StringUtils.split(rule.getOffSuccessors(), ",");

            for (String offSuccessor : offSuccessors) {
                long nodeId = Long.parseLong(offSuccessor);
                if (graph.nodes().contains(nodeId) && !offsetRuleId.equals(nodeId)) {
                    graph.putEdge(offsetRuleId, nodeId);
                }
            }
        }
        // Per node, the scope its predecessors pass to it; a node with none uses executeScope.
        Map<Long, Map<String, Set<String>>> nodeScopeMap = Maps.newHashMap();
        // 从入度为0的节点开始并集，后继节点再并集
        while (!graph.nodes().isEmpty()) {
            Set<Long> zeroNodes = graph.nodes().stream()
                    .filter(node -> graph.inDegree(node) == 0)
                    .collect(Collectors.toSet());
            if (zeroNodes.isEmpty()) {
                break;
            }

            // 这里逻辑是先取规则scope
            for (Long zeroNode : zeroNodes) {
                RuleBo nodeRule = allRuleMap.get(zeroNode);
                // A rule from another dataset is removed with every node reachable from it, itself
                // included, so none of them adds to the scope; the later removal of the layer
                // ignores nodes that are already gone.
                if (!exeRule.getDataSetId().equals(nodeRule.getDataSetId())) {
                    log.info("数据集不一样，直接跳过，且后继的也跳过");
                    Set<Long> zeroReachNodes = Graphs.reachableNodes(graph, zeroNode);
                    zeroReachNodes.forEach(graph::removeNode);
                    continue;
                }
                Map<String, Set<String>> dataScope = nodeScopeMap.get(zeroNode);
                if (dataScope == null || dataScope.isEmpty()) {
                    dataScope = executeScope;
                }
                // 计算每条规则的左式并集
                Map<String, Set<String>> nodeScope = calcLeftScope(dataScope, nodeRule, modelCache);
                // 并到后置节点中
                Set<Long> successors = graph.successors(zeroNode);
                // A node's left scope is merged into each successor's incoming scope and into
                // executeScope, so downstream rules start from the widened range.
                successors.forEach(nextNode -> {
                    Map<String, Set<String>> nextScope = nodeScopeMap.computeIfAbsent(nextNode, v -> Maps.newHashMap());
                    unionRuleExecutionScope(nodeScope, nextScope);
                });
                // 当前节点并到executeScope中
                unionRuleExecutionScope(nodeScope, executeScope);
            }
            // 删除入度节点
            zeroNodes.forEach(graph::removeNode);
        }
        // 将偏移规则中的期间成员，补充进去
        Set<String> periodMembers = new HashSet<>();
        // The budget period entry of executeScope gets every left period of the offset rules; if
        // any rule leaves its period open, all leaf periods are used instead. executeScope must
        // already hold a budget period entry.
        for (Long offsetRuleId : offsetRuleIds) {
            RuleBo ruleBo = allRuleMap.get(offsetRuleId);
            Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
            Set<String> strings = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (strings == null) {
                periodMembers = modelCache.getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber()).stream()
                        .filter(Member::isLeaf)
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                break;
            }
            periodMembers.addAll(strings);
        }
        executeScope.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(periodMembers);
    }

    /**
     * Keeps only the members that resolve to leaves, using the first grouped view that knows each
     * member or view 0. Dimensions without any leaf are left out of the result, which execute
     * detects by comparing map sizes.
     */
    private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope, Long dataSetId, RuleExecutionContext ctx) {
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        IModelCacheHelper modelCache = ctx.getModelCache();
        Map<String, List<Long>> groupViewsMap = modelCache.getViewGroupViewsByDataSet(dataSetId);
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            List<Long> viewIds = groupViewsMap.get(dimNumber);
            if (CollectionUtils.isNotEmpty(viewIds)) {
                for (String memberNumber : members) {
                    Member member = null;
                    for (Long viewId : viewIds) {
                        member = modelCache.getMember(dimNumber, viewId, memberNumber);
                        if (member != null) {
                            break;
                        }
                    }
                    if (member != null && member.isLeaf()) {
                        leafMembers.add(memberNumber);
                    }
                }
            } else {
                for (String memberNumber : members) {
                    Member member = modelCache.getMember(dimNumber, 0L, memberNumber);
                    if (member != null && member.isLeaf()) {
                        leafMembers.add(memberNumber);
                    }
                }
            }
            if (!leafMembers.isEmpty()) {
                leafScope.put(dimNumber, leafMembers);
            }
        }
        return leafScope;
    }


    /**
     * Returns the rule itself, its offset successors and the rules that list it as an offset
     * successor, e.g. rule 5 listing "8,9" while rule 3 lists 5 gives {5, 8, 9, 3}. Guava's
     * inducedSubgraph throws when an id is not a node of the total graph, so every listed
     * successor must be in it.
     */
    public Set<Long> getOffsetRuleId(RuleBo exeRule, MutableGraph<GraphNode> exeGraph, MutableGraph<GraphNode> originExeGraph, RuleExecutionContext ctx) {
        Set<Long> ruleIds = Sets.newHashSet(exeRule.getId());
        if (StringUtils.isNotBlank(exeRule.getOffSuccessors())) {
            Set<GraphNode> newNodes = new HashSet<>(16);
            for (String offset : StringUtils.split(exeRule.getOffSuccessors(), ",")) {
                GraphNode offNode = new GraphNode(Long.parseLong(offset));
                newNodes.add(offNode);
            }
            newNodes.add(new GraphNode(exeRule.getId()));
            MutableGraph<GraphNode> subgraph = Graphs.inducedSubgraph(ctx.getTotalGraph(), newNodes);
            ruleIds.addAll(subgraph.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet()));
        }
        // 是否是偏移的下游
        ctx.getTotalGraphOffMap().forEach((ruleId, offSet) -> {
            if (offSet.contains(exeRule.getId())) {
                ruleIds.add(ruleId);
            }
        });
        return ruleIds;
    }


    private void bindCellToRightItem(List<BGCell> cells, List<RuleBo> allEnableRule, IModelCacheHelper modelCache) {
        if (CollectionUtils.isEmpty(cells)
                || CollectionUtils.isEmpty(allEnableRule)) {
            return;
        }
        // 将cells数据填充到对应的右式中，多线程加速一次3个线程
        List<List<RuleBo>> pageList = Lists.partition(allEnableRule, 3);
        // Rules are handled in batches of three on the rule-handling pool, and each batch is
        // awaited before the next starts. Each task writes only its own rule's right data scope,
        // while all of them read the same cell list.
        for (List<RuleBo> sub : pageList) {
            CountDownLatch latch = new CountDownLatch(sub.size());
            for (RuleBo rule : sub) {
                EpmThreadPools.RULE_HANDLE_POOL.execute(() -> {
                    try {
                        bindCellToRightItem(cells, rule, modelCache);
                    } finally {
                        latch.countDown();
                    }
                });
            }
            try {
                // An interrupt while waiting is logged and turned into a KDBizException, which
                // ends the binding for the remaining batches.
                latch.await();
            } catch (InterruptedException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41",
                        "epm-eb-business"));
            }
        }
    }

    /**
     * For each right item of the rule, every cell that falls inside the item's member ranges adds
     * its members to the item's right data scope; data added by earlier calls is kept, so scopes
     * grow across pages and steps.
     */
    private void bindCellToRightItem(List<BGCell> cells, RuleBo ruleBo, IModelCacheHelper modelCache) {
        Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
        Map<String, Map<String, Set<String>>> rightMembers = ruleBo.getRightMembers();
        List<RuleRightItemDto> ruleRightItemDtoList = ruleBo.getRuleRightItemDto();
        // Collectors.toMap throws on a duplicate member key, so right item keys must be unique
        // within a rule.
        Map<String, RuleRightItemDto> collect = ruleRightItemDtoList.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
        String ruleMet = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        // 只需要获取一次
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        // The rule's cached left execution range; used only when a detail left metric meets an
        // aggregate right metric.
        Map<String, Set<String>> ruleLeftMap = RuleExecutionCacheService.getInstance().listRuleScopeFromLocalCache(ruleBo.getBizCtrlRangeId()).getRuleExecutionLeftMap().get(ruleBo.getId());
        for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMembers.entrySet()) {
            String rightMemberKey = rightEntry.getKey();
            RuleRightItemDto ruleRightItemDto = collect.get(rightMemberKey);
            // 需要排除的维度
            List<String> skipDimList = ruleRightItemDto.getSkipDimList();
            Map<String, Set<String>> rightMemberScope = rightEntry.getValue();
            Set<String> rMetSet = rightMemberScope.get(SysDimensionEnum.Metric.getNumber());
            // 右式的指标是否是明细
            String rMet = ruleMet;
            // Without a right metric the item counts as using the left metric, so it is treated as
            // detail when the left side is.
            if (rMetSet != null && !rMetSet.isEmpty()) {
                rMet = rMetSet.iterator().next();
            }
            // Works on a copy so the rule's right member ranges are not changed when left ranges
            // are added.
            Map<String, Set<String>> newRightMemberScope = Maps.newHashMapWithExpectedSize(rightMemberScope.size());
            newRightMemberScope.putAll(rightMemberScope);
            Member rMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, rMet);
            // 左式是明细，右式是汇总：右式未引用的维度取左式的执行范围

            if (!ruleMetMember.hasAgg() && rMetMember.hasAgg()) {
                // For a detail left metric and an aggregate right metric, dimensions the right
                // item does not name take the cached left execution range, so cells outside the
                // left range do not match.
                leftMembers.forEach((k, v) -> {
                    if (!rightMemberScope.containsKey(k)) {
                        newRightMemberScope.put(k, ruleLeftMap.get(k));
                    }
                });
            }
            // A right item with no entry in the offset map has a null offset, and hasFormulaRelate
            // then does no period shift.
            Integer offset = ruleBo.getOffsetMap().get(rightMemberKey);
            for (BGCell cell : cells) {
                boolean hasFormulaRelate = hasFormulaRelate(leftMembers, newRightMemberScope, skipDimList, cell, offset, modelCache);
                if (hasFormulaRelate) {
                    // 将单元格成员记录到当前右式的数据范围
                    Map<String, Set<String>> rightDataScope = ruleBo.getRightDataScope().computeIfAbsent(rightMemberKey, v -> Maps.newHashMap());
                    cell.getMemberMap().forEach((dim, mem1) -> {
                        rightDataScope.computeIfAbsent(dim, v -> Sets.newHashSet()).add(mem1);
                    });
                }
            }

            // 左式是明细，右式是汇总：右式数据范围转为所有父级成员
            if (!ruleMetMember.hasAgg() && rMetMember.hasAgg()) {
                // With a detail left metric and an aggregate right metric, each collected member
                // is replaced in place by the numbers getParents returns, using the rule's view
                // for that dimension.
                Map<String, Set<String>> rightItemMap = ruleBo.getRightDataScope().get(rightMemberKey);
                if (MapUtils.isNotEmpty(rightItemMap)) {
                    for (Map.Entry<String, Set<String>> entry : rightItemMap.entrySet()) {
                        Set<String> memSet = entry.getValue();
                        String dimNumber = entry.getKey();
                        Long viewId = ruleBo.getRuleDto().getViewMap().get(dimNumber);
                        Set<String> newSet = Sets.newHashSetWithExpectedSize(memSet.size());
                        for (String mem : memSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, mem);
                            Set<String> parentSet = modelCache.getParents(viewId, member, true).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            newSet.addAll(parentSet);
                        }
                        memSet.clear();
                        memSet.addAll(newSet);
                    }
                }
            }
        }

    }

    /**
     * 计算左式的所有范围和
     */
    private Map<String, Set<String>> calcLeftScope(Map<String, Set<String>> exeScope, RuleBo ruleBo, IModelCacheHelper modelCache) {
        // Works like the first part of calcRuleExecutionScope, but treats the given scope as the
        // changed data of every right item and collects into a new map. For rules with offset
        // successors the period is set from the left side, or else to every leaf period whatever
        // the metric.
        List<RuleRightItemDto> ruleRightItemDto = ruleBo.getRuleRightItemDto();
        // 左式范围是各个右式计算的范围的并集
        Map<String, Set<String>> leftScope = Maps.newHashMap();
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            Map<String, Set<String>> rightEntryScope = getRightEntryScope(rightItemDto, ruleBo, exeScope, modelCache);
            unionRuleExecutionScope(rightEntryScope, leftScope);
        }
        if (!leftScope.isEmpty()) {
            if (StringUtils.isNotBlank(ruleBo.getOffSuccessors())) {
                Set<String> templateBpMembers;
                Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
                if (leftMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    templateBpMembers = new HashSet<>(leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()));
                    log.info(LOG_PREFIX + "有期间偏移取公式的期间范围:" + JSON.toJSONString(templateBpMembers));
                } else {
                    // 如果左式期间没有指定，则默认为所有明细期间
                    templateBpMembers = modelCache.getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber())
                            .stream()
                            .filter(Member::isLeaf)
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    log.info(LOG_PREFIX + "取所有期间范围:" + JSON.toJSONString(templateBpMembers));
                }
                leftScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), templateBpMembers);
            }
        }
        return leftScope;
    }

    /**
     * 右式引用的数据是否和执行的范围有关联
     */
    private boolean hasFormulaRelate(Map<String, Set<String>> leftScope, Map<String, Set<String>> rightScope, List<String> skipDimList, BGCell cell, Integer offset, IModelCacheHelper modelCache) {
        // A cell matches only if, on every dimension it has, its member lies in the right item's
        // range, or in the left range when the right item names none. Skipped and unrestricted
        // dimensions pass. E.g. right Account {A1}, left Entity {E1}: cell (A1, E2) fails on
        // Entity.
        for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            String dimNumber = entry.getKey();
            String memberNumber = entry.getValue();
            if (skipDimList != null && skipDimList.contains(dimNumber)) {
                // 跳过不参与匹配的维度
                continue;
            }
            Set<String> formulaMembers = rightScope.get(dimNumber);
            if (CollectionUtils.isEmpty(formulaMembers)) {
                formulaMembers = leftScope.get(dimNumber);
            }
            // 右式和左式均未限定该维度则不校验
            if (CollectionUtils.isEmpty(formulaMembers)) {
                continue;
            }
            String realMemberNumber = memberNumber;
            // The cell's period is moved by the negated offset before the check; if
            // getMemberOffset finds nothing, the original period is compared.
            if (offset != null && offset != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, -offset);
                if (offsetMember != null) {
                    realMemberNumber = offsetMember.getNumber();
                }
            }
            if (!formulaMembers.contains(realMemberNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates and saves the main instance record with status EXECUTING before any rule runs, so
     * its id exists for the detail records. Template fields are filled only when template
     * information is given.
     */
    private DynamicObject addNewLog(RuleExecutionRequest request, MutableGraph<GraphNode> exeGraph, MutableGraph<GraphNode> syncGraph, MutableGraph<GraphNode> asyncGraph, Map<Long, Set<String>> mapTemplateByRule, IModelCacheHelper modelCache, String sample, Map<String, Long> viewMap) {
        DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_rule_instance");
        dymLog.set("model", request.getModelId());
        // An empty execution type is stored as "1".
        dymLog.set("exetype", kd.epm.eb.common.utils.StringUtils.isNotEmpty(request.getExeType()) ? request.getExeType() : "1");
        RuleTemplateInfo ruleTemplateInfo = request.getRuleTemplateInfo();
        if (ruleTemplateInfo != null) {
            // Without a view map from the options, the dataset's views are used to resolve the
            // entity members.
            if (viewMap == null) {
                viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
            }
            // 获取模板相关的内容
            dymLog.set("template", ruleTemplateInfo.getTemplateId());
            // 模板作用域
            if (ruleTemplateInfo.getTemplateScope() != null) {
                dymLog.set("templatescope", JSON.toJSONString(ruleTemplateInfo.getTemplateScope()));
            }
            // 填报组织
            Long currentEntityId = ruleTemplateInfo.getCurrentEntityId();
            if (currentEntityId != null) {
                // The current entity is looked up by id; the submitting entity is the first entity
                // in the template scope. Each is stored as number and name, and only when found.
                Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMap.get(SysDimensionEnum.Entity.getNumber()), currentEntityId);
                if (orgMember != null) {
                    dymLog.set("curentorg", orgMember.getNumber() + "-" + orgMember.getName());
                }
            }
            Set<String> entities = ruleTemplateInfo.getTemplateScope().get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isNotEmpty(entities)) {
                Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMap.get(SysDimensionEnum.Entity.getNumber()), entities.iterator().next());
                if (orgMember != null) {
                    dymLog.set("submitorg", orgMember.getNumber() + "-" + orgMember.getName());
                }
            }
        }
        dymLog.set("bizmodel", request.getDatasetId());
        dymLog.set("sample", sample);
        dymLog.set("creator", UserUtils.getUserId());
        dymLog.set("createtime", new Date());
        dymLog.set("exegraph", exeGraph.toString());
        dymLog.set("rulecount", exeGraph.nodes().size());
        dymLog.set("synccount", syncGraph.nodes().size());
        dymLog.set("syncrule", syncGraph.nodes().toString());
        dymLog.set("asynccount", asyncGraph.nodes().size());
        dymLog.set("asyncrule", asyncGraph.nodes().toString());
        dymLog.set("executestatus", RuleExecuteLogStatusEnum.EXECUTING.getCode());
        dymLog.set("traceid", RequestContext.get().getTraceId());
        // Every template number linked to any rule of the subgraph, joined into one
        // comma-separated string.
        String reltemplate = mapTemplateByRule.values().stream().flatMap(Collection::stream).collect(Collectors.joining(","));
        dymLog.set("reltemplate", reltemplate);

        // Old log cleanup runs on a pool thread with the caller's trace id, so it adds no database
        // work to this call.
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            delLog();
        });

        // A retry request keeps the trace id of the run it repeats.
        if (StringUtils.isNotBlank(request.getRetrySrcTraceid())) {
            dymLog.set("retrysrctraceid", request.getRetrySrcTraceid());
        }
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        return dymLog;
    }

    /**
     * 每调用200次清理一次15天前的执行日志
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    private void delLog() {
        // Deletes main and detail instance rows created more than 15 days ago. Trace: delPos 0
        // purges, resets and becomes 1; calls at 1 to 199 only count; at 200 it purges again, so
        // purges fall on calls 1, 201, 401.
        if (delPos % 200 == 0) {
            // 删除15天前的记录
            LocalDateTime preDays = LocalDateTime.now().minusDays(15);
            Date delDate = Date.from(preDays.atZone(ZoneId.systemDefault()).toInstant());
            String sqlMain = "delete from t_eb_rule_instance where fcreatetime < ?";
            String sqldetail = "delete from t_eb_rule_instance_detail where fcreatetime < ?";

            DB.execute(DBRoute.of("epm"), sqlMain, new Object[]{delDate});
            DB.execute(DBRoute.of("epm"), sqldetail, new Object[]{delDate});
            delPos = 0;
        }
        delPos++;
    }

    private void delErrorLog() {
        // Same scheme with a period of 100 and a 30-day window on the error log table: purges on
        // calls 1, 101, 201.
        if (delErrorLog % 100 == 0) {
            // 删除30天数据
            LocalDateTime preDays = LocalDateTime.now().minusDays(30);
            Date delDate = Date.from(preDays.atZone(ZoneId.systemDefault()).toInstant());
            String sqlMain = "delete from t_eb_rule_error_log where fcreatetime < ?";
            DB.execute(DBRoute.of("epm"), sqlMain, new Object[]{delDate});
            delErrorLog = 0;
        }
        delErrorLog++;
    }

    /**
     * The detail points at the main log by its id, so addNewLog must have saved the main record
     * first; predecessors and successors are stored as comma-joined node numbers.
     */
    public RuleExecLogDetail getNewLogDetail(RuleBo exeRule, Boolean isSyn, Set<GraphNode> predecessors, Set<GraphNode> successors, RuleExecutionContext ctx) {
        Long ruleId = exeRule.getId();
        RuleExecLogDetail detail = new RuleExecLogDetail();
        detail.setLogId(ctx.getLogMain().getLong("id"));
        detail.setRuleId(ruleId);
        detail.setPredecessors(predecessors.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining(",")));
        detail.setSuccessors(successors.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining(",")));
        detail.setCreatetime(new Date());
        if (ctx.getMapTemplateByRule().containsKey(ruleId)) {
            Set<String> templates = ctx.getMapTemplateByRule().get(ruleId);
            detail.setReltemplate(String.join(",", templates));
        }
        // "1" marks a rule run on the caller's thread, "2" one run on the pool thread.
        if (isSyn) {
            detail.setIssyn("1");
        } else {
            detail.setIssyn("2");
        }
        return detail;
    }

    private Map<Long, Set<String>> mapTemplateByRule(long modelId, MutableGraph<GraphNode> exeGraph) {
        Set<Long> ruleIds = exeGraph.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
        SqlBuilder sql = new SqlBuilder();
        // One row per rule and template pair within the model, bound through SqlBuilder
        // parameters; the loop below groups the template numbers by rule id.
        sql.append("select d.fbizrule as ruleid, t.fnumber as templatenumber from t_eb_leafbizruletempdis d").append(" inner join t_eb_template t on t.fid=d.ftemplate").append(" where").append(" t.fmodelid = ? ", modelId).append(" and").appendIn("d.fbizrule", ruleIds.toArray());
        Map<Long, Set<String>> templateMap = Maps.newHashMap();
        // try-with-resources closes the DataSet when reading ends, even on failure.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                Set<String> tempSet = templateMap.computeIfAbsent(row.getLong("ruleid"), v -> Sets.newHashSet());
                tempSet.add(row.getString("templatenumber"));
            }
        }

        return templateMap;

    }

    /**
     * Saves one detail record per entry, then sets SUCCESS for executed rules whose successors are
     * done, or which have no stash entry, unless they precede a failed rule. Since executedRules
     * spans both runs, the async run can mark sync rules as pushed once their async successors
     * finish.
     */
    public void insertOrUpdateLogDetail(List<RuleExecLogDetail> logDetList, RuleExecutionContext ctx) {
        // 插入所有日志
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(16);
        for (RuleExecLogDetail det : logDetList) {
            DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_rule_instance_detail");
            logDetail.set("logid", det.getLogId());
            logDetail.set("rule", det.getRuleId());
            logDetail.set("predecessors", det.getPredecessors());
            logDetail.set("successors", det.getSuccessors());
            logDetail.set("createtime", det.getCreatetime());
            if (StringUtils.isNotBlank(det.getReltemplate())) {
                logDetail.set("reltemplate", det.getReltemplate());
            }
            logDetail.set("issyn", det.getIssyn());
            logDetail.set("sequence", det.getSequence());
            logDetail.set("executelog", det.getExecutelog());
            logDetail.set("exescope", det.getExescope());
            logDetail.set("sum", det.getSum());
            logDetail.set("affectrow", det.getAffectrow());
            logDetail.set("resultexample", det.getResultexample());
            logDetail.set("pushstatus", det.getPushstatus());
            logDetail.set("datascope", det.getDatascope());
            list.add(logDetail);
        }
        // 保存日志
        SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));

        // 失败规则的前继不回写推送成功
        Set<Long> executedRules = ctx.getExecutedRules();
        // Failures are kept by rule number, so the node numbers are mapped back to ids;
        // Collectors.toMap throws on duplicate ids.
        Map<Long, String> ruleMap = ctx.getTotalExeGraph().nodes().stream().collect(Collectors.toMap(GraphNode::getNodeId, GraphNode::getNodeNumber));
        // 1. 收集所有执行失败规则的前继节点
        // 2. 对所有执行规则进行回写，后继未完成或在失败前继集合中的跳过

        Set<Long> errPreSet = Sets.newHashSet();
        // Only the direct predecessors of each failed rule are marked, not rules further upstream.
        executedRules.forEach(executedRuleId -> {
            String executedRuleNumber = ruleMap.get(executedRuleId);
            if (ctx.getExecErrorRules().contains(executedRuleNumber)) {
                Set<GraphNode> predecessors = ctx.getTotalExeGraph().predecessors(new GraphNode(executedRuleId));
                if (!predecessors.isEmpty()) {
                    errPreSet.addAll(predecessors.stream().map(GraphNode::getNodeId).collect(Collectors.toSet()));
                }
            }
        });
        long mainLogId = ctx.getLogMain().getLong("id");
        // 需要回写成功的规则
        List<Object[]> updateParameters = Lists.newArrayList();
        // A rule is updated when it has no stash entry, or when its successors are done and it
        // does not precede a failure; the update matches on both rule id and main log id.
        for (Long executedRuleId : executedRules) {
            RuleExecutionContext.RuleDetailInfo ruleStashInfo = ctx.getRuleStashMap().get(executedRuleId);
            // 后继未执行完成或为失败规则的前继，不回写
            if (ruleStashInfo != null
                    && (!ruleStashInfo.isSuccessorDone() || errPreSet.contains(executedRuleId))
            ) {
                // 不回写
            } else {
                Object[] obj = new Object[]{RulePushStatusEnum.SUCCESS.getCode(), executedRuleId, mainLogId};
                updateParameters.add(obj);
            }
        }
        // The batch runs only when some rule qualifies; an empty list sends no statement.
        if (!updateParameters.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_rule_instance_detail set fpushstatus = ? where frule = ? and flogid=?", updateParameters);
        }

    }

}
