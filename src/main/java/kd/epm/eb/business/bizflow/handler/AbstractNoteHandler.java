/*
 * Handles events for one step of a task flow graph and moves the flow on. handle dispatches on the
 * event status to the onStart, onRollBack or onFinish hook. On a successful, uncancelled result it
 * first updates node instance statuses, then sends START events for the next steps. The graph
 * alternates nodes and lines: an event on a line produces one event for the line's target node,
 * and an event on a node produces one event per outgoing line.
 */
package kd.epm.eb.business.bizflow.handler;

import java.util.List;

import kd.epm.eb.business.bizflow.pojo.EventConsumeContext;
import kd.epm.eb.business.bizflow.pojo.FlowEventResult;
import kd.epm.eb.business.bizflow.pojo.FlowNodeEventResult;
import kd.epm.eb.business.bizflow.pojo.InstanceStatus;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.business.bizflow.pojo.event.NodeEvent;
import kd.epm.eb.business.bizflow.util.BizFlowEventUtil;
import kd.epm.eb.business.bizflow.util.NodeInstanceUtil;
import kd.epm.eb.common.taskflow.TaskFlowNodeType;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.taskflow.graph.TaskFlowLine;
import kd.epm.eb.common.taskflow.graph.TaskFlowNode;

public class AbstractNoteHandler extends EbFlowEventHandler {


    /**
     * Subclasses override these hooks; the defaults report success and keep the result's own
     * toNextNode setting, except rollback, which never advances.
     */
    public FlowNodeEventResult onStart(EventConsumeContext eventContext){
        return getDefaultResult();
    }
    public FlowNodeEventResult onRollBack(EventConsumeContext eventContext){
        FlowNodeEventResult defaultResult = getDefaultResult();
        defaultResult.setToNextNode(false);
        return defaultResult;
    }

    public FlowNodeEventResult onFinish(EventConsumeContext eventContext){
        return getDefaultResult();
    }


    protected FlowNodeEventResult getDefaultResult(){
        FlowNodeEventResult result = new FlowNodeEventResult();
        result.setSuccess(true);
        return result;
    }


    /**
     * event消息处理
     * @param context
     */
    @Override
    public FlowEventResult handle(EventConsumeContext context){
        // The context's event must be a NodeEvent; any status other than the three handled leaves
        // the result null, so nothing is updated or sent.
        NodeEvent event = (NodeEvent)context.getRealEvent();
        FlowNodeEventResult result =null;
        EventStatus status = event.getStatus();
        if(status == EventStatus.START){
            result = onStart(context);
        }else if(status == EventStatus.ROLLBACK){
            result = onRollBack(context);
        }else if(status == EventStatus.FINISH){
            result = onFinish(context);
        }
        // Status is written before the next events go out, so receivers see this step already
        // updated.
        if(result!=null && !result.isCancel() && result.isSuccess()){
            // 更新节点状态
            updateNodeStatus(context,result);
            // 发送下一节点的开始消息
            toNextNode(context,result);
        }
        return result;
    }

    public void toNextNode(EventConsumeContext context, FlowNodeEventResult result) {

        // Returns without sending when the hook declined to advance or produced no result.
        if(result==null || !result.isToNextNode()){
            return;
        }
        NodeEvent preEvent = (NodeEvent)context.getRealEvent();
        TaskFlowGraph taskFlowGraph = context.getTaskFlowGraph();

        if(taskFlowGraph != null){

            String currentNode = preEvent.getCurrentNode();
            if(preEvent.getNodeType() == TaskFlowNodeType.LINE){ // 来至连接线的事件 获取下一节点
                TaskFlowLine taskFlowLine = taskFlowGraph.getLine(currentNode);
                // If the line or its target node is not in the graph, nothing is sent and the flow
                // stops here.
                if(taskFlowLine!=null){
                    TaskFlowNode nextNode = taskFlowGraph.getNode(taskFlowLine.getTargetNodeNum());
                    if(nextNode!=null){
                        NodeEvent ebFlowEvent = new NodeEvent();
                        ebFlowEvent.setNodeType(nextNode.getNodeType());
                        ebFlowEvent.setFlowInstanceId(preEvent.getFlowInstanceId());
                        ebFlowEvent.setCurrentNode(nextNode.getNumber());
                        prepareNodeParam(preEvent,ebFlowEvent,result);
                        BizFlowEventUtil.sendMessage(ebFlowEvent);
                    }
                }
            }else{
                // A node with, for example, two outgoing lines sends two LINE events, one per
                // line; a node with no outgoing lines sends none.
                List<TaskFlowLine> nextLines = taskFlowGraph.getNextLineByNode(currentNode);
                for(TaskFlowLine line:nextLines){
                    NodeEvent ebFlowEvent = new NodeEvent();
                    ebFlowEvent.setNodeType(TaskFlowNodeType.LINE);
                    ebFlowEvent.setCurrentNode(line.getNumber());
                    prepareNodeParam(preEvent,ebFlowEvent,result);
                    BizFlowEventUtil.sendMessage(ebFlowEvent);
                }
            }
        }
    }

    /**
     * 更新节点状态
     * @param context
     * @param result
     */
    protected void updateNodeStatus(EventConsumeContext context, FlowNodeEventResult result) {
        NodeEvent event = (NodeEvent)context.getRealEvent();
        TaskFlowNodeType nodeType = event.getNodeType();
        TaskFlowGraph taskFlowGraph = context.getTaskFlowGraph();
        // Lines carry no node instances, and nothing is updated without a graph.
        if(nodeType!=TaskFlowNodeType.LINE && taskFlowGraph!=null){
            List<NodeInstance> refNodeInstance = event.getRefNodeInstance();
            // Instances carried on the event take precedence over those supplied by the hook's
            // result.
            if(refNodeInstance==null){
                refNodeInstance = result.getRefNodeInstance();
            }
            if(refNodeInstance!=null){
                EventStatus eventStatus = event.getStatus();
                for(NodeInstance nodeInstance:refNodeInstance){
                    // Only instances with no status set yet get one. FINISH or advancing gives
                    // END, otherwise START or ROLLBACK gives ING; for example, a START event whose
                    // result advances ends as END.
                    if(nodeInstance.getNewStatus()==null){
                        if(EventStatus.FINISH == eventStatus || result.isToNextNode()){
                            nodeInstance.setNewStatus(InstanceStatus.END);
                        }else if(EventStatus.START == eventStatus){
                            nodeInstance.setNewStatus(InstanceStatus.ING);
                        }else if(EventStatus.ROLLBACK == eventStatus){
                            nodeInstance.setNewStatus(InstanceStatus.ING);
                        }
                    }

                }
            }

            // Runs even when no instance list was found, passing null together with the flow
            // instance and node.
            NodeInstanceUtil.updateStatus(refNodeInstance,event.getFlowInstanceId(),event.getCurrentNode());

        }
    }

    /**
     * Every follow-up event starts as START, is sent without the queue and records the sending
     * step as its previous node; the result parameter is unused here but is available to
     * overriding handlers.
     */
    protected void prepareNodeParam(NodeEvent currentNodeEvent, NodeEvent nextNodeEvent,FlowNodeEventResult result){
        nextNodeEvent.setFlowInstanceId(currentNodeEvent.getFlowInstanceId());
        nextNodeEvent.setFlowId(currentNodeEvent.getFlowId());
        nextNodeEvent.setUseQueue(false);
        nextNodeEvent.setPreNode(currentNodeEvent.getCurrentNode());
        nextNodeEvent.setStatus(EventStatus.START);
    }
}
