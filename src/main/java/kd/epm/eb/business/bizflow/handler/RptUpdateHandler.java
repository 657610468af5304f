/*
 * Turns a report or approval-bill status change into node events for the task flows that hold
 * those reports. The handler resolves the event's ids to report ids, expanding bill ids through
 * ApproveUtils when the event carries approval bills. It loads the node instances that target
 * those reports and keeps those whose status fits the forward or rollback case. It groups them by
 * flow instance and node key, then maps flow instances to their flow models. Only models with the
 * task flow enabled get events: one NodeEvent per flow instance and node key. The method returns
 * null on every path.
 */
package kd.epm.eb.business.bizflow.handler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bizflow.pojo.EventConsumeContext;
import kd.epm.eb.business.bizflow.pojo.FlowEventResult;
import kd.epm.eb.business.bizflow.pojo.InstanceStatus;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.business.bizflow.pojo.event.NodeEvent;
import kd.epm.eb.business.bizflow.pojo.event.ReportUpdateEvent;
import kd.epm.eb.business.bizflow.util.BizFlowEventUtil;
import kd.epm.eb.business.bizflow.util.BizFlowInstanceUtil;
import kd.epm.eb.business.bizflow.util.NodeInstanceUtil;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.taskflow.TaskFlowNodeType;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * @description 报表更新事件
 */
public class RptUpdateHandler extends BizEventHandler {
    @Override
    public FlowEventResult handle(EventConsumeContext context) {
        ReportUpdateEvent updateEvent = context.getRealEvent();
        List<Long> rptIdList;
        if (updateEvent.isApproveBill()) {
            rptIdList = new LinkedList<>();
            List<Long> sourceObjIds = updateEvent.getRptOrBillIds();
            // Each bill id maps to a list of report ids, and the lists are appended as they are,
            // so a report linked to two bills appears twice in rptIdList.
            Map<Long, List<Long>> reportProcessIds = ApproveUtils.getInstance()
                    .getReportProcessIdsByBillIds(sourceObjIds,true);
            reportProcessIds.forEach((billId, rptList) ->{
                rptIdList.addAll(rptList);
                });
        } else {
            // Without approval bills the ids are already report ids, and the event's own list is
            // used directly rather than copied.
            rptIdList = updateEvent.getRptOrBillIds();
        }
        List<NodeInstance> nodeInstances = NodeInstanceUtil.getInsByTarObjs(rptIdList, null);
        // 根据流程实例分组抛出事件 key-实例id, value-key:节点编码,value:实例
        Map<Long, Map<String, List<NodeInstance>>> insNodeBillMap = new HashMap<>(16);
        // With no matching node instances nothing is grouped or sent, and the method still returns
        // null.
        if (CollectionUtils.isNotEmpty(nodeInstances)) {
            for (NodeInstance instance : nodeInstances) {
                // 非回退状态下，只有处于状态‘执行中’或者‘未开始’的节点实例才需要更新
                if ((instance.getStatus() != InstanceStatus.ING && instance.getStatus() != InstanceStatus.PRE) && !updateEvent.isRollback()) {
                    continue;
                }
                // 回退状态下，只处理已结束的节点实例
                if (instance.getStatus() != InstanceStatus.END && updateEvent.isRollback()) {
                    continue;
                }
                String nodeKey = instance.getNodeKey();
                Long flowInstanceId = instance.getFlowInstanceId();
                // The two-level grouping merges instances: two instances of flow instance 7 on
                // node "A" share one list and later yield a single event.
                insNodeBillMap.computeIfAbsent(flowInstanceId, key -> new HashMap<>(16))
                        .computeIfAbsent(nodeKey, key -> new LinkedList<>()).add(instance);
            }
            // The returned map is keyed by flow model id, with the flow instance ids of that model
            // as its value; the loop below reads it that way.
            Map<Long, List<Long>> flowIdMapByInsId = BizFlowInstanceUtil.getFlowIdMapByInsId(insNodeBillMap.keySet());
            // 获取下开启了任务流的内容
            Set<Long> enableFlowIds = TaskFlowServiceHelper.getEnableFlowIds(flowIdMapByInsId.keySet());
            flowIdMapByInsId.forEach((flowId, flowInsIdList) -> {
                // 抛事件，如果当前模型未开启任务流，不执行后续内容
                if (enableFlowIds.contains(flowId)) {
                    flowInsIdList.forEach(flowInsId -> {
                        // A flow instance id that comes back from the lookup but has no grouped
                        // instances is skipped by the null check.
                        Map<String, List<NodeInstance>> nodeInsMap = insNodeBillMap.get(flowInsId);
                        if (nodeInsMap != null) {
                            nodeInsMap.forEach((nodeKey, nodeInsList) -> {
                                NodeEvent nodeEvent = new NodeEvent();
                                nodeEvent.setFlowInstanceId(flowInsId);
                                nodeEvent.setCurrentNode(nodeKey);
                                // The rollback flag decides the status: ROLLBACK for a rollback,
                                // FINISH otherwise. The approval-bill flag decides the node type:
                                // APPROVE or COMMIT.
                                nodeEvent.setStatus(updateEvent.isRollback() ? EventStatus.ROLLBACK : EventStatus.FINISH);
                                nodeEvent.setResend(false);
                                // This turns off the queue flag, which EbFlowEvent defaults to
                                // true.
                                nodeEvent.setUseQueue(false);
                                nodeEvent.setNodeType(updateEvent.isApproveBill() ? TaskFlowNodeType.APPROVE : TaskFlowNodeType.COMMIT);
                                // The grouped list is handed over as it is, so the event carries
                                // the same list object that was built above.
                                nodeEvent.setRefNodeInstance(nodeInsList);
                                nodeEvent.setFlowId(flowId);
                                BizFlowEventUtil.sendMessage(nodeEvent);
                            });
                        }
                    });
                }
            });
        }
        return null;
    }
}
