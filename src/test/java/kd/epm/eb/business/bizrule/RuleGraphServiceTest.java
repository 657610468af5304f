/*
 * Builds a rule dependency graph from each RuleDto's comma-separated successor ids, then checks
 * its roots, cycle validation and grouping into connected chains. getDagGraphByBizmodel produces
 * the MutableGraph that getZeroNodes, validCycle and getChildGraphNodesMap then read. A
 * self-reference or a repeated id is rejected while the graph is built, but a longer cycle is only
 * reported by validCycle.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.graph.MutableGraph;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** The dependency graph of a business model's rules is built from their stored successors; cycles are named, independent chains grouped. */
class RuleGraphServiceTest {

    /**
     * Each rule's number is "R" plus its id, which is what the cycle message prints, and all rules
     * share one model id. The successors may be a list, an empty string or null.
     */
    private static RuleDto rule(long id, String successors) {
        RuleDto rule = new RuleDto();
        rule.setId(id);
        rule.setNumber("R" + id);
        rule.setModelId(12700L);
        rule.setSuccessors(successors);
        return rule;
    }

    private static Set<Long> ids(Set<GraphNode> nodes) {
        return nodes.stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
    }

    @Test
    void graphsAreBuiltCheckedAndGrouped() {
        RuleGraphService service = RuleGraphService.getInstance();
        List<RuleDto> rules = Arrays.asList(rule(1L, "2,3"), rule(2L, "4"), rule(3L, "4,99"), rule(4L, ""),
                rule(5L, "6"), rule(6L, null), rule(7L, "3"));
        MutableGraph<GraphNode> graph = service.getDagGraphByBizmodel(rules);

        // Only the seven listed rules become nodes, so successor 99, which has no rule, adds
        // neither a node nor an edge. That leaves six edges: 1->2, 1->3, 2->4, 3->4, 5->6 and
        // 7->3.
        assertEquals(7, graph.nodes().size());
        assertEquals(6, graph.edges().size());
        // The roots are the nodes with no incoming edge: 1, 5 and 7. Nodes 4 and 6 only receive
        // edges.
        assertEquals(new HashSet<>(Arrays.asList(1L, 5L, 7L)), ids(service.getZeroNodes(graph)));
        service.validCycle(graph);
        Map<GraphNode, Set<GraphNode>> groups = service.getChildGraphNodesMap(graph);
        // Groups follow connectivity, not roots: roots 1 and 7 both reach node 3, so they form one
        // group with 2 and 4, while 5->6 stands alone.
        assertEquals(2, groups.size());
        assertTrue(groups.values().stream().map(RuleGraphServiceTest::ids)
                .anyMatch(g -> g.equals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L, 7L)))));
        assertTrue(groups.values().stream().map(RuleGraphServiceTest::ids)
                .anyMatch(g -> g.equals(new HashSet<>(Arrays.asList(5L, 6L)))));
        // root 1 meets root 2 only through root 3: all three end in one group
        Map<GraphNode, Set<GraphNode>> merged = service.getChildGraphNodesMap(service.getDagGraphByBizmodel(Arrays.asList(
                rule(1L, "11"), rule(2L, "12"), rule(3L, "11,12"), rule(11L, ""), rule(12L, ""))));
        assertEquals(1, merged.size());
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 11L, 12L)), ids(merged.values().iterator().next()));

        MutableGraph<GraphNode> cyclic = service.getDagGraphByBizmodel(Arrays.asList(rule(1L, "2"), rule(2L, "3"), rule(3L, "1")));
        String message = assertThrows(KDBizException.class, () -> service.validCycle(cyclic)).getMessage();
        // The node the cycle is reported from is not fixed, so any rotation of R1->R2->R3 is
        // accepted.
        assertTrue(message.contains("R1->R2->R3->R1") || message.contains("R2->R3->R1->R2") || message.contains("R3->R1->R2->R3"), message);
        // A rule naming itself and two rules with the same id both fail while the graph is built,
        // before validCycle is reached.
        assertThrows(KDBizException.class, () -> service.getDagGraphByBizmodel(Arrays.asList(rule(1L, "1"))));
        assertThrows(KDBizException.class, () -> service.getDagGraphByBizmodel(Arrays.asList(rule(1L, ""), rule(1L, ""))));
    }
}
