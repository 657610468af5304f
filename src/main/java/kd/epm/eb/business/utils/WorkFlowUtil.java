package kd.epm.eb.business.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.epm.eb.common.approveBill.Entity.RejectNodeInfo;

/**
 * Workflow steps of approval bills. A bill's process is the one deployed for its submit
 * operation; its nodes run in order, the first being the submission and the last the end.
 */
public class WorkFlowUtil {

    private static final Log log = LogFactory.getLog(WorkFlowUtil.class);

    /**
     * A bill's process is looked up by this operation, so every step here works on the process
     * deployed for submitting.
     */
    private static final String SUBMIT_OPERATION = "submit";
    private static final String APPROVE_BILL = "eb_approvebill";
    private static final String END_EVENT = "EndEvent";

    private WorkFlowUtil() {
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return WorkflowServiceHelper.getAllApprovalRecord(businessKey);
    }

    /**
     * The node a task waits at; null for an unknown task.
     */
    public static String getCurNodeId(Long taskId) {
        TaskInfo task = WorkflowServiceHelper.findTaskById(taskId);
        return task == null ? null : task.getTaskDefinitionKey();
    }

    /**
     * An unknown bill gives an empty list, so callers skip it instead of failing.
     */
    private static List<WFFlowElement> processNodes(String entityNumber, Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
        return bill == null ? Collections.<WFFlowElement>emptyList() : WorkflowServiceHelper.getProcessElements(bill, SUBMIT_OPERATION);
    }

    /**
     * Ends the running processes of the bills (by business key, the bill id); bills without a
     * running process are left as they are.
     */
    public static void stopWorkFlowProcess(Collection<String> businessKeys) {
        for (String businessKey : businessKeys) {
            // The instance is checked before the bill is loaded, so bills with no running process
            // cost no load.
            Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(businessKey);
            if (instanceId == null) {
                continue;
            }
            // The business key is taken as the bill id; a key that is not a number throws
            // NumberFormatException here.
            for (WFFlowElement node : processNodes(APPROVE_BILL, Long.valueOf(businessKey))) {
                // Only the first end event found is jumped to; any later end event is ignored.
                if (END_EVENT.equals(node.getType())) {
                    WorkflowServiceHelper.jumpToNode(instanceId, node.getId(), null);
                    log.info("workflow stopped: " + businessKey);
                    break;
                }
            }
        }
    }

    /**
     * Sends the bill's running process back to its submission (toEnd false) or to its end (true).
     */
    public static void dumpToSubmitOrEnd(String entityNumber, Long billId, boolean toEnd) {
        // Both the instance and the nodes are fetched before either is checked; if either is
        // missing, nothing moves.
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(String.valueOf(billId));
        List<WFFlowElement> nodes = processNodes(entityNumber, billId);
        if (instanceId == null || nodes.isEmpty()) {
            return;
        }
        // Relies on the nodes being in process order: the first is the submission, the last is the
        // end.
        WFFlowElement target = toEnd ? nodes.get(nodes.size() - 1) : nodes.get(0);
        WorkflowServiceHelper.jumpToNode(instanceId, target.getId(), null);
    }

    /**
     * Collects into nextNodes the nodes that follow the given node in the bill's process (the ones
     * a signature at it leads on to), or the node itself as well when includeCurrent is set.
     */
    public static void selFlowSignNodes(String entityNumber, Long billId, String currentNodeNumber, boolean includeCurrent,
                                        Set<String> excludeNodes, Set<String> nextNodes) {
        // Nodes before the current one are never collected; if the current node is not in the
        // process, nextNodes is left unchanged.
        boolean after = false;
        for (WFFlowElement node : processNodes(entityNumber, billId)) {
            if (node.getId().equals(currentNodeNumber)) {
                after = true;
                // The current node is added even when it is in excludeNodes.
                if (includeCurrent) {
                    nextNodes.add(node.getId());
                }
                continue;
            }
            // End events and excluded nodes are skipped; a null excludeNodes excludes nothing.
            // nextNodes is only added to, never cleared.
            if (after && !END_EVENT.equals(node.getType()) && (excludeNodes == null || !excludeNodes.contains(node.getId()))) {
                nextNodes.add(node.getId());
            }
        }
    }

    /**
     * Where the bill's process goes back to when it is rejected: its first node with approvers.
     * Not available when the bill has no running process or no such node.
     */
    public static RejectNodeInfo getFirstRejectNodeInfo(Long billId) {
        // The info is returned filled in even when not available, so it can be passed to
        // reject2FirstEnableNode as it is.
        RejectNodeInfo info = new RejectNodeInfo();
        String businessKey = String.valueOf(billId);
        Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(businessKey);
        info.setBusinessKey(businessKey);
        info.setProcessInstanceId(instanceId);
        info.setAvailable(false);
        if (instanceId == null) {
            return info;
        }
        for (WFFlowElement node : processNodes(APPROVE_BILL, billId)) {
            // The first node with participants in process order wins; nodes without approvers are
            // passed over.
            if (!node.getParticipants().isEmpty()) {
                info.setNodeId(node.getId());
                info.setAvailable(true);
                break;
            }
        }
        return info;
    }

    /**
     * Does nothing for null or unavailable info, so callers need not check before calling.
     */
    public static void reject2FirstEnableNode(RejectNodeInfo info) {
        if (info != null && info.isAvailable()) {
            WorkflowServiceHelper.jumpToNode(info.getProcessInstanceId(), info.getNodeId(), null);
        }
    }
}
