/*
 * Sets up a model with org P1 and its child C1, a report process for P1, and an approve bill for
 * P1 matching that report's period, version, data type and template. A running flow instance gets
 * one in-progress node instance pointing at the report. Publishing the bill's audit is expected to
 * end that node instance. The ending happens asynchronously, so the test polls the node status.
 */
package kd.epm.eb.business.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizflow.pojo.InstanceStatus;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.util.BizFlowInstanceUtil;
import kd.epm.eb.business.bizflow.util.NodeInstanceUtil;

/** Publishing an approved bill ends the approve-node instance of the report of the bill's own org. */
class TaskFlowPublisherTest {

    @Test
    void auditEndsTheApproveNodeOfTheBillsOwnReport() throws InterruptedException {
        long model = save("epm_model", "number", "TFP_T2", "name", "TFP_T2").getLong("id");
        save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        long parent = save("epm_entitymembertree", "model", model, "number", "P1", "name", "P1").getLong("id");
        save("epm_entitymembertree", "model", model, "number", "C1", "name", "C1", "parent", parent);
        // Period 11, version 12, data type 13, template 31 and entity P1 are repeated on the bill
        // below so that the bill matches this report.
        long report = save("eb_reportprocess", "model", model, "period", 11L, "version", 12L, "datatype", 13L,
                "template", 31L, "entity", parent).getLong("id");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        bill.set("modelid", model);
        bill.set("orgviewid", 0L);
        bill.set("eborgid", parent);
        bill.set("dim_period", 11L);
        bill.set("dim_version", 12L);
        bill.set("dim_datatype", 13L);
        bill.getDynamicObjectCollection("entryentity").addNew().set("tempid", 31L);
        SaveServiceHelper.save(new DynamicObject[]{bill});

        long flow = save("eb_bgmtaskflow", "number", "TFP_F", "model", model, "status", "1").getLong("id");
        NodeInstance ins = new NodeInstance();
        // The node instance belongs to a flow instance created for the saved flow, whose id
        // addBizFlowInstance returns.
        ins.setFlowInstanceId(BizFlowInstanceUtil.addBizFlowInstance(flow, 1L, false));
        ins.setNodeKey("N1");
        ins.setRefObj(report);
        ins.setTaskDimMember(parent);
        // The instance starts as ING so the audit has an in-progress instance to end.
        ins.setStatus(InstanceStatus.ING);
        NodeInstanceUtil.addNodeInstances(Collections.singletonList(ins));

        TaskFlowPublisher.publishMessageForAudit(Collections.singleton(bill.getLong("id")));
        InstanceStatus status = null;
        // Polls up to 100 times at 50 ms, about five seconds in all, reading the report's first
        // node instance until it reaches END.
        for (int i = 0; i < 100 && status != InstanceStatus.END; i++) {
            Thread.sleep(50);
            status = NodeInstanceUtil.getInsByTarObj(report).get(0).getStatus();
        }
        // If the loop runs out, status holds the last value read and this assertion fails.
        assertEquals(InstanceStatus.END, status);
    }
}
