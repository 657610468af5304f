/*
 * Builds and maintains the dependency graph between the business rules of a business model. Each
 * enabled rule is compared with every rule on a thread pool to collect plain successors and offset
 * (flank) successors. Offset successors that cannot close a loop are promoted to plain successors,
 * and both lists are written to t_eb_bizruleset as comma-joined ids before that business model's
 * rule cache is cleared. The stored lists are later read back into Guava directed graphs without
 * self loops, which are used for cycle checks, template-scoped sub-graphs and grouping of chained
 * rules. YearValue functions get a separate self-reference check before any successor is computed.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则依赖图服务
 **/
public class RuleGraphService {

    private static final Log log = LogFactory.getLog(RuleGraphService.class);

    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class,
     * and class initialisation makes that creation thread-safe.
     */
    private static class InnerClass {
        private static RuleGraphService instance = new RuleGraphService();
    }

    public static RuleGraphService getInstance() {
        return InnerClass.instance;
    }

    private RuleGraphService() {
    }

    /**
     * 更新对应业务模型下的所有规则的后继
     *
     * @param modelId
     */
    public void updateGraphByModel(long modelId) {
        // Runs template reassignment on the calling thread, so the call returns only after every
        // business model is fully processed.
        updateGraphByModel(modelId, false);
    }

