package kd.epm.eb.business.bizflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;

/** T1: a task-flow event is logged when consumed and its log row then carries the final status (so activateEvent does not resend it). */
class BizFlowEventUtilTest {

    @Test
    void eventLogsCarryTheirFinalStatus() {
        NodeUpdateEvent event = new NodeUpdateEvent();
        event.setMesId("t1-event-1");
        event.setFlowId(13101L);
        BizFlowEventUtil.addEventLog(event);
        BizFlowEventUtil.updateEventLogStatus("t1-event-1", EventStatus.FINISH);

        assertEquals(EventStatus.FINISH.name(), QueryServiceHelper.queryOne("eb_taskfloweventlog", "status",
                new QFilter[]{new QFilter("eventkey", "=", "t1-event-1")}).getString("status"));
    }
}
