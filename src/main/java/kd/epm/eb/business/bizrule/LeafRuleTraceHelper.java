/*
 * Traces which rules a starting cell scope triggers and returns that slice of the context's rule
 * graph. The public findRuleToGraph matches every rule against the starting left scope through
 * matchRules. It seeds the context's execution graph with the matches and then walks depth-first:
 * findRightRules turns a rule's right-hand references into new scopes, matchRules finds the rules
 * those scopes hit, and the private findRuleToGraph adds the ones not yet seen. All steps share
 * one LeafRuleTraceContext. Its beMatchRules must be set before matchRules runs, and its execGraph
 * keeps growing across calls on the same context.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

import org.apache.commons.lang3.StringUtils;

public class LeafRuleTraceHelper {

	/**
	 * beMatchRules is set first because matchRules iterates that field directly, and it is null
	 * after construction.
	 */
	public static MutableGraph<GraphNode> findRuleToGraph(LeafRuleTraceContext traceRuleContext) {
		/**总规则范围*/
		traceRuleContext.setBeMatchRules(traceRuleContext.getAllRules());
		/**匹配出第一层左范围的规则*/
		List<RuleNodeBo> matchRules = matchRules(traceRuleContext, traceRuleContext.getLeftScope());

		/**规则执行图*/
		MutableGraph<RuleNodeBo> execGraph = traceRuleContext.getExecGraph();
		// First-layer matches become the roots. They are added without the duplicate check the
		// recursion applies, and none of them gets an incoming edge.
		for (RuleNodeBo rule : matchRules) {
			execGraph.addNode(rule);
		}
		/**递归遍历*/
		for (RuleNodeBo rule : matchRules) {
			// Roots are expanded one after another. A rule already reached from an earlier root,
			// or one that is itself a root, is not added again, so a later root may add nothing.
			findRuleToGraph(traceRuleContext, rule);
		}
		/**从执行图中构造子图*/
		Set<GraphNode> nodeSet = new HashSet<>(16);
		// Only the nodes of the execution graph are used here; its edges are dropped, and each
		// rule is reduced to a GraphNode of its id and number.
		for(RuleNodeBo node : execGraph.nodes()){
			nodeSet.add(new GraphNode(node.getRuleDto().getId(), node.getRuleDto().getNumber()));
		}
		MutableGraph<GraphNode> graph = traceRuleContext.getGraph();
		// Guava's inducedSubgraph returns a new graph holding these nodes and every edge of the
		// context graph between them. The result's edges therefore come from the context graph,
		// not from the trace. Each GraphNode must equal a node of that graph, since successors are
		// looked up there.
		return Graphs.inducedSubgraph(graph, nodeSet);
	}

	/**
	 * 递归构造图
	 * @param traceRuleContext 常量，贯穿整个递归的上下文
	 * @param currRule 当前递归到的规则
	 */
	private static void findRuleToGraph(LeafRuleTraceContext traceRuleContext, RuleNodeBo currRule) {
		/*** 找出当前节点的右范围跳转到的规则*/
		List<RuleNodeBo> rightRules = findRightRules(traceRuleContext, currRule);
		// A rule with no right items, or whose right scopes match nothing, ends its branch here.
		if (rightRules.isEmpty()) {
			return;
		}

		/*** 已在执行图中的相同规则只保留一个，防止死循环*/
		MutableGraph<RuleNodeBo> graph = traceRuleContext.getExecGraph();
		Set<RuleNodeBo> nodes = graph.nodes();
		for (RuleNodeBo rightRule : rightRules) {
			// ruleId is the rule's id as text, as built in matchRules.
			String ruleId = rightRule.getRuleId();
			// 以ruleId作为开头的节点组
			Set<RuleNodeBo> sameRules = nodes.stream().filter(e -> StringUtils.startsWith(e.getRuleId(), ruleId))
					.collect(Collectors.toSet());
			// An existing node counts as the same rule when its ruleId begins with this ruleId.
			// Skipping such rules bounds the recursion by the number of rules and keeps each rule
			// at one node with at most one incoming edge. It also skips the current rule itself,
			// so the graph, which forbids self-loops, never receives an edge from a node to
			// itself.
			if (!sameRules.isEmpty()) {
				continue;
			}
			// The node and edge are added before recursing, so deeper calls already see this rule
			// as present.
			graph.addNode(rightRule);
			/***边:start指向end,这里就是当前节点指向右节点 */
			graph.putEdge(currRule, rightRule);
			/***递归*/
			findRuleToGraph(traceRuleContext, rightRule);
		}
	}

	/**
	 * 根据当前规则的右范围匹配出跳转到的规则
	 * @param traceRuleContext
	 * @param currRule
	 * @return
	 */
	private static List<RuleNodeBo> findRightRules(LeafRuleTraceContext traceRuleContext, RuleNodeBo currRule) {
		// Matches from all right items are concatenated; the same rule can appear more than once
		// when several items reach it.
		List<RuleNodeBo> rightRules = Lists.newArrayList();

		RuleDto ruleDto = currRule.getRuleDto();
		Map<String, Set<String>> leftScope = ruleDto.getLeftMembers();
		// leftCalcScope is the narrowed scope this rule was matched with, which is the exeScope
		// built in matchRules.
		Map<String, Set<String>> leftCalcScope = currRule.getCalcRequest().getMemberInfo();

		IModelCacheHelper modelCache = traceRuleContext.getModelCache();

		List<RuleRightItemDto> ruleRightItemList = ruleDto.getRuleRightItemDto();
		for (RuleRightItemDto rightItemDto : ruleRightItemList) {
			/*** 右节点的规则范围memberKey->维度编码->成员编码*/
			Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
			// The member map is looked up per item by its memberKey. The item's dimensions come
			// from its own dataset, which may differ from the left side's.
			Map<String, Set<String>> refMemberMap = rightMembers.get(rightItemDto.getMemberKey());
			/*** 得到右节点规则的一层范围 维度编码->成员编码*/
			Map<String, Set<String>> rightRuleScope = Maps.newLinkedHashMap();
			Long rightDataSetId = rightItemDto.getDataSetId();
			List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataSetId);
			// Example: with no right-side Entity members and Entity {E1} in the calc scope, the
			// right scope takes {E1}. A dimension found in none of the three maps falls back to
			// its none member alone. Right and calc sets are stored as they are, while the left
			// set is copied.
			for (Dimension dimension : rightDimensionList) {
				/** 优先从规则中取右范围，其次取左计算范围，再取左范围，若都没有取该维度的空成员*/
				String rDimNumber = dimension.getNumber();
				Set<String> rSet = refMemberMap.get(rDimNumber);
				Set<String> lSet = leftScope.get(rDimNumber);
				Set<String> lCSet = leftCalcScope.get(rDimNumber);
				if (rSet != null) {
					rightRuleScope.put(rDimNumber, rSet);
				} else if (lCSet != null) {
					rightRuleScope.put(rDimNumber, lCSet);
				} else if (lSet != null) {
					rightRuleScope.put(rDimNumber, new HashSet<>(lSet));
				} else {
					String noneNumber = modelCache.getDimension(rDimNumber).getNoneNumber();
					rightRuleScope.put(rDimNumber, Collections.singleton(noneNumber));
				}
				// 期间偏移
				if (SysDimensionEnum.BudgetPeriod.getNumber().equals(rDimNumber)
						&& rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0) {
					// For a nonzero offset, the chosen BudgetPeriod set is replaced by a new set
					// of offset members, so the source set is left unchanged. Periods for which
					// getMemberOffset returns null are dropped. If every period is dropped, the
					// empty set makes matchRules reject every rule that lists BudgetPeriod
					// members.
					Set<String> bpSet = rightRuleScope.get(SysDimensionEnum.BudgetPeriod.getNumber());
					Set<String> bpNewSet = Sets.newHashSet();
					for (String bp : bpSet) {
						Member bpMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bp,
								rightItemDto.getPeriodOffset());
						if (bpMember != null) {
							bpNewSet.add(bpMember.getNumber());
						}
					}
					rightRuleScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpNewSet);
				}
			}

			/*** 去匹配右范围对应跳转的规则*/
			List<RuleNodeBo> matchRules = matchRules(traceRuleContext, rightRuleScope);
			rightRules.addAll(matchRules);
		}
		return rightRules;
	}

	/**
	 * 根据范围，从全部规则中匹配有交集的规则
	 * @param traceRuleContext
	 * @param leftScope
	 * @return
	 */
	private static List<RuleNodeBo> matchRules(LeafRuleTraceContext traceRuleContext, Map<String, Set<String>> leftScope) {
		IModelCacheHelper modelCache = traceRuleContext.getModelCache();
		// The field is read directly, so this relies on the public entry having set it.
		List<RuleDto> beMatchRules = traceRuleContext.beMatchRules;
		/*** 匹配到的规则节点*/
		List<RuleNodeBo> ruleList = Lists.newArrayList();
		Set<Long> unMatchSet = Sets.newHashSet();
		for (RuleDto rule : beMatchRules) {
			/*** 总的公式左范围*/
			Map<String, Set<String>> leftMembers = rule.getLeftMembers();
			/*** 在左范围中，匹配规则的范围*/
			Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
			/*** 规则未配置的维度直接采用选中范围，配置了的维度取交集，任一维度无交集则不匹配*/
			for (Map.Entry<String, Set<String>> entry : leftScope.entrySet()) {
				String dimNumber = entry.getKey();
				Set<String> memSet = entry.getValue();
				Set<String> ruleMembers = leftMembers.get(dimNumber);
				// Example: scope Account {A, B} and rule Account {B, C} give exeScope Account {B}.
				// A rule with no Account members takes {A, B} as it is, and a rule with Account
				// {C} fails. Dimensions the rule lists but the scope lacks are not checked.
				if (ruleMembers == null) {
					exeScope.put(dimNumber, memSet);
				} else {
					Set<String> interSet = memSet.stream().filter(ruleMembers::contains).collect(Collectors.toSet());
					if (interSet.isEmpty()) {
						// The break stops checking further dimensions, and unMatchSet is keyed by
						// rule id.
						unMatchSet.add(rule.getId());
						break;
					} else {
						exeScope.put(dimNumber, interSet);
					}
				}
			}

			// exeScope must hold a non-empty Account set, because the dataset id is taken from
			// whichever Account member its iterator yields first.
			if (!unMatchSet.contains(rule.getId())) {
				/** 数据集id取科目成员所属的数据集*/
				Long dsId = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
						exeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
				// Each match carries a calc request limited to this one rule and its narrowed
				// scope, which findRightRules later reads as the left calc scope.
				AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId, exeScope, Collections.singletonList(rule));
				String ruleId = rule.getId().toString();
				ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));
			}
		}
		return ruleList;
	}

	/**
	 * 遍历规则的上下文对象
	 */
	public static class LeafRuleTraceContext {
		/**
		 * 第一层左范围,维度编码->成员编码
		 */
		private Map<String, Set<String>> leftScope;
		/**
		 * 用户设置的所有公式，在该规则一下所能使用的公式设置
		 */
		private List<RuleDto> allRules;
		/**
		 * 总逻辑规则图
		 */
		MutableGraph<GraphNode> graph;
		/**
		 * 模型服务，用于取数
		 */
		private IModelCacheHelper modelCache;
		/**
		 * 深度遍历的过程中的每一层都要重新匹配全部规则，这个变量被顶部的逻辑赋值，每次都是allRules
		 */
		private List<RuleDto> beMatchRules;
		/**
		 * 规则执行图
		 */
		private MutableGraph<RuleNodeBo> execGraph = GraphBuilder.directed().allowsSelfLoops(false).build();

		/**
		 * 一系列的构造传参
		 * @param leftScope
		 * @param allRules
		 * @param graph
		 * @param modelCache
		 */
		public LeafRuleTraceContext(Map<String, Set<String>> leftScope, List<RuleDto> allRules,
									MutableGraph<GraphNode> graph, IModelCacheHelper modelCache) {
			// beMatchRules stays null and execGraph stays empty until the public findRuleToGraph
			// runs.
			this.leftScope = leftScope;
			this.allRules = allRules;
			this.graph = graph;
			this.modelCache = modelCache;
		}

		public List<RuleDto> getAllRules() {
			return allRules;
		}

		public void setAllRules(List<RuleDto> allRules) {
			this.allRules = allRules;
		}

		public IModelCacheHelper getModelCache() {
			return modelCache;
		}

		public void setModelCache(IModelCacheHelper modelCache) {
			this.modelCache = modelCache;
		}

		public MutableGraph<GraphNode> getGraph() {
			return graph;
		}

		public void setGraph(MutableGraph<GraphNode> graph) {
			this.graph = graph;
		}

		public MutableGraph<RuleNodeBo> getExecGraph() {
			return execGraph;
		}

		public void setExecGraph(MutableGraph<RuleNodeBo> execGraph) {
			this.execGraph = execGraph;
		}

		public Map<String, Set<String>> getLeftScope() {
			return leftScope;
		}

		public void setLeftScope(Map<String, Set<String>> leftScope) {
			this.leftScope = leftScope;
		}


		public List<RuleDto> getBeMatchRules() {
			return beMatchRules;
		}

		public void setBeMatchRules(List<RuleDto> beMatchRules) {
			this.beMatchRules = beMatchRules;
		}

	}
}