    /**
     * 更新对应业务模型下的所有规则的后继
     *
     * @param modelId
     */
    public void updateGraphByModel(long modelId, boolean asyncTemplate) {
        // One model can own several business models, and each one is recomputed on its own; an
        // empty list ends the call with nothing written.
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
        if (CollectionUtils.isEmpty(bizmodelIds)) {
            return;
        }
        for (Long bizmodelId : bizmodelIds) {
            // A null current-rule set makes filterRelationRule return an uninitialised tester, so
            // every rule is compared with every other rule.
            updateGraphByBizCtrlRange(bizmodelId, null, modelId);
            // The graph update above is always synchronous; only the template reassignment is
            // handed to RULE_HANDLE_POOL, so in async mode it may still be running when this
            // method returns, but it starts after the successors are saved.
            if (asyncTemplate) {
                EpmThreadPools.RULE_HANDLE_POOL.execute(() -> RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizmodelId, null));
            } else {
                RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizmodelId, null);
            }
        }
    }

    /**
     * 更新对应业务模型
     *
     * @param bizModelId
     * @param currRuleIds
     */
    public void updateGraphByBizCtrlRange(long bizModelId, Set<Long> currRuleIds, Long modelId) {
        List<RuleDto> allRules = RuleService.getInstance().listRule(bizModelId, true, null);
        // With no rules at all, nothing is written and the rule cache is left untouched.
        if (allRules.isEmpty()) {
            log.info("查询不到规则");
            return;
        }
        updateGraphByBizCtrlRange(bizModelId, allRules, currRuleIds, modelId);
    }

    /**
     * 更新对应业务模型
     *
     * @param bizModelId
     * @param allRules
     * @param currRuleIds
     */
    public void updateGraphByBizCtrlRange(long bizModelId, List<RuleDto> allRules, Set<Long> currRuleIds, Long modelId) {
        // getGraphNodes may return an empty list; saveSuccessors then sends an empty batch and
        // only clears the cache.
        List<GraphNode> nodes = getGraphNodes(bizModelId, allRules, currRuleIds, modelId);
        saveSuccessors(bizModelId, nodes);
    }

    /**
     * Turns each node into one batch row of (successor csv, offset csv, rule id). For example,
     * node 5 with successors {7, 9} and no offsets gives ("7,9", "", 5); the id order inside each
     * string follows set iteration. Rules with no node in the list keep whatever their columns
     * already hold.
     */
    public void saveSuccessors(long bizModelId, List<GraphNode> nodes) {
        // 将后继节点更新到数据库
        List<Object[]> adjObjs = new ArrayList<>(10);
        for (GraphNode node : nodes) {
            Long ruleId = node.getNodeId();
            List<String> successors = node.getSuccessors().stream().map(e -> e + "").collect(Collectors.toList());
            List<String> offSuccessors = node.getOffsetSuccessors().stream().map(e -> e + "").collect(Collectors.toList());
            adjObjs.add(new Object[]{String.join(",", successors), String.join(",", offSuccessors), ruleId});
        }
        String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
        DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
        // Cleared after the write so the next local-cache read reloads the new successor strings.
        RuleCacheService.getInstance().clearCache(bizModelId);
    }

    public List<GraphNode> getGraphNodes(long bizModelId, List<RuleDto> allRules, Set<Long> currRuleIds, Long modelId) {
        // This first filter only decides whether any work is needed; with no enabled rule, the
        // cache is cleared and an empty list is returned.
        List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(enableRules)) {
            log.info("enableRules 为空");
            RuleCacheService.getInstance().clearCache(bizModelId);
            return Lists.newArrayListWithExpectedSize(0);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // copyRules 和 allRules的左边成员一样，右侧成员多加一个科目。
        List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);
        // 科目过滤优化
        AccountRelationTester accountRelationTester = filterRelationRule(copyRules, currRuleIds);
        // Filtered again because rebuildRightMember works on the full list, and filterRelationRule
        // above has already pruned the stored successor strings on these same copy objects, which
        // buildAdjNodeList later merges back.
        List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
        // 增加YearValue函数参数的校验判断
        checkYearValueFun(enableCopyRules, modelCache);
        return buildAdjNodeList(enableCopyRules, modelCache, accountRelationTester);
    }

    /**
     * 校验本年上年函数的参数，是否存在循环依赖的
     *
     * @param enableCopyRules 所有启用的规则(和原始规则匹配过后的数据 copyRules)
     * @param modelCache 模型缓存
     */
    public  void  checkYearValueFun(List<RuleDto> enableCopyRules, IModelCacheHelper modelCache) {
        //循环所有的规则，判断哪些规则是本年上年函数，然后再对上年函数进行 业务模型相关性判断
        // 左侧期间和函数指定期间有交集，且引用的科目与左侧一致时，视为循环依赖

        Set<String> errorMsg = new HashSet<>(16);
        // Each rule's YearValue functions are checked in turn. A function is circular when its
        // year offset is 0, every referenced dimension member agrees with the rule's left side,
        // and its specified period overlaps the left periods.
        for (RuleDto ruleDto : enableCopyRules) {
            //1、判断公式中是否包含YearValue，没有直接跳过
            if (!ruleDto.getFormulaString().contains("@YearValue")) {
                continue;
            }
            // Any KDBizException thrown for this rule's functions is caught below and turned into
            // a collected message.
            try {
                //2、取出公式中的YearValue函数
                List<RuleFunction> ruleFunctions = ruleDto.getFunctions().stream()
                        .filter(x -> RuleFunctionEnum.YearValue.getName().equals(x.getFunctionName())).collect(Collectors.toList());
                for (RuleFunction ruleFunction : ruleFunctions) {
                    Map<String, Object> allVals = ruleFunction.getAllValues();
                    //2.1  第四个参数和本年上年当前年月是否有交集
                    Object refMemKey = allVals.get("refMemKey");
                    // refMemKey names one entry of the rule's right members; this branch only
                    // records the periods that the function really reads and does not itself
                    // decide on a cycle.
                    if (refMemKey instanceof String) {
                        String refMemKeyStr = (String) refMemKey;
                        Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
                        Map<String, Set<String>> rightMembersMap = rightMembers.get(refMemKeyStr);
                        if (rightMembersMap != null && rightMembersMap.size() > 0) {
                            //複製原始的右侧 备份
                            Map<String, Set<String>> oriRightMembersMap = new HashMap<>(16);
                            // Copied so that replacing the period entry below leaves the rule's
                            // own right-member map unchanged.
                            oriRightMembersMap.putAll(rightMembersMap);
                            //取左侧期间成员
                            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
                            Set<String> memberNums = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                            // With no period on the left side, all level-2 BudgetPeriod members
                            // are used as the base periods.
                            if (CollectionUtils.isEmpty(memberNums)) {
                                memberNums = modelCache.getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), 2).stream().filter(e -> e.getLevel() == 2).map(Member::getNumber).collect(Collectors.toSet());
                            }
                            //取出所有的本年成员（参考时间段计算时在公式时间值处理的逻辑）
                            Set<String> bpSet = RuleFunctionUtils.getYearValueBpNumberSet(modelCache, allVals, memberNums);
                            //获取左侧任意1个指标
                            String metMemNum = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
                            // 找到成员
                            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metMemNum);
                            // 判断成员是否汇总
                            if (metMember != null && metMember.hasAgg()) {
                                // For an aggregated metric, each year-value period is widened to
                                // all members in its RangeEnum.ALL range, so parent periods also
                                // bring their descendants.
                                Set<String> newSet = Sets.newHashSetWithExpectedSize(bpSet.size());
                                bpSet.forEach(e -> newSet.addAll(modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, e, RangeEnum.ALL.getIndex()).stream().map(Member::getNumber).collect(Collectors.toSet())));
                                //使用全量数据
                                oriRightMembersMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newSet);
                            } else {
                                // A non-aggregated metric keeps just the period numbers computed
                                // for the function.
                                oriRightMembersMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpSet);
                            }
                            //最终使用到的右侧期间成员
                            ruleDto.getOriRightMembers().put(refMemKeyStr, oriRightMembersMap);
                        }
                    }
                    //2.2 报表引用 科目的相关性
                    //判断上年偏移值 只有0，才需要判断循环引用
                    if (Integer.parseInt((String) allVals.get("yearoffset")) != 0) {
                        continue;
                    }
                    String account = (String) allVals.get("account");
                    FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
                    //报表右侧成员取refDimMembers中取引用的科目
                    List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
                    // Starts as circular and turns false as soon as one referenced dimension has a
                    // non-empty left set that lacks the referenced member. For example, left
                    // Account {A1} against referenced Account A2 is not circular. A dimension
                    // missing from the left side counts as a match.
                    boolean isCircle = true;
                    for (DimMemberPojo dimMemberPojo : refDimMembers) {
                        Set<String> members = ruleDto.getLeftMembers().get(dimMemberPojo.getDimNumber());
                        //如果左侧有值，且这个值不等于右侧的值，则不需要判断循环依赖
                        if (members != null && !members.isEmpty() && !members.contains(dimMemberPojo.getNumber())) {
                            isCircle = false;
                            break;
                        }
                    }
                    //2.3 将左侧的期间成员 和函数中的成员，计算后分析是否有交集
                    String specifiedperiod = (String) allVals.get("specifiedperiod");
                    PeriodEnum periodEnum = PeriodEnum.getEnumByKey(specifiedperiod);
                    Set<String> periods = ruleDto.getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    boolean anyMatch;
                    // No left period means the rule covers every period, so an overlap is assumed.
                    // An empty (non-null) set goes through the switch, and only Y counts as an
                    // overlap there.
                    if (periods == null) {
                        anyMatch = true;
                    } else {
                        // Half-years and quarters match when any left period number contains the
                        // key of one of their months. For example, Q2 matches a left period whose
                        // number contains the M05 key. Y always matches.
                        switch (periodEnum) {
                            case Y:
                                anyMatch = true;
                                break;

                            case HF1:
                                anyMatch = periods.stream().anyMatch(x ->
                                        x.contains(PeriodEnum.M01.getKey()) || x.contains(PeriodEnum.M02.getKey())
                                                || x.contains(PeriodEnum.M03.getKey()) || x.contains(PeriodEnum.M04.getKey())
                                                || x.contains(PeriodEnum.M05.getKey()) || x.contains(PeriodEnum.M06.getKey()));
                                break;
                            case HF2:
                                anyMatch = periods.stream().anyMatch(x -> x.contains(PeriodEnum.M07.getKey())
                                        || x.contains(PeriodEnum.M08.getKey()) || x.contains(PeriodEnum.M09.getKey())
                                        || x.contains(PeriodEnum.M10.getKey()) || x.contains(PeriodEnum.M11.getKey())
                                        || x.contains(PeriodEnum.M12.getKey()));
                                break;
                            case Q1:
                                anyMatch = periods.stream().anyMatch(x -> x.contains(PeriodEnum.M01.getKey())
                                        || x.contains(PeriodEnum.M02.getKey()) || x.contains(PeriodEnum.M03.getKey()));
                                break;
                            case Q2:
                                anyMatch = periods.stream().anyMatch(x -> x.contains(PeriodEnum.M04.getKey())
                                        || x.contains(PeriodEnum.M05.getKey()) || x.contains(PeriodEnum.M06.getKey()));
                                break;
                            case Q3:
                                anyMatch = periods.stream().anyMatch(x -> x.contains(PeriodEnum.M07.getKey())
                                        || x.contains(PeriodEnum.M08.getKey()) || x.contains(PeriodEnum.M09.getKey()));
                                break;
                            case Q4:
                                anyMatch = periods.stream().anyMatch(x -> x.contains(PeriodEnum.M10.getKey())
                                        || x.contains(PeriodEnum.M11.getKey()) || x.contains(PeriodEnum.M12.getKey()));
                                break;
                            case M01:
                            case M02:
                            case M03:
                            case M04:
                            case M05:
                            case M06:
                            case M07:
                            case M08:
                            case M09:
                            case M10:
                            case M11:
                            case M12:
                            // Single months and any other value match only when a left period
                            // contains that period's own key.
                            default:
                                anyMatch = periods.stream().anyMatch(x -> x.contains(periodEnum.getKey()));
                                break;
                        }
                    }
                    //2.4 期间有交集且科目一致时存在循环依赖
                    if (anyMatch && isCircle) {
                        throw new KDBizException(
                                ResManager.loadResFormat("规则“%1”存在循环依赖。", "RuleGraphService_4",
                                        "epm-eb-business", ruleDto.getNumber()));
                    }
                }
            } catch (KDBizException e) {
                log.error("yearValue fun is error:", e);
                errorMsg.add(e.getMessage());
            }
            // Errors are checked after each rule, so the first rule that yields an error stops the
            // loop, and later rules are not examined.
            if (errorMsg.isEmpty()) {
                continue;
            }
            StringBuilder msgString = new StringBuilder();
            for (String msg : errorMsg) {
                msgString.append(msg);
            }
            // All collected messages are joined with no separator and passed through loadResFormat
            // as a single text.
            throw new KDBizException(ResManager.loadResFormat(msgString.toString(), "RuleGraphService_42", "epm-eb-business"));
        }
    }


    /**
     * 获取图的所有入度为0的节点
     *
     * @param graph
     * @return
     */
    public Set<GraphNode> getZeroNodes(Graph<GraphNode> graph) {
        // Returns nodes with no incoming edge. In a graph where every node lies on a cycle, the
        // result is empty.
        return graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
    }

    /**
     * 查询某个模板下匹配到的规则以及关联侧翼规则
     *
     * @param templateNodes
     * @param graph
     * @return
     */
    public MutableGraph<GraphNode> getSyncGraph(Collection<GraphNode> templateNodes, MutableGraph<GraphNode> graph,
                                                RuleTemplateInfo ruleTemplateInfo, List<RuleDto> allEnableRule, IModelCacheHelper modelCache) {
        // No matched template rules gives an empty graph rather than an error.
        if (CollectionUtils.isEmpty(templateNodes)) {
            return initEmptyGraph();
        }
        // 获取图的反转图，用于从任意节点向上查找前序。例如计算指定节点的子图，或者判断入度为0是否符合某个模板范围。
        Graph<GraphNode> transpose = Graphs.transpose(graph);
        log.info("反转图transposeGraph:" + transpose);
        // The template nodes, all their predecessors and one level of flank rules around each of
        // them.
        MutableGraph<GraphNode> subTransposeGraph = getSubGraphForStarNode(templateNodes, transpose, allEnableRule);
        // --------
        // 求子图中入度为0，且是否在需要同步的模板范围内
        Set<GraphNode> filterNodes = Sets.newHashSet();
        // Without a template scope, filterNodes stays empty, and the method returns an empty
        // graph.
        if (ruleTemplateInfo != null && ruleTemplateInfo.getTemplateScope() != null) {
            // 模板可能包括自定义维
            List<String> dimNumbers = modelCache.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // Collectors.toMap without a merge function throws IllegalStateException when two
            // enabled rules share an id.
            Map<Long, RuleDto> ruleMap = allEnableRule.stream().collect(Collectors.toMap(RuleDto::getId, e -> e));
            Map<String, Set<String>> templateScope = ruleTemplateInfo.getTemplateScope();
            // Pruning works on a copy, so subTransposeGraph stays intact for the second star
            // computation below.
            MutableGraph<GraphNode> tempGraph = Graphs.copyOf(subTransposeGraph);
            // Peels the transposed copy from rules that have no successor left in the original
            // direction. When such a rule's left members fall inside the template scope, it and
            // all its predecessors are kept and removed together; otherwise only the rule itself
            // is removed. The copy is expected to contain a zero-in-degree node on each pass.
            while (!tempGraph.nodes().isEmpty()) {
                Set<GraphNode> zeroNodes = getZeroNodes(tempGraph);
                GraphNode zNode = zeroNodes.iterator().next();
                RuleDto nodeRule = ruleMap.get(zNode.getNodeId());
                boolean relate = RuleRelationService.getInstance().checkRelate(nodeRule.getLeftMembers(), templateScope, dimNumbers);
                if (relate) {
                    // 图的节点的后继
                    Set<GraphNode> reachableNodes = Graphs.reachableNodes(tempGraph, zNode);
                    // 添加节点
                    filterNodes.addAll(reachableNodes);
                    // 剪枝，移除该节点及可达的节点
                    tempGraph.removeNode(zNode);
                    // reachableNodes includes zNode itself, and it has already been removed;
                    // Guava's removeNode just returns false for a missing node.
                    reachableNodes.forEach(tempGraph::removeNode);
                } else {
                    // 只移除节点
                    tempGraph.removeNode(zNode);
                }
            }
        }
        // --------
        // 求子图的后继子图
        MutableGraph<GraphNode> filterGraph = getSubGraphForStarNode(filterNodes, subTransposeGraph, allEnableRule);
        // 转置符合模板条件的图
        return Graphs.copyOf(Graphs.transpose(filterGraph));
    }


    /**
     * 初始化空图
     *
     * @return
     */
    public MutableGraph<GraphNode> initEmptyGraph() {
        // Self loops are disallowed, so any putEdge from a node to itself is rejected by Guava
        // with IllegalArgumentException.
        return GraphBuilder.directed().allowsSelfLoops(false).build();
    }

    /**
     * 计算起始节点星形分布的（可达 + 侧翼）子图
     *
     * @param nodes
     * @param graph
     * @return
     */
    public MutableGraph<GraphNode> getSubGraphForStarNode(Collection<GraphNode> nodes, Graph<GraphNode> graph, List<RuleDto> rules) {
        // Duplicate rule ids keep the first DTO.
        Map<Long, RuleDto> ruleMap = rules.stream().collect(Collectors.toMap(RuleDto::getId, e -> e, (v1, v2) -> v1));
        // 找到所有的侧翼规则，索引为规则id，值为偏移子列表
        Map<Long, Set<Long>> offsetMap = Maps.newHashMap();
        for (RuleDto ruleDto : rules) {
            // A blank offset string splits to an empty array and adds no entry.
            String[] split = StringUtils.split(ruleDto.getOffSuccessors(), ",");
            if (split.length > 0) {
                offsetMap.put(ruleDto.getId(), Arrays.stream(split).map(Long::parseLong).collect(Collectors.toSet()));
            }
        }
        // Inverse of offsetMap. For example, rule 1 with offsets {3, 4} gives 3 → {1} and 4 → {1}.
        Map<Long, Set<Long>> beOffsetMap = Maps.newHashMap();
        for (Map.Entry<Long, Set<Long>> entry : offsetMap.entrySet()) {
            Long ruleId = entry.getKey();
            Set<Long> offsetRuleIds = entry.getValue();
            for (Long offId : offsetRuleIds) {
                Set<Long> beOffSets = beOffsetMap.computeIfAbsent(offId, v -> Sets.newHashSet());
                beOffSets.add(ruleId);
            }
        }

        Set<GraphNode> nodeSet = new HashSet<>(16);
        for (GraphNode node : nodes) {
            // 图的节点的后继
            Set<GraphNode> reachableNodes = Graphs.reachableNodes(graph, node);
            // 添加节点
            nodeSet.addAll(reachableNodes);

            // 遍历每个后继的侧翼，广度遍历1层，需要从RuleDto获取ruleNumber
            for (GraphNode reachableNode : reachableNodes) {
                // 引用的侧翼
                Set<Long> offsetRules = offsetMap.get(reachableNode.getNodeId());
                if (offsetRules != null) {
                    for (Long offsetRule : offsetRules) {
                        RuleDto offRule = ruleMap.get(offsetRule);
                        // The node is built from the rule's id and number, so it only matches a
                        // graph node through GraphNode equality. inducedSubgraph requires every
                        // collected node to exist in graph.
                        nodeSet.add(new GraphNode(offRule.getId(), offRule.getNumber()));
                    }
                }
                // 被引用的侧翼：侧翼的偏移列表中包含该节点时，也加入子图
                offsetRules = beOffsetMap.get(reachableNode.getNodeId());
                if (offsetRules != null) {
                    for (Long offsetRule : offsetRules) {
                        RuleDto offRule = ruleMap.get(offsetRule);
                        nodeSet.add(new GraphNode(offRule.getId(), offRule.getNumber()));
                    }
                }
            }
        }
        // 返回导出子图
        return Graphs.inducedSubgraph(graph, nodeSet);
    }


    /**
     * 根据特定的业务模型获取规则依赖图
     *
     * @param bizmodelId 业务模型ID
     * @return 返回指定业务模型下的图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(long bizmodelId) {
        RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId);
        // No cached rules gives an empty graph, whereas the list overload below throws on an empty
        // list.
        if (CollectionUtils.isEmpty(ruleCacheContext.getRuleDtoList())) {
            return initEmptyGraph();
        }
        return getDagGraphByBizmodel(ruleCacheContext.getRuleDtoList());
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> ruleDtos) {
        if (CollectionUtils.isEmpty(ruleDtos)) {
            throw new KDBizException(ResManager.loadKDString("规则列表不能为空。", "RuleGraphService_0", "epm-eb-business"));
        }
        // Only the stored plain successors become edges; stored offset successors are ignored
        // here.
        List<GraphNode> nodes = getAdjNodeList(ruleDtos);
        Long modelId = ruleDtos.get(0).getModelId();
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        return buildDagGraph(nodes);
    }

    public List<GraphNode> buildAdjNodeList(List<RuleDto> ruleDtos, IModelCacheHelper modelCache, AccountRelationTester accountRelationTester) {

        // 创建线程安全的集合来保存有向图生成的gragh节点
        ConcurrentHashSet<GraphNode> nodes = new ConcurrentHashSet();

        // Maps rule id → (right-member key → whether any right member is a non-leaf), for use by
        // isRuleSuccessor.
        Map<Long, Map<String, Boolean>> ruleRightMemberNotLeafMap = new HashMap<>(16);

        // 获取每个规则右侧的非叶子节点范围
        for (RuleDto ruleDto : ruleDtos) {
            LeafFeature leafFeature = ruleDto.getLeafFeature();
            // Rules whose leaf feature is NOTLEAF or ALL get no entry in the map.
            if (leafFeature == LeafFeature.NOTLEAF || leafFeature == LeafFeature.ALL) {
                continue;
            }
            Map<String, Long> viewMap = ruleDto.getViewMap();
            Map<String, Boolean> rightMemberNotLeafMap = new HashMap<>(16);
            Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
            Map<String, Map<String, Set<String>>> oriRightMembers = ruleDto.getOriRightMembers();
            for (Map.Entry<String, Map<String, Set<String>>> entry : rightMembers.entrySet()) {
                String memberKey = entry.getKey();
                Map<String, Set<String>> nextRightMember = entry.getValue();
                //替换原始的右侧
                if (oriRightMembers.containsKey(memberKey)) {
                    nextRightMember = oriRightMembers.get(memberKey);
                }
                boolean isNotLeaf = false;
                for (Map.Entry<String, Set<String>> setEntry : nextRightMember.entrySet()) {
                    String dimNumber = setEntry.getKey();
                    Set<String> members = setEntry.getValue();
                    // A dimension without a view id is looked up with view 0.
                    List<Member> _members = modelCache.getMembers(dimNumber, viewMap.getOrDefault(dimNumber, 0L), members);
                    for (Member member : _members) {
                        // One non-leaf member is enough, so both loops stop at the first one
                        // found.
                        if (!member.isLeaf()) {
                            isNotLeaf = true;
                            break;
                        }
                    }
                    if (isNotLeaf) {
                        break;
                    }
                }
                rightMemberNotLeafMap.put(memberKey, isNotLeaf);
            }
            ruleRightMemberNotLeafMap.put(ruleDto.getId(), rightMemberNotLeafMap);
        }

        List<RuleDto> modRules = ruleDtos;

        // 变更的规则少于20条时，只计算变更规则与全量规则之间的前后继关系
        if (accountRelationTester.isInit()
                && CollectionUtils.isNotEmpty(accountRelationTester.getCurrentRule())
                && accountRelationTester.getCurrentRule().size() < 20) {
            modRules = ruleDtos.stream().filter(e -> accountRelationTester.getCurrentRule().contains(e.getId())).collect(Collectors.toList());
            // The first pass treats the changed rules as predecessors and finds their successors
            // among all rules; the second pass treats every rule as a predecessor, but only
            // against the changed rules, which finds the edges that lead into the changed rules.
            buildAdjNode(modRules, ruleDtos, modelCache, accountRelationTester, nodes, ruleRightMemberNotLeafMap);
            // Both passes add into the same node set, which is keyed by node id (GraphNode equality).
            // A rule in both lists is built again here as a second GraphNode, but the set keeps
            // the copy from the first pass and silently drops this one, so buildDagGraph never
            // sees a duplicate id from here.
            buildAdjNode(ruleDtos, modRules, modelCache, accountRelationTester, nodes, ruleRightMemberNotLeafMap);
            // 未变更规则之间的已存后继关系保持不变，需要合并回节点
            Map<Long, RuleDto> storedRuleMap = ruleDtos.stream().collect(Collectors.toMap(RuleDto::getId, e -> e, (v1, v2) -> v1));
            // delPredecessor has already blanked the stored lists of changed rules and removed
            // changed ids from the others. Merging therefore keeps old edges between unchanged
            // rules and adds only fresh edges to and from changed rules; for example, stored "3,7"
            // on rule 8 plus a fresh successor 5 gives {3, 5, 7}.
            for (GraphNode node : nodes) {
                RuleDto stored = storedRuleMap.get(node.getNodeId());
                // Nodes with no matching rule in ruleDtos keep only their freshly computed lists.
                if (stored == null) {
                    continue;
                }
                if (StringUtils.isNotBlank(stored.getSuccessors())) {
                    for (String su : StringUtils.split(stored.getSuccessors(), ",")) {
                        node.addSuccessor(Long.parseLong(su));
                    }
                }
                if (StringUtils.isNotBlank(stored.getOffSuccessors())) {
                    for (String su : StringUtils.split(stored.getOffSuccessors(), ",")) {
                        node.addOffsetSuccessor(Long.parseLong(su));
                    }
                }
            }
        } else {
            // Full mode: every rule is compared with every rule, and stored lists are not
            // consulted.
            buildAdjNode(modRules, ruleDtos, modelCache, accountRelationTester, nodes, ruleRightMemberNotLeafMap);
        }

        // 将不会成环的侧翼后继转为后继
        resetOffsetSuccessor2Successor(nodes, ruleDtos, modelCache);
        return new ArrayList<>(nodes);
    }

    /**
     *
     * @param modRules 迭代的主规则
     * @param ruleDtos  原始全量规则
     * @param modelCache 模型缓存
     * @param accountRelationTester  相关性对象
     * @param nodes 自规则和主规则依存关系
     * @param ruleRightMemberNotLeafMap 右侧成员为非叶子节点的
     */
    private void buildAdjNode(List<RuleDto> modRules, List<RuleDto> ruleDtos, IModelCacheHelper modelCache, AccountRelationTester accountRelationTester, ConcurrentHashSet<GraphNode> nodes,  Map<Long, Map<String, Boolean>>  ruleRightMemberNotLeafMap) {
        // Shared by all tasks so that failures from every thread are reported together.
        ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet(16);
        // One count per submitted task; each task counts down in finally, so await returns even
        // when tasks fail.
        CountDownLatch latch = new CountDownLatch(modRules.size());
        // The caller's trace id is copied into each pool thread so that log lines stay linked to
        // the request.
        String traceId = RequestContext.getOrCreate().getTraceId();
        List<String> dimNumbers = modelCache.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (RuleDto preNode : modRules) {
            EpmThreadPools.RULE_HANDLE_POOL.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                // 创建节点
                GraphNode preGraphNode = new GraphNode(preNode.getId(), preNode.getNumber(), preNode.getName());
                try {
                    // 循环节点建立相应的图关系映射
                    for (RuleDto nextNode : ruleDtos) {
                        // As used here, Integer.MAX_VALUE means the rules are unrelated, 0 means
                        // nextNode is a plain successor, and any other value makes it an offset
                        // successor.
                        int isSuccessor = RuleRelationService.getInstance().isRuleSuccessor(preNode, nextNode, dimNumbers, ruleRightMemberNotLeafMap);
                        if (isSuccessor == Integer.MAX_VALUE) {
                            continue;
                        }
                        if (isSuccessor == 0) {
                            // A rule that depends on itself is ignored when skipSelf is set;
                            // otherwise it is reported as a cycle.
                            if (!preNode.getId().equals(nextNode.getId())) {
                                // 将其加入图
                                preGraphNode.addSuccessor(nextNode.getId());
                            } else {
                                //依赖自身且不可跳过自身的规则视为循环依赖
                                if (!preNode.isSkipSelf()) {
                                    throw new KDBizException(ResManager.loadResFormat("规则“%1”存在循环依赖。", "RuleGraphService_4",
                                            "epm-eb-business", preNode.getNumber()));
                                }
                            }
                        } else {
                            // Offset successors may include the rule itself;
                            // resetOffsetSuccessor2Successor skips that self entry.
                            preGraphNode.addOffsetSuccessor(nextNode.getId());
                        }
                    }
                    // 全部中的某一个节点扫描完毕，则读出来进行添加
                    nodes.add(preGraphNode);
                } catch (Exception e) {
                    log.error("业务规则处理后继出错", e);
                    errorMsg.add(e.getMessage());
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // Waits for every task; an interrupt is converted into a KDBizException.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business"));
        }
        if (errorMsg.isEmpty()) {
            return;
        }
        StringBuilder msgString = new StringBuilder();
        for (String msg : errorMsg) {
            msgString.append(msg);
        }
        // All messages are joined with no separator into one exception, raised only after every
        // task has finished.
        throw new KDBizException(ResManager.loadResFormat(msgString.toString(), "RuleGraphService_42", "epm-eb-business"));
    }


    /**
     * Clears the stored lists of changed rules and removes every changed id from the other rules'
     * lists. For example, rule 8 with successors "3,5,7" and changed set {5} becomes "3,7".
     */
    private void delPredecessor(List<RuleDto> ruleDtos, Set<Long> currRules) {
        for (RuleDto r : ruleDtos) {
            if (currRules.contains(r.getId())) {
                r.setSuccessors("");
                r.setOffSuccessors("");
                continue;
            }
            String[] split = StringUtils.split(r.getSuccessors(), ",");
            if (split.length > 0) {
                String exclude = Arrays.stream(split).map(Long::parseLong).filter(e -> !currRules.contains(e)).map(String::valueOf).collect(Collectors.joining(","));
                r.setSuccessors(exclude);
            }
            // 偏移列表再去对比一次
            split = StringUtils.split(r.getOffSuccessors(), ",");
            if (split.length > 0) {
                String exclude = Arrays.stream(split).map(Long::parseLong).filter(e -> !currRules.contains(e)).map(String::valueOf).collect(Collectors.joining(","));
                r.setOffSuccessors(exclude);
            }
        }

    }

    private AccountRelationTester filterRelationRule(List<RuleDto> ruleList, Set<Long> currRules) {
        // The partial-update switch is read for the model of the first rule; getGraphNodes only
        // calls this method after finding at least one enabled rule.
        boolean partSwitch = ParamQueryServiceHelper.getBoolean(ruleList.get(0).getModelId(), ParamEnum.BG019);
        // With the switch off, the tester is uninitialised and buildAdjNodeList uses full mode.
        if (!partSwitch) {
            return new AccountRelationTester(false);
        }
        if (CollectionUtils.isNotEmpty(currRules)) {
            AccountRelationTester accountRelationTester = new AccountRelationTester(true);
            // Stored lists are pruned even when 20 or more rules changed; full mode then ignores
            // those lists anyway.
            delPredecessor(ruleList, currRules);
            accountRelationTester.setCurrentRule(new HashSet<>(currRules));
            return accountRelationTester;
        }
        return new AccountRelationTester(false);
    }

    /**
     * 将侧翼后继中不会成环的规则转为后继，并更新图
     *
     * @param nodes 原始图
     */
    private void resetOffsetSuccessor2Successor(Set<GraphNode> nodes, List<RuleDto> ruleDtos, IModelCacheHelper modelCache) {
        // Built from plain successors only, so offset edges do not take part in the cycle check.
        MutableGraph<GraphNode> graph = buildDagGraph(nodes);
        // ------------------------------
        // 查询该模型是否允许循环依赖
        QFilter qFilter = new QFilter("modelid", "=", modelCache.getModelobj().getId());
        // With no config row for the model, cycles are not allowed, and validCycle runs.
        DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
        boolean allowCycle = false;
        if (obj != null) {
            allowCycle = obj.getBoolean("cyclicswitch");
        }
        if (!allowCycle) {
            // 检查是否出环
            MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
            validCycle(originExeGraph);
        }
        // ------------------------------
        for (GraphNode currNode : nodes) {
            Set<Long> offsetSuccessors = currNode.getOffsetSuccessors();
            if (CollectionUtils.isEmpty(offsetSuccessors)) {
                continue;
            }
            Iterator<Long> ite = offsetSuccessors.iterator();
            while (ite.hasNext()) {
                Long offsetSuccessor = ite.next();
                //不处理自身侧翼
                if (offsetSuccessor.equals(currNode.getNodeId())) {
                    continue;
                }
                // reachableNodes needs this id-only node to match a node in graph by GraphNode
                // equality; Guava rejects a node that is not in the graph.
                GraphNode offNode = new GraphNode(offsetSuccessor);
                // 判断侧翼规则是否是当前规则的后继，如果不是，则移除后继子列表，并将其添加到后继列表中
                Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, offNode);
                // 如果侧翼节点无法达到当前节点，则证明不会成环
                if (!reachNodes.contains(currNode)) {
                    // Changes the node's own successor set, which saveSuccessors later persists.
                    currNode.getSuccessors().add(offsetSuccessor);
                    // 同步更新图
                    if (!currNode.equals(offNode)) {
                        graph.putEdge(currNode, offNode);
                    }
                    // Removes the promoted id from the offset set through the iterator, so it is
                    // not stored in both lists.
                    ite.remove();
                }
            }
        }
    }

    /**
     * 获取图节点
     *
     * @param ruleDtos
     * @return
     */
    private List<GraphNode> getAdjNodeList(List<RuleDto> ruleDtos) {
        // 创建节点
        List<GraphNode> nodes = new ArrayList<>(10);
        // One node per rule with only plain successors; duplicate ids are not merged here, and
        // buildDagGraph rejects them.
        for (RuleDto currRule : ruleDtos) {
            GraphNode node = new GraphNode(currRule.getId(), currRule.getNumber(), currRule.getName());
            String successors = currRule.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                for (String su : StringUtils.split(successors, ",")) {
                    node.addSuccessor(Long.parseLong(su));
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 构建有向图，同时检测是否存在自循环
     *
     * @param nodes 存储的图节点
     * @return 图
     */
    public MutableGraph<GraphNode> buildDagGraph(Collection<GraphNode> nodes) {
        // 初始化空图
        MutableGraph<GraphNode> graph = initEmptyGraph();
        if (CollectionUtils.isEmpty(nodes)) {
            return graph;
        }
        // 创建节点Map, 索引为ruleid，值是图节点
        Map<Long, GraphNode> ruleMap = nodes.stream().collect(Collectors.toMap(GraphNode::getNodeId, e -> e, (v1, v2) -> {
            throw new KDBizException(ResManager.loadKDString("nodes节点列表里面有重复节点。", "RuleGraphService_1", "epm-eb-business"));
        }));
        // 循环维护节点的关系
        for (GraphNode node : nodes) {
            // Nodes are added even without edges, so rules that have no relations still appear in
            // the graph.
            if (!graph.nodes().contains(node)) {
                graph.addNode(node);
            }
            for (Long successorRuleId : node.getSuccessors()) {
                GraphNode n1 = ruleMap.get(successorRuleId);
                // A successor id with no node, for example a rule left out of the list, is logged
                // and skipped.
                if (n1 == null) {
                    log.warn("规则后继节点不存异常。节点id:{}", successorRuleId);
                    continue;
                }
                // Checked before putEdge so that a self successor gives a readable rule message
                // instead of Guava's self-loop rejection.
                if (node.getNodeId().equals(n1.getNodeId())) {
                    throw new KDBizException(ResManager.loadResFormat("规则：%s存在自循环。", "RuleGraphService_2",
                            "epm-eb-business", n1.getNodeNumber()));
                }
                graph.putEdge(node, n1);
            }
        }
        // Copied before it is returned, so the caller gets a separate mutable graph.
        MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
        log.info("graph创建成功:" + originExeGraph);
        return originExeGraph;
    }


    /**
     * 验证图中是否存在循环依赖
     *
     * @param graph
     */
    public void validCycle(MutableGraph<GraphNode> graph) {
        // Guava's hasCycle avoids the pairwise search below on acyclic graphs.
        if (!Graphs.hasCycle(graph)) {
            return;
        }
        // A node is on a cycle when some other node it reaches can reach it back; the first such
        // node found is reported.
        for (GraphNode node : graph.nodes()) {
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, node);
            for (GraphNode reachNode : reachNodes) {
                // The reachable set always contains the node itself, which says nothing about a
                // cycle.
                if (reachNode.equals(node)) {
                    continue;
                }
                Set<GraphNode> subReachNodes = Graphs.reachableNodes(graph, reachNode);
                if (subReachNodes.contains(node)) {
                    // 规则形成循环依赖
                    List<GraphNode> pathList = new ArrayList<>(10);

                    getCyclePath(graph, node, node, pathList);

                    // Joins the rule numbers along the loop, for example "R1->R2->R3->R1", with
                    // the start repeated at the end.
                    String pathStr = pathList.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining("->"));
                    throw new KDBizException(ResManager.loadResFormat("规则“%1”存在循环依赖。", "RuleGraphService_4",
                            "epm-eb-business", pathStr));
                }
            }
        }
    }


    /**
     * 获取从起始节点出发并回到起始节点的环路径。
     *
     * @param graph
     * @param originNode
     * @param nextStartNode
     * @param pathList
     */
    public void getCyclePath(MutableGraph<GraphNode> graph, GraphNode originNode,
                             GraphNode nextStartNode, List<GraphNode> pathList) {
        // Walks one step at a time toward the origin: it stops when a direct successor is the
        // origin, and otherwise follows the first successor that can still reach the origin and is
        // not already on the path.
        pathList.add(nextStartNode);
        Set<GraphNode> successors = graph.successors(nextStartNode);
        if (successors.contains(originNode)) {
            pathList.add(originNode);
            return;
        }
        for (GraphNode successor : successors) {
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, successor);
            if (reachNodes.contains(originNode) && !pathList.contains(successor)) {
                getCyclePath(graph, originNode, successor, pathList);
                break;
            }
        }
    }


    /**
     * Groups root nodes whose reachable sets overlap into one entry, keyed by the root that
     * absorbed the others. For example, roots A {A, C}, B {B, C} and D {D} give A → {A, B, C} and
     * D → {D}.
     */
    public Map<GraphNode, Set<GraphNode>> getChildGraphNodesMap(MutableGraph<GraphNode> graph) {
        if (graph == null || graph.nodes().isEmpty()) {
            return Collections.emptyMap();
        }
        List<GraphNode> zeroNodeList = new ArrayList<>(16);
        Map<GraphNode, Set<GraphNode>> reachableNodesMap = new HashMap<>(16);
        // Zero-in-degree nodes act as roots, and each reachable set includes the root itself.
        Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(graph);
        for (GraphNode zeroNode : zeroNodes) {
            Set<GraphNode> reachableNodes = Graphs.reachableNodes(graph, zeroNode);
            reachableNodesMap.put(zeroNode, reachableNodes);
            zeroNodeList.add(zeroNode);
        }

        Map<GraphNode, Set<GraphNode>> resultNodesMap = new HashMap<>(16);
        Set<GraphNode> hasIntersectionNodes = new HashSet<>(16);
        for (int i = 0; i < zeroNodeList.size(); i++) {

            GraphNode zeroNode = zeroNodeList.get(i);

            // A root already merged into another group is skipped, both as an owner here and as a
            // candidate below.
            if (hasIntersectionNodes.contains(zeroNode)) {
                continue;
            }

            Set<GraphNode> graphNodes = reachableNodesMap.get(zeroNode);

            // The reachable set is copied, so merging into it leaves reachableNodesMap unchanged.
            Set<GraphNode> resultNodes = resultNodesMap.computeIfAbsent(zeroNode, k -> new HashSet<>(graphNodes));
            for (int j = 0; j < zeroNodeList.size(); j++) {
                GraphNode _zeroNode = zeroNodeList.get(j);
                if (_zeroNode.equals(zeroNode)) {
                    continue;
                }
                if (hasIntersectionNodes.contains(_zeroNode)) {
                    continue;
                }
                // Compares against a root's merged group when it has one, and against its plain
                // reachable set otherwise.
                Set<GraphNode> _graphNodes = resultNodesMap.getOrDefault(_zeroNode,
                        reachableNodesMap.get(_zeroNode));

                // When they overlap, the candidate's nodes are absorbed, the candidate is marked
                // as merged, and its own entry is dropped.
                if (resultNodes.stream().anyMatch(_graphNodes::contains)) {
                    resultNodes.addAll(_graphNodes);
                    hasIntersectionNodes.add(_zeroNode);
                    resultNodesMap.remove(_zeroNode);
                }

            }
        }

        // Only roots that were never absorbed remain as keys.
        return resultNodesMap;
    }

}
