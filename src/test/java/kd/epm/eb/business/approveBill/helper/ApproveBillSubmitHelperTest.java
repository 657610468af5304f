/*
 * Deploys a one-node workflow for eb_approvebill, saves three bills in status A, and starts the
 * workflow for one of them directly, then submits all three through ApproveBillSubmitHelper. Only
 * the two bills not yet in a workflow are reported as submitted and move to status B, while the
 * running one keeps A. Submitting a bill that is already in its workflow a second time makes the
 * result fail.
 */
package kd.epm.eb.business.approveBill.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.service.impl.WorkflowEngine;
import kd.epm.eb.common.approveBill.dto.SubmitBillToWorkFlowResult;

class ApproveBillSubmitHelperTest {

    /**
     * Saves a bill with the given number in status A and returns its id.
     */
    private static long bill(String no) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        b.set("billno", no);
        b.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b.getLong("id");
    }

    /**
     * Reloads the bill by id, so the status read is the one stored by the helper.
     */
    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "eb_approvebill").getString("billstatus");
    }

    @Test
    void billsEnterTheWorkflowAndBecomeSubmittedUnlessAlreadyInIt() {
        WFFlowElement node = new WFFlowElement("audit1", "Audit", "UserTask");
        node.getParticipants().add(8_650_001L);
        // The process key submit is the one tryTriggerProcess uses below, and user 8_650_001 is
        // the node's only participant.
        WorkflowEngine.get().deploy("eb_approvebill", "submit", Collections.singletonList(node));
        long b1 = bill("ASH-1");
        long b2 = bill("ASH-2");
        long running = bill("ASH-3");
        // Starting this bill's workflow beforehand is what makes the helper leave it out.
        WorkflowServiceHelper.tryTriggerProcess(String.valueOf(running), "submit", "eb_approvebill", null);

        SubmitBillToWorkFlowResult result = ApproveBillSubmitHelper.getInstance()
                .submitApproveBill("eb", "eb_approvebill", new HashSet<>(Arrays.asList(b1, b2, running)), null);

        // The batch counts as a success even though one of its three bills was left out.
        assertTrue(result.isSuccess());
        assertEquals(new HashSet<>(Arrays.asList(b1, b2)), result.getSubmitSuccessApproveBillIds());
        assertEquals("B", status(b1));
        assertEquals("B", status(b2));
        assertEquals("A", status(running));
        assertTrue(WorkflowServiceHelper.inProcess(String.valueOf(b1)));
        // The approvers of a submitted bill come from the deployed node's participants.
        assertEquals(Collections.singletonList(8_650_001L), WorkflowEngine.get().getApprovers(String.valueOf(b2)));

        SubmitBillToWorkFlowResult again = ApproveBillSubmitHelper.getInstance()
                .submitApproveBill("eb", "eb_approvebill", Collections.singleton(b1), null);
        // Submitting b1 again, now that it is in its workflow, makes the result fail.
        assertFalse(again.isSuccess());
    }
}
