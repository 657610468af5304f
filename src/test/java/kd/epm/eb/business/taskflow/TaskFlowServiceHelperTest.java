/*
 * Saves a task process and a report process for one org, then builds a one-node approve flow graph
 * over that task. The graph is saved through TaskFlowServiceHelper, and the flow is started from
 * the graph reloaded by id. One node instance is expected for the report process, with the org as
 * its task member, and node n1 is expected in progress. Events run asynchronously, so the test
 * polls node status and fails at once on any failed event.
 */
package kd.epm.eb.business.taskflow;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.NodeStatusObj;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.business.bizflow.util.NodeInstanceUtil;
import kd.epm.eb.common.taskflow.TaskFlowNodeType;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.taskflow.graph.TaskFlowNode;

/** Starting a flow makes instances of its node for the org's report process and runs the start node on. */
class TaskFlowServiceHelperTest {

    @Test
    void startingAFlowPutsTheOrgsOfItsNodeInProgress() throws Exception {
        // Each role has its own id, so a mismatch between the task process, the report process and
        // the graph shows up as a missing instance.
        long model = 9501L, year = 9502L, dataType = 9503L, version = 9504L, task = 9505L, org = 9506L, template = 9507L;
        // The task process ties task 9505 to org 9506 and template 9507; the report process uses
        // the same org and template with the graph's model, year, data type and version.
        save("eb_taskprocess", "task", task, "org", org, "template", template);
        long process = save("eb_reportprocess", "model", model, "period", year, "datatype", dataType, "version", version,
                "entity", org, "template", template).getLong("id");
        TaskFlowGraph graph = new TaskFlowGraph();
        graph.setNumber("TF-T2");
        graph.setName("flow");
        graph.setModelId(model);
        graph.setYearId(year);
        graph.setDataTypeId(dataType);
        graph.setVersionId(version);
        graph.setStatus(true);
        // The key "n1" is what the status polling below looks up.
        TaskFlowNode node = new TaskFlowNode(null, "n1", "fill in");
        node.setNodeType(TaskFlowNodeType.APPROVE);
        node.setOrderSeq(1);
        // The node's sub task is the task saved in the task process.
        node.setSubTaskIds(Collections.singletonList(task));
        graph.addNode(node);
        TaskFlowServiceHelper.saveTaskFlowGraph(Collections.singletonList(graph));
        // The saved flow is found by its number to get the id assigned on save.
        long flowId = QueryServiceHelper.queryOne("eb_bgmtaskflow", "id", new QFilter("number", "=", "TF-T2").toArray()).getLong("id");

        // startTaskFlow receives the graph as read back by id.
        TaskFlowServiceHelper.startTaskFlow(TaskFlowServiceHelper.getTaskFlowGraph(flowId));

        Map<String, NodeStatusObj> status = new HashMap<>();
        // Up to 100 rounds of 100 ms; each round fails at once if any event log of the flow is
        // FAILED, refreshes node statuses, and stops when n1 has one instance in progress.
        for (int i = 0; i < 100; i++) {
            assertTrue(QueryServiceHelper.query("eb_taskfloweventlog", "id", new QFilter[]{new QFilter("taskflow", "=", flowId),
                    new QFilter("status", "=", EventStatus.FAILED.name())}).isEmpty(), "an event of the flow failed");
            for (NodeStatusObj s : NodeInstanceUtil.selNodeStatusByFlow(flowId, null)) {
                status.put(s.getNodeKey(), s);
            }
            if (status.containsKey("n1") && status.get("n1").getIngInsSum() == 1) {
                break;
            }
            Thread.sleep(100);
        }
        // Exactly one instance is expected for the report process, carrying org 9506 as its task
        // member.
        List<NodeInstance> instances = NodeInstanceUtil.getInsByTarObj(process);
        assertEquals(1, instances.size());
        assertEquals(org, instances.get(0).getTaskDimMember());
        assertEquals(1, status.get("n1").getIngInsSum(), status.toString());
        // No instance of n1 may be left not started.
        assertEquals(0, status.get("n1").getNotStartInsSum());
    }
}
