/*
 * Builds a directed graph of rule dependencies from a starting scope. findRuleToGraph matches the
 * rules whose left side meets the scope and adds them as nodes first. It then walks each one
 * depth-first: for every right operand, trace works out the scope that operand reads, matches the
 * rules writing into it, and adds an edge from the reader to each writer. It recurses only into
 * nodes not yet in the graph, so each new node is expanded once and cycles stop. All state lives
 * in the context's graph, so one context holds one trace.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * Traces which rules a scope depends on: the rules writing into the scope, then, through their
 * right operands, the rules writing what they read, and so on. An edge goes from a rule to a rule
 * it reads from.
 */
public class RuleTraceHelper {

    /**
     * Adding every starting node before tracing means a starting node found as a writer is not
     * expanded twice; the second loop expands each one once.
     */
    public static MutableGraph<RuleNodeBo> findRuleToGraph(RuleTraceContext ctx) {
        List<RuleNodeBo> matched = matchRules(ctx, ctx.getScope());
        MutableGraph<RuleNodeBo> graph = ctx.getGraph();
        for (RuleNodeBo node : matched) {
            graph.addNode(node);
        }
        for (RuleNodeBo node : matched) {
            trace(ctx, node);
        }
        return graph;
    }

    private static void trace(RuleTraceContext ctx, RuleNodeBo current) {
        MutableGraph<RuleNodeBo> graph = ctx.getGraph();
        for (RuleNodeBo right : findRightRules(ctx, current)) {
            // The graph disallows self loops, and Guava's putEdge would throw
            // IllegalArgumentException for a node pointing to itself.
            if (right.equals(current)) {
                continue;
            }
            // The check must come before addNode, since addNode makes the node present.
            boolean known = graph.nodes().contains(right);
            graph.addNode(right);
            graph.putEdge(current, right);
            if (!known) {
                // Recursion depth grows with the length of the rule chain.
                trace(ctx, right);
            }
        }
    }

    private static List<RuleNodeBo> findRightRules(RuleTraceContext ctx, RuleNodeBo current) {
        List<RuleNodeBo> result = new ArrayList<>(4);
        RuleDto rule = current.getRuleDto();
        Map<String, Set<String>> leftScope = rule.getLeftMembers();
        // The scope this node writes, set by matchRules when the node was made.
        Map<String, Set<String>> calcScope = current.getCalcRequest().getMemberInfo();
        IModelCacheHelper modelCache = ctx.getModelCache();
        for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
            Map<String, Set<String>> ref = rule.getRightMembers().get(item.getMemberKey());
            Map<String, Set<String>> scope = new LinkedHashMap<>(16);
            Set<String> dims = new HashSet<>(calcScope.keySet());
            if (ref != null) {
                dims.addAll(ref.keySet());
            }
            // Each dimension takes, in order: the operand's own members, else the node's written
            // scope, else a copy of the rule's left members. Example: operand Account {A2} and
            // written scope Account {A1}, Entity {E1} give Account {A2}, Entity {E1}.
            for (String dim : dims) {
                Set<String> r = ref == null ? null : ref.get(dim);
                Set<String> c = calcScope.get(dim);
                Set<String> l = leftScope == null ? null : leftScope.get(dim);
                if (r != null) {
                    // The operand's set is put in directly, not copied.
                    scope.put(dim, r);
                } else if (c != null) {
                    scope.put(dim, c);
                } else if (l != null) {
                    scope.put(dim, new HashSet<>(l));
                }
            }
            Integer offset = item.getPeriodOffset();
            String bp = SysDimensionEnum.BudgetPeriod.getNumber();
            // Each budget period is replaced by the member the model cache gives at that offset,
            // and periods with no such member are dropped. If all are dropped, the set is empty.
            // Rules restricting budget period then fail to match, while rules not restricting it
            // still match.
            if (offset != null && offset != 0 && scope.containsKey(bp)) {
                Set<String> shifted = new HashSet<>(8);
                for (String p : scope.get(bp)) {
                    Member m = modelCache.getMemberOffset(bp, p, offset);
                    if (m != null) {
                        shifted.add(m.getNumber());
                    }
                }
                scope.put(bp, shifted);
            }
            // Matches from every operand are appended, so the same rule can appear more than once.
            result.addAll(matchRules(ctx, scope));
        }
        return result;
    }

    /**
     * The rules whose left side meets the scope, each with the part of the scope it writes.
     */
    private static List<RuleNodeBo> matchRules(RuleTraceContext ctx, Map<String, Set<String>> scope) {
        // A dimension missing from a rule's left side passes with the scope's full set. A present
        // one is narrowed to the intersection, and an empty intersection rejects the rule.
        // Example: scope Entity {E1,E2}, Account {A1} against left Entity {E2,E3} gives Entity
        // {E2}, Account {A1}. Dimensions only on the rule's side are not checked, and an empty
        // scope matches every rule.
        List<RuleNodeBo> list = new ArrayList<>(4);
        for (RuleDto rule : ctx.getRules()) {
            Map<String, Set<String>> exeScope = new LinkedHashMap<>(16);
            boolean match = true;
            for (Map.Entry<String, Set<String>> e : scope.entrySet()) {
                Set<String> ruleMembers = rule.getLeftMembers() == null ? null : rule.getLeftMembers().get(e.getKey());
                if (ruleMembers == null) {
                    exeScope.put(e.getKey(), e.getValue());
                    continue;
                }
                Set<String> inter = new HashSet<>(e.getValue());
                inter.retainAll(ruleMembers);
                if (inter.isEmpty()) {
                    match = false;
                    break;
                }
                exeScope.put(e.getKey(), inter);
            }
            if (!match) {
                continue;
            }
            // The request uses the rule's own dataset, not an operand's.
            AlgoCalcRequest request = new AlgoCalcRequest(ctx.getModelCache().getModelobj().getId(), rule.getDataSetId(),
                    exeScope, Collections.singletonList(rule));
            // Every request shares the context's view map object.
            request.setViewMap(ctx.getViewMap());
            // The node id is the rule id as text.
            list.add(new RuleNodeBo(String.valueOf(rule.getId()), rule, request));
        }
        return list;
    }

    /**
     * The scope to trace from, the rules that may take part, and the graph being built.
     */
    public static class RuleTraceContext {

        /**
         * Kept as given, not copied.
         */
        private final Map<String, Set<String>> scope;

        private final List<RuleDto> rules;

        private final IModelCacheHelper modelCache;

        /**
         * Starts empty, and the setter replaces it; requests built afterwards use the new map.
         */
        private Map<String, Long> viewMap = new HashMap<>(8);

        /**
         * Directed, with self loops disallowed; trace skips edges from a node to itself for that
         * reason.
         */
        private final MutableGraph<RuleNodeBo> graph = GraphBuilder.directed().allowsSelfLoops(false).build();

        public RuleTraceContext(Map<String, Set<String>> scope, List<RuleDto> rules, IModelCacheHelper modelCache) {
            this.scope = scope;
            this.rules = rules;
            this.modelCache = modelCache;
        }

        public Map<String, Set<String>> getScope() {
            return scope;
        }

        public List<RuleDto> getRules() {
            return rules;
        }

        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        public Map<String, Long> getViewMap() {
            return viewMap;
        }

        public void setViewMap(Map<String, Long> viewMap) {
            this.viewMap = viewMap;
        }

        public MutableGraph<RuleNodeBo> getGraph() {
            return graph;
        }
    }
}
