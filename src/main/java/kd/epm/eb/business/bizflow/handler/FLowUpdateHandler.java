/*
 * Applies a change to a task flow's definition to the runtime records of that flow. When the whole
 * flow is deleted, it removes every flow instance together with its node instances and node status
 * rows. For node or line changes, selDelNodeAndPreNode sorts the affected nodes into ones to drop
 * and upstream nodes to re-fire, and selData works out which node instances to rebuild.
 * updateNodeIns and updateNodeStatus then rewrite the rows, and callPreNodes re-sends FINISH
 * events, all inside one transaction. Each helper fills collections owned by delNodeUpdate, so the
 * order of the calls matters.
 */
package kd.epm.eb.business.bizflow.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.business.bizflow.pojo.EventConsumeContext;
import kd.epm.eb.business.bizflow.pojo.FlowEventResult;
import kd.epm.eb.business.bizflow.pojo.InstanceStatus;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.NodeStatusObj;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.business.bizflow.pojo.event.NodeEvent;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;
import kd.epm.eb.business.bizflow.util.BizFlowEventUtil;
import kd.epm.eb.business.bizflow.util.BizFlowInstanceUtil;
import kd.epm.eb.business.bizflow.util.NodeInstanceUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.taskflow.TaskFlowNodeType;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.taskflow.graph.TaskFlowLine;
import kd.epm.eb.common.utils.CollectionUtils;

public class FLowUpdateHandler extends BizEventHandler{

    @Override
    public FlowEventResult handle(EventConsumeContext context) {
        // The cast relies on the dispatcher routing only NodeUpdateEvent instances to this
        // handler. HandlerFactory does this by the event's runtime type.
        NodeUpdateEvent updateEvent = (NodeUpdateEvent) context.getRealEvent();
        if(updateEvent.isDeleteTaskFlow()){
            delFlowDel(updateEvent);
        }else {
            delNodeUpdate(context, updateEvent);
        }
        // Neither branch builds a result, so callers always receive null from this handler.
        return null;
    }

