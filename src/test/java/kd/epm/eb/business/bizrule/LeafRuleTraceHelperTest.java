/*
 * Saves a model with an Account dimension and members A1 to A4, then traces rules from a cell
 * scope over a hand-built rule graph. The helpers build scopes as maps from dimension number to
 * member sets, and rules that write one left account and read the listed right accounts. The graph
 * has edges 10811 to 10812, 10812 to 10813 and 10814 to 10811. Starting from a scope of A1 and A9,
 * the trace is expected to reach 10811, 10812 and 10813 but not 10814. It should also build an
 * execution graph of two edges, in which 10811 leads to 10812 and 10813 has no successor.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/** From a cell's scope, the rules reached through their right-hand references are traced, stopping at cycles. */
class LeafRuleTraceHelperTest {

    /**
     * The same id names the saved model and the rules, and selects the model cache passed to the
     * trace.
     */
    private static final Long MODEL = 10801L;

    private static Set<String> set(String... members) {
        return new HashSet<>(Arrays.asList(members));
    }

    /**
     * Builds a scope over the single dimension Account.
     */
    private static Map<String, Set<String>> account(String... members) {
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("Account", set(members));
        return scope;
    }

    /** A rule writing the left account and reading the right accounts (none: a leaf rule). */
    private static RuleDto rule(long id, String left, String... right) {
        RuleDto rule = new RuleDto();
        rule.setId(id);
        rule.setNumber("R" + id);
        rule.setModelId(MODEL);
        rule.setLeftMembers(account(left));
        // With no right accounts, no right item is added, which makes a leaf rule; otherwise the
        // item's member key "k" plus the id links it to its entry in the right-member map.
        if (right.length > 0) {
            RuleRightItemDto item = new RuleRightItemDto();
            item.setMemberKey("k" + id);
            // Dataset 10809 is the one the saved members are assigned to below.
            item.setDataSetId(10809L);
            rule.setRuleRightItemDto(Collections.singletonList(item));
            rule.getRightMembers().put("k" + id, account(right));
        }
        return rule;
    }

    private static void model() {
        // Saves the model, an Account dimension whose members live in epm_accountmembertree, and
        // four members, all in one save call.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("id", MODEL);
        model.set("number", "TRACE");
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dim.set("model", MODEL);
        dim.set("number", "Account");
        dim.set("name", "Account");
        dim.set("membermodel", "epm_accountmembertree");
        dim.set("dseq", 1);
        List<DynamicObject> objects = new ArrayList<>(Arrays.asList(model, dim));
        for (String number : new String[]{"A1", "A2", "A3", "A4"}) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree");
            member.set("model", MODEL);
            member.set("number", number);
            member.set("name", number);
            member.set("dataset", 10809L);
            objects.add(member);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    @Test
    void rulesReachedFromTheScopeAreTracedOnce() {
        model();
        List<RuleDto> rules = Arrays.asList(rule(10811L, "A1", "A2"), rule(10812L, "A2", "A3"),
                rule(10813L, "A3", "A1"), rule(10814L, "A4"));
        MutableGraph<GraphNode> all = GraphBuilder.directed().build();
        for (RuleDto rule : rules) {
            all.addNode(new GraphNode(rule.getId(), rule.getNumber()));
        }
        // Edges are given with id-only nodes, while the nodes added above also carry rule numbers.
        all.putEdge(new GraphNode(10811L), new GraphNode(10812L));
        all.putEdge(new GraphNode(10812L), new GraphNode(10813L));
        all.putEdge(new GraphNode(10814L), new GraphNode(10811L));

        LeafRuleTraceHelper.LeafRuleTraceContext context = new LeafRuleTraceHelper.LeafRuleTraceContext(
                account("A1", "A9"), rules, all, ModelCacheContext.getOrCreate(MODEL));
        MutableGraph<GraphNode> traced = LeafRuleTraceHelper.findRuleToGraph(context);

        // 10814 reaches 10811 only through an incoming edge, and it is expected to be left out of
        // the traced set.
        assertEquals(new HashSet<>(Arrays.asList(10811L, 10812L, 10813L)),
                traced.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet()));
        MutableGraph<RuleNodeBo> exec = context.getExecGraph();
        assertEquals(2, exec.edges().size());
        RuleNodeBo first = exec.nodes().stream().filter(n -> "10811".equals(n.getRuleId())).findFirst().get();
        assertEquals(Collections.singleton("10812"),
                exec.successors(first).stream().map(RuleNodeBo::getRuleId).collect(Collectors.toSet()));
        // The first rule's request covers only A1 out of the requested A1 and A9.
        assertEquals(set("A1"), first.getCalcRequest().getMemberInfo().get("Account"));
        RuleNodeBo last = exec.nodes().stream().filter(n -> "10813".equals(n.getRuleId())).findFirst().get();
        // 10813 is the end of the traced chain, so it has no successors in the execution graph.
        assertEquals(0, exec.successors(last).size());
    }
}
