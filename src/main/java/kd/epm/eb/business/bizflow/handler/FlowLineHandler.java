/*
 * Handles the start of a flow line by deciding whether to move on to the node after it, and what
 * data to pass along. A line leaving the start node, or one whose source node is fully complete,
 * always proceeds; the second case is flagged with preNodeFinished=true. Otherwise the line's
 * transfer relation is applied to the orgs of the referenced node instances: with no relation
 * details or no resulting orgs, progression stops, and otherwise the output org ids are passed on.
 * prepareNodeParam hands the resulting custom data to the next node's event.
 */
package kd.epm.eb.business.bizflow.handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizflow.pojo.EventConsumeContext;
import kd.epm.eb.business.bizflow.pojo.FlowNodeEventResult;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.event.NodeEvent;
import kd.epm.eb.business.bizflow.util.NodeInstanceUtil;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.taskflow.TaskTransRelation;
import kd.epm.eb.common.taskflow.TaskTransRelationDetail;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.taskflow.graph.TaskFlowLine;
import kd.epm.eb.common.taskflow.graph.TaskFlowNode;
import kd.epm.eb.common.utils.CollectionUtils;

public class FlowLineHandler extends AbstractNoteHandler {

    private static final Log log = LogFactory.getLog(FlowLineHandler.class);

    @Override
    public FlowNodeEventResult onStart(EventConsumeContext eventContext) {
        NodeEvent nodeEvent = (NodeEvent) eventContext.getRealEvent();
        Long flowInstId = nodeEvent.getFlowInstanceId();
        String lineNumber = nodeEvent.getCurrentNode();
        log.info("FlowLineHandler#start flowInstId={}, lineNumber={}", flowInstId, lineNumber);
        TaskFlowGraph taskFlowGraph = eventContext.getTaskFlowGraph();
        String preNodeKey = nodeEvent.getPreNode();
        TaskFlowNode preNode = taskFlowGraph.getNode(preNodeKey);
        if (preNode.isStartNode()) {
            log.info("FlowLineHandler#start flowInstId={}, lineNumber={}, preNode is start",
                flowInstId, lineNumber);
            FlowNodeEventResult r = new FlowNodeEventResult();
            r.setSuccess(true);
            return r;
        }

        // Completion is checked for the line's source node only, within this flow instance.
        boolean isFinished = NodeInstanceUtil.checkNodeAllComplete(nodeEvent.getFlowInstanceId(),
            Collections.singletonList(preNodeKey));
        if (isFinished) {
            log.info("FlowLineHandler#start flowInstId={}, lineNumber={}, preNode is finished",
                flowInstId, lineNumber);
            FlowNodeEventResult r = new FlowNodeEventResult();
            r.setSuccess(true);
            // The event's own custom-data map is updated in place and reused as the result map, so
            // the flag also stays on the current event.
            Map<String, Object> customData = nodeEvent.getCustomData();
            customData.put("preNodeFinished", true);
            r.setDataMap(customData);
            return r;
        }
        TaskFlowLine taskFlowLine = taskFlowGraph.getLine(lineNumber);
        TaskTransRelation taskTransRelation = taskFlowLine.getTransRelation();
        List<TaskTransRelationDetail> relationDetailList = null;
        if(taskTransRelation!=null){
            relationDetailList = taskTransRelation.getDetailList();
        }
        // A line with no transfer relation, or one with an empty detail list, succeeds but does
        // not move on to the next node.
        if (CollectionUtils.isEmpty(relationDetailList)) {
            log.info(
                "FlowLineHandler#start flowInstId={}, lineNumber={}, relation is empty", flowInstId, lineNumber);
            FlowNodeEventResult r = new FlowNodeEventResult();
            r.setSuccess(true);
            r.setToNextNode(false);
            return r;
        }

        List<NodeInstance> nodeInstanceList = nodeEvent.getRefNodeInstance();
        Set<Long> submitOrgIds = new HashSet<>(16);
        // The task dimension members of the referenced instances are gathered into a set, so
        // instances sharing a member count once.
        for (NodeInstance nodeInstance : nodeInstanceList) {
            submitOrgIds.add(nodeInstance.getTaskDimMember());
        }
        Set<Long> outputOrgIds = TaskFlowServiceHelper.getOutputOrgIds(flowInstId, preNodeKey,
            relationDetailList, submitOrgIds);
        log.info("FlowLineHandler#start flowInstId={}, lineNumber={}, outputOrgIds={}", flowInstId,
            lineNumber, outputOrgIds);
        if (outputOrgIds.isEmpty()) {
            FlowNodeEventResult r = new FlowNodeEventResult();
            r.setSuccess(true);
            r.setToNextNode(false);
            return r;
        }

        // Reaching here means the source node is not finished but at least one org passes. The
        // next node receives preNodeFinished=false and the outputOrgIds set.
        FlowNodeEventResult r = new FlowNodeEventResult();
        r.setSuccess(true);
        Map<String, Object> customData = nodeEvent.getCustomData();
        customData.put("preNodeFinished", false);
        customData.put("outputOrgIds", outputOrgIds);
        r.setDataMap(customData);
        return r;
    }

    @Override
    protected void prepareNodeParam(NodeEvent currentNodeEvent, NodeEvent nextNodeEvent,
        FlowNodeEventResult result) {
        super.prepareNodeParam(currentNodeEvent, nextNodeEvent, result);
        Map<String, Object> customData = result.getDataMap();
        // The next event gets the same map object that onStart stored in the result, not a copy.
        nextNodeEvent.setCustomData(customData);
    }

}
