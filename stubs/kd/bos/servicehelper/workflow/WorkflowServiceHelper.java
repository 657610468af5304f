// Stand-in for the host platform's type kd.bos.servicehelper.workflow.WorkflowServiceHelper.
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.impl.WorkflowEngine;

/** The workflow of bills (business key = bill id as text). */
public class WorkflowServiceHelper {

    /** Deploys the process an entity's operation starts: its nodes in order. */
    public static void deployProcess(String entityNumber, String operation, List<WFFlowElement> nodes) {
        WorkflowEngine.get().deploy(entityNumber, operation, nodes);
    }

    /** Starts the bill's process for the operation; false when none is deployed. */
    public static boolean tryTriggerProcess(String businessKey, String operation, String entityNumber, Map<String, Object> variables) {
        return WorkflowEngine.get().trigger(businessKey, operation, entityNumber, variables);
    }

    public static boolean inProcess(String businessKey) {
        return WorkflowEngine.get().inProcess(businessKey);
    }

    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> out = new LinkedHashMap<>();
        for (String key : businessKeys) {
            List<BizProcessStatus> s = WorkflowEngine.get().getStatus(key);
            if (!s.isEmpty()) {
                out.put(key, s);
            }
        }
        return out;
    }

    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        return WorkflowEngine.get().getTaskIdByBusinessKeyAndUserId(businessKey, userId);
    }

    public static TaskInfo findTaskById(Long taskId) {
        return WorkflowEngine.get().findTaskById(taskId);
    }

    /** The users the bill's process waits for. */
    public static List<Long> getApproverByBusinessKey(String businessKey) {
        return WorkflowEngine.get().getApprovers(businessKey);
    }

    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        Map<String, List<Long>> out = new LinkedHashMap<>();
        for (String key : businessKeys) {
            List<Long> approvers = WorkflowEngine.get().getApprovers(key);
            if (!approvers.isEmpty()) {
                out.put(key, approvers);
            }
        }
        return out;
    }

    /** The nodes of the process the bill's operation starts; empty when none is deployed. */
    public static List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
        return WorkflowEngine.get().getElements(bill.getDynamicObjectType().getName(), operation);
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return WorkflowEngine.get().getProcessInstanceId(businessKey);
    }

    public static void jumpToNode(Long processInstanceId, String targetNodeId, String currentNodeId) {
        WorkflowEngine.get().jumpToNode(processInstanceId, targetNodeId, currentNodeId);
    }

    public static List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
        return WorkflowEngine.get().getWindowRecords(businessKey);
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return WorkflowEngine.get().getRecords(businessKey);
    }
}