    private void delFlowDel(NodeUpdateEvent updateEvent) {
        Long flowId = updateEvent.getFlowId();
        List<Long> flowInsIdList = BizFlowInstanceUtil.getFlowInsByFlowId(flowId);
        if(flowInsIdList.size() > 0) {
            // The three deletes share one transaction, so a failure in any of them rolls back all
            // three. Rethrowing after markRollback passes the original error on to the caller.
            try (TXHandle txHandle = TX.required("FLowUpdateHandler-del")) {
                try {
                    BizFlowInstanceUtil.delFlowInsById(flowInsIdList);
                    NodeInstanceUtil.delNodeInsByFlowAndNode(flowInsIdList, null);
                    NodeInstanceUtil.delNodeStatusByFlowAndNode(flowInsIdList, null);
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }

    private void delNodeUpdate(EventConsumeContext context, NodeUpdateEvent updateEvent) {
        Map<String, List<NodeInstance>> upNodeInstances = updateEvent.getUpNodeInstances();
        List<String> upLineKeys = updateEvent.getUpLineKeys();
        // The handler exits only when both the node map and the line list are empty. A change to
        // lines alone still proceeds.
        if (!CollectionUtils.isNotEmpty(upNodeInstances)
            && !CollectionUtils.isNotEmpty(upLineKeys)) {
            return;
        }

        TaskFlowGraph taskFlowGraph = context.getTaskFlowGraph();
        // The flow instance is added before the query below, so a flow that has no instance yet
        // gets one, and the rest of the method then works on it.
        if(updateEvent.isCheckInstance()){
            BizFlowInstanceUtil.addBizFlowInstance(taskFlowGraph.getId(), 0L, true);
        }
        List<Long> flowInsIds = BizFlowInstanceUtil.getFlowInsByFlowId(taskFlowGraph.getId());
        if(!CollectionUtils.isNotEmpty(flowInsIds)){
            return;
        }
        Set<String> callNodes = new HashSet<>(16);
        Set<String> delNodes = new HashSet<>(16);
        List<Pair<Long, String>> delNodeInsPair = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(upNodeInstances)
            || CollectionUtils.isNotEmpty(upLineKeys)) {
            List<Long> delStatusObjIdList = new LinkedList<>();
            // This call must come before selData. It removes entries with a null value from
            // upNodeInstances, and selData calls forEach on every remaining value, which would
            // fail on null.
            selDelNodeAndPreNode(upLineKeys, delNodes, callNodes, taskFlowGraph, upNodeInstances);

            List<NodeInstance> newNodeIns = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(upNodeInstances)) {
                // A node whose own instances are being replaced is not re-fired, even when it is
                // the source of an incoming line of another updated node.
                callNodes.removeAll(upNodeInstances.keySet()); //upNodeInstances 已存在的节点. 不再unComplete
                selData(flowInsIds, upNodeInstances, newNodeIns, delNodeInsPair, delStatusObjIdList);
            }

            // Inside the transaction, node instances are written first, then status rows, and
            // events are sent last. Events therefore go out only after the rewrites have succeeded
            // without an exception.
            try (TXHandle txHandle = TX.required("FLowUpdateHandler")) {
                try {
                    updateNodeIns(delNodes, flowInsIds, delNodeInsPair, newNodeIns);
                    updateNodeStatus(newNodeIns, flowInsIds, delNodes, delStatusObjIdList,
                            updateEvent.isCheckInstance());
                    callPreNodes(taskFlowGraph, flowInsIds, callNodes);
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Whole-node deletes and per-(flow instance, node) deletes both run before the insert.
     * newNodeIns can hold old instances that are reused unchanged, and their rows are removed by
     * the pair delete, so inserting afterwards restores them rather than duplicating them.
     */
    private void updateNodeIns(Set<String> delNodes, List<Long> flowInsIds,
                    List<Pair<Long, String>> delNodeInsPair, List<NodeInstance> newNodeIns) {
        if(delNodes.size() > 0) {
            NodeInstanceUtil.delNodeInsByFlowAndNode(flowInsIds, delNodes);
        }

        if(delNodeInsPair.size() > 0){
            NodeInstanceUtil.delNodeInsByFlowAndNodeBat(delNodeInsPair);
        }

        if(newNodeIns.size() > 0){
            NodeInstanceUtil.addNodeInstances(newNodeIns);
        }
    }

    /**
     * When "start" is among the targets, only start-node events are sent, one per flow instance,
     * and every other target key is ignored for that call.
     */
    private void callPreNodes(TaskFlowGraph taskFlowGraph, List<Long> flowInsIdList,
                    Set<String> targetNodeKeys) {
        if (CollectionUtils.isEmpty(targetNodeKeys)) {
            return;
        }
        Long flowId = taskFlowGraph.getId();
        if (targetNodeKeys.contains("start")) {
            for (Long flowInsId : flowInsIdList) {
                NodeEvent nodeEvent = new NodeEvent();
                nodeEvent.setFlowInstanceId(flowInsId);
                nodeEvent.setCurrentNode("start");
                nodeEvent.setStatus(EventStatus.FINISH);
                nodeEvent.setResend(false);
                nodeEvent.setUseQueue(false);
                nodeEvent.setNodeType(TaskFlowNodeType.START);
                nodeEvent.setFlowId(flowId);
                BizFlowEventUtil.sendMessage(nodeEvent);
            }
        } else {
            // Only node instances in END status are fetched. A target node with no finished
            // instance in a flow instance therefore produces no event for that flow instance.
            Map<Long, Map<String, List<NodeInstance>>> nodeInsByNode = NodeInstanceUtil.getNodeInsByNode(flowInsIdList,
                            targetNodeKeys, InstanceStatus.END);

            if (nodeInsByNode.size() > 0) {
                // One APPROVE FINISH event is sent per (flow instance, node key) pair that has
                // results. For example, targets {A, B} where flow instance 7 has finished
                // instances only for A give a single event for (7, A), carrying A's instances as
                // references.
                nodeInsByNode.forEach((flowInsId, nodeInsMap) -> {
                    nodeInsMap.forEach((nodeKey, nodeInsList) -> {
                        NodeEvent nodeEvent = new NodeEvent();
                        nodeEvent.setFlowInstanceId(flowInsId);
                        nodeEvent.setCurrentNode(nodeKey);
                        nodeEvent.setStatus(EventStatus.FINISH);
                        nodeEvent.setResend(false);
                        nodeEvent.setUseQueue(false);
                        nodeEvent.setNodeType(TaskFlowNodeType.APPROVE);
                        nodeEvent.setRefNodeInstance(nodeInsList);
                        nodeEvent.setFlowId(flowId);
                        BizFlowEventUtil.sendMessage(nodeEvent);
                    });
                });
            }
        }
    }

    /**
     * Line keys that the graph does not know are skipped. For the other lines, the source node
     * goes into callNodes.
     */
    private void selDelNodeAndPreNode(List<String> upLineKeys, Set<String> delNodes,
            Set<String> callNodes, TaskFlowGraph taskFlowGraph,
            Map<String, List<NodeInstance>> upNodeInstances) {
        if (CollectionUtils.isNotEmpty(upLineKeys)) {
            for (String lineKey : upLineKeys) {
                TaskFlowLine line = taskFlowGraph.getLine(lineKey);
                if(line == null){
                    continue;
                }
                String source = line.getSourceNodeNum();
                if(source != null){
                    callNodes.add(source);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(upNodeInstances)) {
            for (Iterator<Map.Entry<String, List<NodeInstance>>> iterator = upNodeInstances.entrySet()
                            .iterator(); iterator.hasNext(); ) {
                Map.Entry<String, List<NodeInstance>> entry = iterator.next();
                // A null instance list marks the node as removed: it moves into delNodes and is
                // taken out of the map. This changes the event's own map, which later steps then
                // see without those keys.
                if (entry.getValue() == null) {
                    delNodes.add(entry.getKey());
                    iterator.remove();
                } else {
                    // For a node that is kept, the source of every incoming line is queued for
                    // re-firing, so upstream nodes re-send their results to it.
                    List<TaskFlowLine> nodePreRelLine = taskFlowGraph.getNodePreRelLine(
                            entry.getKey());
                    if (nodePreRelLine != null) {
                        nodePreRelLine.forEach(line -> {
                            String source = line.getSourceNodeNum();
                            if (source != null) {
                                callNodes.add(source);
                            }
                        });
                    }
                }
            }
        }

    }

    private void selData(List<Long> flowInsIds, Map<String, List<NodeInstance>> upNodeInstances,
                    List<NodeInstance> newNodeIns,
            List<Pair<Long, String>> delNodeInsPair, List<Long> delStatusObjsIds) {
        // Existing node instances and status rows are loaded once for all flow instances and
        // updated node keys, then looked up per flow instance below.
        Map<Long, Map<String, Map<Long, NodeInstance>>> nodeInsRptMap = NodeInstanceUtil.getNodeInsMapByNode(
                flowInsIds, upNodeInstances.keySet());

        List<NodeStatusObj> oldNodeStatusList = NodeInstanceUtil.selNodeStatusByFlowIns(flowInsIds,
                upNodeInstances.keySet());
        Map<Long, Map<String, NodeStatusObj>> oldNodeStatusMap = new HashMap<>(flowInsIds.size());
        oldNodeStatusList.forEach(statusObj -> {
            oldNodeStatusMap.computeIfAbsent(statusObj.getFlowInsId(), key -> new HashMap<>(16))
                    .put(statusObj.getNodeKey(), statusObj);
        });

        for (Long flowInsId : flowInsIds) {
            // A flow instance with no stored data gets an empty map, so all its updated instances
            // are treated as new.
            Map<String, Map<Long, NodeInstance>> allOldNodeInsMap = nodeInsRptMap.getOrDefault(
                    flowInsId, new HashMap<>(16));
            Map<String, NodeStatusObj> oldStatusObjMap = oldNodeStatusMap.getOrDefault(flowInsId,
                    new HashMap<>(16));

            upNodeInstances.forEach((nodeKey, nodeInsList) -> {
                NodeStatusObj oldStatusObj = oldStatusObjMap.get(nodeKey);
                if(oldStatusObj != null) {
                    // Returning here skips the node for this flow instance only. A node whose
                    // status row is END keeps its old instances, and no delete pair is added for
                    // it.
                    if (oldStatusObj.getStatus() == InstanceStatus.END) {
                        return;//已结束
                    }
                    delStatusObjsIds.add(
                            oldStatusObj.getId());
                }
                Map<Long, NodeInstance> oldNodeInsMap = allOldNodeInsMap.getOrDefault(nodeKey,
                        new HashMap<>(16));
                nodeInsList.forEach(nodeIns -> {
                    // An old instance is matched by refObj and reused as-is when its status equals
                    // the new one. This keeps its stored id and fields.
                    NodeInstance oldNodeIns = oldNodeInsMap.get(nodeIns.getRefObj());
                    if (oldNodeIns != null && oldNodeIns.getStatus() == nodeIns.getStatus()) {
                        newNodeIns.add(oldNodeIns);
                    } else {
                        // A null id is replaced with 0L on the same object. An instance that
                        // already has an id is cloned first, so the incoming object is not changed
                        // when it is stamped with this flow instance's id.
                        if (nodeIns.getId() == null) {
                            nodeIns.setId(0L);
                        } else {
                            nodeIns = nodeIns.clone();
                        }
                        nodeIns.setFlowInstanceId(flowInsId);
                        newNodeIns.add(nodeIns);
                    }
                });
                // The pair is added for every node that was not skipped, so every stored instance
                // of that node in this flow instance is deleted before newNodeIns is inserted.
                delNodeInsPair.add(new Pair<>(flowInsId, nodeKey));
            });
        }
    }

    /**
     * A status row is built per (flow instance, node key) from the instances in newNodeIns by
     * counting their statuses. For example, END, END, ING gives endInsSum 2, ingInsSum 1 and
     * notStartInsSum 0. Instances in any other status are not counted.
     */
    private void updateNodeStatus(List<NodeInstance> newNodeIns, List<Long> flowInsIdList,
                    Set<String> delNodeKeys,
            List<Long> delStatusObjIds, boolean addStarNode) {
        Map<Long, Map<String, NodeStatusObj>> newRecordsMap = new HashMap<>(16);
        for (NodeInstance nodeInstance : newNodeIns) {
            NodeStatusObj nodeStatusObj = newRecordsMap.computeIfAbsent(
                    nodeInstance.getFlowInstanceId(),
                    key -> new HashMap<>(16)).computeIfAbsent(nodeInstance.getNodeKey(),
                    key -> new NodeStatusObj());

            InstanceStatus status = nodeInstance.getStatus();
            if (status == InstanceStatus.END) {
                nodeStatusObj.setEndInsSum(nodeStatusObj.getEndInsSum() + 1);
            } else if (status == InstanceStatus.ING) {
                nodeStatusObj.setIngInsSum(nodeStatusObj.getIngInsSum() + 1);
            } else if (status == InstanceStatus.PRE) {
                nodeStatusObj.setNotStartInsSum(nodeStatusObj.getNotStartInsSum() + 1);
            }
        }

        // With addStarNode, each flow instance also gets a "start" row in END status and an "end"
        // row in PRE status. Existing rows for both keys are deleted first.
        if(addStarNode){
            for (Long flowInsId : flowInsIdList) {
                NodeStatusObj statusObj = new NodeStatusObj();
                statusObj.setStatus(InstanceStatus.END); //开始节点
                statusObj.setFlowInsId(flowInsId);
                statusObj.setNodeKey("start");
                Map<String, NodeStatusObj> statusObjMap = newRecordsMap.computeIfAbsent(flowInsId,
                        key -> new HashMap<>(16));
                statusObjMap.put(statusObj.getNodeKey(),  statusObj);

                NodeStatusObj endObj = new NodeStatusObj();
                endObj.setStatus(InstanceStatus.PRE);
                endObj.setFlowInsId(flowInsId);
                endObj.setNodeKey("end");
                statusObjMap.put(endObj.getNodeKey(),  endObj);
            }

            // The set is copied before "start" and "end" are added, so the caller's delNodes set
            // is left unchanged.
            delNodeKeys = new HashSet<>(delNodeKeys);
            delNodeKeys.add("start");
            delNodeKeys.add("end");
        }
        // Old rows are deleted by id and by node key before the new records are inserted, so each
        // (flow instance, node) keeps a single row.
        NodeInstanceUtil.delNodeStatusById(delStatusObjIds);
        NodeInstanceUtil.delNodeStatusByFlowAndNode(flowInsIdList, delNodeKeys);
        NodeInstanceUtil.addNodeStatusRecord(newRecordsMap);
    }
}
