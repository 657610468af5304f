/*
 * Checks three pieces of task-flow bookkeeping in the store. The first test logs an event, marks
 * it finished, and reads the status back by event key. The second creates a model, a flow and a
 * flow instance, logs an event that deletes the flow, and activates it by log id. Because the
 * event is handled asynchronously, the test polls for the final status before checking that the
 * flow's instances are gone. The third seeds node status counts and node instances for two nodes,
 * then checks the raw counts in the status table after only node A is updated.
 */
package kd.epm.eb.business.bizflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizflow.pojo.InstanceStatus;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.NodeStatusObj;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;
import kd.epm.eb.common.constant.BgFormConstant;

/** A task-flow event is logged when consumed and its log row then carries the final status (so activateEvent does not resend it). */
class BizFlowEventUtilTest {

    @Test
    void eventLogsCarryTheirFinalStatus() {
        NodeUpdateEvent event = new NodeUpdateEvent();
        // The message id becomes the log row's event key, which the query below filters on.
        event.setMesId("t1-event-1");
        event.setFlowId(13101L);
        BizFlowEventUtil.addEventLog(event);
        BizFlowEventUtil.updateEventLogStatus("t1-event-1", EventStatus.FINISH);

        assertEquals(EventStatus.FINISH.name(), QueryServiceHelper.queryOne("eb_taskfloweventlog", "status",
                new QFilter[]{new QFilter("eventkey", "=", "t1-event-1")}).getString("status"));
    }

    @Test
    void activatedUnfinishedEventIsHandledAgain() throws InterruptedException {
        long model = save("epm_model", "number", "T1ACT", "name", "T1ACT").getLong("id");
        long flow = save("eb_bgmtaskflow", "number", "T1ACT", "model", model, "status", "1").getLong("id");
        // The flow gets one instance, so the delete flag's effect can be observed afterwards.
        BizFlowInstanceUtil.addBizFlowInstance(flow, 1L, false);
        NodeUpdateEvent event = new NodeUpdateEvent();
        event.setMesId("t1-event-2");
        event.setFlowId(flow);
        // With this flag set, handling the event is expected to remove the flow's instances, as
        // checked at the end.
        event.setDeleteTaskFlow(true);
        BizFlowEventUtil.addEventLog(event);
        QFilter[] key = new QFilter[]{new QFilter("eventkey", "=", "t1-event-2")};

        // activateEvent takes log ids, so the id is first looked up by event key.
        BizFlowEventUtil.activateEvent(Collections.singleton(QueryServiceHelper.queryOne("eb_taskfloweventlog", "id", key).getLong("id")));
        String status = null;
        // Polls up to 100 times at 50 ms, about five seconds, and stops early once the status
        // reads FINISH.
        for (int i = 0; i < 100 && !EventStatus.FINISH.name().equals(status); i++) {
            Thread.sleep(50);
            status = QueryServiceHelper.query("eb_taskfloweventlog", "status", key).get(0).getString("status");
        }
        assertEquals(EventStatus.FINISH.name(), status);
        assertTrue(BizFlowInstanceUtil.getFlowInsByFlowId(flow).isEmpty());
        // One row for the key means the activation updated the existing log row instead of adding
        // another.
        assertEquals(1, QueryServiceHelper.query("eb_taskfloweventlog", "status", key).size());
    }

    @Test
    void aNodeCountsOnlyTheChangesOfItsOwnInstances() {
        long flowIns = 13150L;
        Map<String, NodeStatusObj> statuses = new HashMap<>();
        List<NodeInstance> instances = new ArrayList<>();
        for (String node : new String[]{"A", "B"}) {
            NodeStatusObj status = new NodeStatusObj();
            // Each node starts with one not-started instance, giving counts of (1, 0).
            status.setNotStartInsSum(1);
            statuses.put(node, status);
            NodeInstance instance = new NodeInstance();
            instance.setFlowInstanceId(flowIns);
            instance.setNodeKey(node);
            instances.add(instance);
        }
        NodeInstanceUtil.addNodeStatusRecord(Collections.singletonMap(flowIns, statuses));
        NodeInstanceUtil.addNodeInstances(instances);
        // The new status is set only in memory, after the instances are saved, so the update below
        // sees a change from not started to ING.
        instances.forEach(i -> i.setNewStatus(InstanceStatus.ING));

        // B's instance changed too, but only node A is named, so only A's counts are expected to
        // move: from (1, 0) to (0, 1).
        NodeInstanceUtil.updateStatus(instances, flowIns, "A");

        // A missing row yields null, which fails the assertion instead of throwing.
        List<Integer> counts = DB.query(BgFormConstant.DBROUTE,
                "select fnotstartinssum, finginssum from t_eb_flownodeinsstatus where fflowid = ? and fnodekey = ?",
                new Object[]{flowIns, "A"}, rs -> rs.next() ? Arrays.asList(rs.getInt(1), rs.getInt(2)) : null);
        assertEquals(Arrays.asList(0, 1), counts);
    }
}
