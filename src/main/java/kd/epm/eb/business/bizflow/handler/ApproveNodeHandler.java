/*
 * Starts an approval node in a report task flow. It finds the node instances for the current node,
 * notifies the executors of the node's subtasks for the relevant orgs, and decides which instances
 * the result carries on. onStart chooses the org set: every submitting org when the predecessor is
 * the start node or has finished, otherwise the outputOrgIds passed in custom data. The org-level
 * sendMessage skips executors already recorded in eb_taskflow_msg, saves new records, then sends
 * one message per executor with content built from report process data. prepareNodeParam hands the
 * resolved instances to the next node's event.
 */
package kd.epm.eb.business.bizflow.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.business.bizflow.pojo.EventConsumeContext;
import kd.epm.eb.business.bizflow.pojo.FlowNodeEventResult;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.event.NodeEvent;
import kd.epm.eb.business.bizflow.util.NodeInstanceUtil;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.taskflow.ExecutorGroupDto;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.taskflow.graph.TaskFlowLine;
import kd.epm.eb.common.taskflow.graph.TaskFlowNode;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 报表审批节点的事件处理器
 *
 */
public class ApproveNodeHandler extends ReportNodeHandler {

    private static final Log log = LogFactory.getLog(ApproveNodeHandler.class);

    /**
     * Every path reports success. toNextNode is set to false when there are no instances or no
     * audit-passed reports; otherwise it is left at the result's default.
     */
    @Override
    public FlowNodeEventResult onStart(EventConsumeContext eventContext) {
        NodeEvent nodeEvent = (NodeEvent) eventContext.getRealEvent();
        Long flowInstId = nodeEvent.getFlowInstanceId();
        String currNodeKey = nodeEvent.getCurrentNode();
        log.info("ApproveNodeHandler#start flowInstId={}, currNodeKey={}", flowInstId, currNodeKey);
        // Instances carried by the event take precedence; a lookup by flow instance and current
        // node key is only the fallback.
        List<NodeInstance> nodeInstanceList = nodeEvent.getRefNodeInstance();
        if (CollectionUtils.isEmpty(nodeInstanceList)) {
            nodeInstanceList = NodeInstanceUtil.getNodeInstanceByNode(flowInstId, Collections.singleton(currNodeKey));
        }
        // With no instances the node neither fails nor advances, so the flow stays at this node.
        if (CollectionUtils.isEmpty(nodeInstanceList)) {
            log.error("ApproveNodeHandler#start flowInstId={}, currNodeKey={}, nodeInstanceList is empty", flowInstId, currNodeKey);
            FlowNodeEventResult result = new FlowNodeEventResult();
            result.setSuccess(true);
            result.setToNextNode(false);
            return result;
        }
        // Each instance's task dimension member serves as an org id, and duplicates collapse in
        // the set.
        Set<Long> submitOrgIds = nodeInstanceList.stream().map(NodeInstance::getTaskDimMember)
                .collect(Collectors.toSet());

        TaskFlowGraph taskFlowGraph = eventContext.getTaskFlowGraph();
        TaskFlowNode currNode = taskFlowGraph.getNode(currNodeKey);
        // The event's pre-node value is passed to getLine, so it names the incoming line, and that
        // line's source gives the actual predecessor node.
        TaskFlowLine currTaskFlowLine = taskFlowGraph.getLine(nodeEvent.getPreNode());
        TaskFlowNode preNode = taskFlowGraph.getNode(currTaskFlowLine.getSourceNodeNum());
        List<NodeInstance> updateNodeInstanceList;
        // Coming straight from the start node, every submitting org is notified and every instance
        // is kept.
        if (preNode.isStartNode()) {
            sendMessage(currNode.getSubTaskIds(), submitOrgIds, flowInstId);
            updateNodeInstanceList = nodeInstanceList;
        } else {
            Map<String, Object> dataMap = nodeEvent.getCustomData();
            // The custom data must hold a Boolean under "preNodeFinished"; the cast unboxes it
            // directly.
            boolean preNodeFinished = (boolean) dataMap.get("preNodeFinished");
            if (preNodeFinished) {
                sendMessage(currNode.getSubTaskIds(), submitOrgIds, flowInstId);
                updateNodeInstanceList = nodeInstanceList;
            } else {
                // Only orgs the predecessor has already output are notified and kept; for example,
                // instances for orgs {1,2,3} with outputOrgIds {2} keep only org 2's instance.
                Set<Long> outputOrgIds = (Set<Long>) dataMap.get("outputOrgIds");
                sendMessage(currNode.getSubTaskIds(), outputOrgIds, flowInstId);
                updateNodeInstanceList = nodeInstanceList.stream()
                        .filter(v -> outputOrgIds.contains(v.getTaskDimMember())).collect(Collectors.toList());
            }
        }
        // Audit-passed reports are looked up over all submitting orgs, not just the filtered set.
        Set<Long> auditPassedReportIds = TaskFlowServiceHelper.getAuditPassedReportIds(flowInstId, currNodeKey, submitOrgIds);
        log.info("ApproveNodeHandler#start flowInstId={}, currNodeKey={}, auditPassedReportIds size={}", flowInstId, currNodeKey, auditPassedReportIds.size());
        FlowNodeEventResult result = new FlowNodeEventResult();
        result.setSuccess(true);
        // With no passed reports the node waits and carries the org-filtered instances.
        if (CollectionUtils.isEmpty(auditPassedReportIds)) {
            result.setToNextNode(false);
            result.setRefNodeInstance(updateNodeInstanceList);
        } else {
            // Otherwise the filter runs over the full instance list, keeping instances whose
            // refObj is an audit-passed report id.
            List<NodeInstance> newNodeInstanceList = nodeInstanceList.stream().filter(v -> auditPassedReportIds
                    .contains(v.getRefObj())).collect(Collectors.toList());
            result.setRefNodeInstance(newNodeInstanceList);
        }
        return result;
    }

    /**
     * After the base preparation, the next event receives the same instance list the current event
     * holds, replacing any list set on it before.
     */
    @Override
    protected void prepareNodeParam(NodeEvent currentNodeEvent, NodeEvent nextNodeEvent, FlowNodeEventResult result) {
        super.prepareNodeParam(currentNodeEvent, nextNodeEvent, result);

        List<NodeInstance> nodeInstanceList = currentNodeEvent.getRefNodeInstance();
        nextNodeEvent.setRefNodeInstance(nodeInstanceList);
    }

    /**
     * Collects the task processes for the given subtasks and orgs, drops executors already
     * notified for the same flow instance, task pack, org and template, and passes the rest to the
     * executor-level sendMessage.
     */
    private void sendMessage(List<Long> taskIds, Set<Long> outputOrgIds, Long flowInstId) {
        // The class-level lock makes the check of existing records and the saving of new ones run
        // one at a time within this JVM, so two concurrent starts cannot both find no record and
        // send twice.
        synchronized (ApproveNodeHandler.class) {
            log.info("ApproveNodeHandler#sendMessage flowInstId={}, taskIds={}, outputOrgIds={} start", flowInstId, taskIds, outputOrgIds);
            if (CollectionUtils.isEmpty(outputOrgIds)) {
                log.error("ApproveNodeHandler#sendMessage flowInstId={}, taskIds={}, outputOrgIds is empty", flowInstId, taskIds);
                return;
            }
            QFilter taskProcessFilter = new QFilter("task", "in", taskIds);
            taskProcessFilter.and("org", "in", outputOrgIds);
            DynamicObjectCollection taskProcessList = QueryServiceHelper
                    .query("eb_taskprocess",
                            "id,task.tasklist.model.id", taskProcessFilter.toArray());
            if (CollectionUtils.isEmpty(taskProcessList)) {
                log.error("ApproveNodeHandler#sendMessage flowInstId={}, taskIds={}, taskProcessList is empty", flowInstId, taskIds);
                return;
            }

            // The model id comes from the last row and is used for every message sent.
            Long modelId = 0L;
            Set<Long> pkIds = new HashSet<>(16);
            for (DynamicObject taskProcess : taskProcessList) {
                modelId = taskProcess.getLong("task.tasklist.model.id");
                pkIds.add(taskProcess.getLong("id"));
            }
            // Full objects are loaded because the executors, task list, org and template are not
            // in the query result.
            Map<Object, DynamicObject> taskProcessMap = BusinessDataServiceHelper
                    .loadFromCache(pkIds.toArray(),
                            "eb_taskprocess");

            Set<Long> sourceIds = new HashSet<>(16);
            Set<Long> orgIds = new HashSet<>(16);
            Set<Long> tempIds = new HashSet<>(16);
            for (DynamicObject taskProcess : taskProcessMap.values()) {
                Long taskPackId = taskProcess.getLong("task.tasklist.id");
                Long orgId = taskProcess.getLong("org.id");
                Long tempId = taskProcess.getLong("template.id");
                sourceIds.add(taskPackId);
                orgIds.add(orgId);
                tempIds.add(tempId);
            }
            // Fetches records of messages already sent for this flow instance, narrowed to the
            // collected task packs, orgs and templates.
            QFilter qFilter = new QFilter("flowinstid", "=", flowInstId);
            qFilter.and("source", "in", sourceIds);
            qFilter.and("org", "in", orgIds);
            qFilter.and("temp", "in", tempIds);
            DynamicObjectCollection sendMsgList = QueryServiceHelper.query("eb_taskflow_msg",
                    "flowinstid,source,org,temp,executor", qFilter.toArray());
            Set<String> msgKeys = new HashSet<>(16);
            for (DynamicObject sendMsg : sendMsgList) {
                Long instId = sendMsg.getLong("flowinstid");
                Long taskPackId = sendMsg.getLong("source");
                Long orgId = sendMsg.getLong("org");
                Long tempId = sendMsg.getLong("temp");
                Long executorId = sendMsg.getLong("executor");
                // The key is flowinst!taskpack!org!template!executor, for example "100!7!3!5!9",
                // and it must match the key built in the executor loop below.
                msgKeys.add(instId + "!" + taskPackId + "!" + orgId + "!" + tempId + "!" + executorId);
            }

            // Maps each executor id to the task pack, org and template groups not yet notified to
            // that executor.
            Map<Long, Set<ExecutorGroupDto>> executorGroupMap = new HashMap<>(16);

            for (DynamicObject taskProcess : taskProcessMap.values()) {
                Long taskPackId = taskProcess.getLong("task.tasklist.id");
                Long orgId = taskProcess.getLong("org.id");
                Long tempId = taskProcess.getLong("template.id");
                ExecutorGroupDto groupDto = new ExecutorGroupDto();
                groupDto.setTaskPackId(taskPackId);
                groupDto.setEntityId(orgId);
                groupDto.setTempId(tempId);
                DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
                for (DynamicObject executor : executors) {
                    Long executorId = executor.getLong("fbasedataid_id");
                    String uniqueKeys = flowInstId + "!" + taskPackId + "!" + orgId + "!" + tempId + "!" + executorId;
                    // Skips an executor already notified for this combination, for example
                    // executor 9 for pack 7, org 3 and template 5 in flow 100.
                    if (msgKeys.contains(uniqueKeys)) {
                        continue;
                    }
                    Set<ExecutorGroupDto> group = executorGroupMap.computeIfAbsent(executorId, v -> new HashSet<>(16));
                    group.add(groupDto);
                }
            }
            // When every executor has already been notified, nothing is saved or sent.
            if (executorGroupMap.isEmpty()) {
                log.error("ApproveNodeHandler#sendMessage flowInstId={}, taskIds={}, message sent", flowInstId, taskIds);
                return;
            }
            sendMessage(modelId, executorGroupMap, flowInstId);
        }
    }

    /**
     * Saves the send records before sending, so if sending later fails the records still exist and
     * a later start will not resend these messages.
     */
    private void sendMessage(Long modelId, Map<Long, Set<ExecutorGroupDto>> executorGroupMap, Long flowInstId) {
        //消息发送记录入库
        saveSendMsg(modelId, flowInstId, executorGroupMap);

        String title = ResManager
                .loadKDString("预算编制通知", "ApproveNodeHandler_1", "epm-eb-business");
        String tag = ResManager.loadKDString("我执行的任务", "ApproveNodeHandler_2", "epm-eb-business");
        StringBuilder url = new StringBuilder();
        // The link opens eb_executetask for the model in task-flow mode, and every receiver gets
        // the same link.
        url.append(UrlService.getDomainContextUrl()).append("/?formId=eb_executetask").append("&model=")
                .append(modelId).append("&isTaskFlow=true");

        // Each executor gets one message, whose content covers all of that executor's task packs,
        // orgs and templates.
        for (Map.Entry<Long, Set<ExecutorGroupDto>> entry : executorGroupMap.entrySet()) {
            List<Long> receivers = new ArrayList<>(1);
            receivers.add(entry.getKey());
            Set<ExecutorGroupDto> executorGroup = entry.getValue();
            Set<Long> taskPackIds = executorGroup.stream().map(ExecutorGroupDto::getTaskPackId)
                    .collect(Collectors.toSet());
            Set<Long> entityIds = executorGroup.stream().map(ExecutorGroupDto::getEntityId).collect(Collectors.toSet());
            Set<Long> tempIds = executorGroup.stream().map(ExecutorGroupDto::getTempId).collect(Collectors.toSet());
            String content = buildMessageContent(taskPackIds, entityIds, tempIds);
            MessageUtils.get()
                    .sendMessageWithSender("eb_executetask", title, content,
                            receivers, MessageUtils.MessageType.YUNZHIJIA, UserUtils.getUserId(), tag, url.toString());

        }
    }

    /**
     * Creates one eb_taskflow_msg row per executor and group, all with the same timestamp, and
     * saves them in one batch; these rows are what the duplicate check in the org-level
     * sendMessage reads.
     */
    private void saveSendMsg(Long modelId, Long flowInstId, Map<Long, Set<ExecutorGroupDto>> executorGroupMap) {
        Date now = TimeServiceHelper.now();
        List<DynamicObject> sendMsgList = new ArrayList<>(16);
        for (Map.Entry<Long, Set<ExecutorGroupDto>> entry : executorGroupMap.entrySet()) {
            Long executorId = entry.getKey();
            Set<ExecutorGroupDto> groupList = entry.getValue();
            for (ExecutorGroupDto group : groupList) {
                Long taskPackId = group.getTaskPackId();
                Long orgId = group.getEntityId();
                Long tempId = group.getTempId();
                DynamicObject sendMsg = BusinessDataServiceHelper.newDynamicObject("eb_taskflow_msg");
                sendMsg.set("model", modelId);
                sendMsg.set("flowinstid", flowInstId);
                sendMsg.set("executor", executorId);
                sendMsg.set("source", taskPackId);
                sendMsg.set("org", orgId);
                sendMsg.set("temp", tempId);
                sendMsg.set("createdate", now);
                sendMsgList.add(sendMsg);
            }
        }
        SaveServiceHelper.save(sendMsgList.toArray(new DynamicObject[sendMsgList.size()]));
    }

    /**
     * Turns task packs into model, year, data type and version, finds the report processes that
     * match these and the given entities and templates, and writes one line per
     * entity-period-version-datatype with that scope's template names. Returns an empty string
     * when no task pack or report process is found.
     */
    private String buildMessageContent(Set<Long> taskPackIds, Set<Long> entityIds, Set<Long> tempIds) {
        QFilter qFilter = new QFilter("id", "in", taskPackIds);
        DynamicObjectCollection taskPackList = QueryServiceHelper.query("eb_tasklist",
                "model,year,datatype,version", qFilter.toArray());
        if (CollectionUtils.isEmpty(taskPackList)) {
            return "";
        }
        // The model id is taken from the last task pack.
        Long modelId = 0L;
        Set<Long> periodIds = new HashSet<>(taskPackList.size());
        Set<Long> datatypeIds = new HashSet<>(taskPackList.size());
        Set<Long> versionIds = new HashSet<>(taskPackList.size());
        for (DynamicObject taskPack : taskPackList) {
            modelId = taskPack.getLong("model");
            Long periodId = taskPack.getLong("year");
            Long datatypeId = taskPack.getLong("datatype");
            Long versionId = taskPack.getLong("version");
            periodIds.add(periodId);
            datatypeIds.add(datatypeId);
            versionIds.add(versionId);
        }
        // Each dimension is matched with "in", so report processes for any combination of the
        // collected values match.
        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("datatype", "in", datatypeIds);
        reportFilter.and("entity", "in", entityIds);
        reportFilter.and("template", "in", tempIds);

        DynamicObjectCollection reportProcessList = QueryServiceHelper
                .query("eb_reportprocess",
                        "id,period.id,period.name,version.id,version.name,datatype.id,datatype.name,entity.id,entity.name,template.name",
                        reportFilter.toArray());
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return "";
        }
        Map<String, Set<String>> reportMap = new HashMap<>(16);
        StringBuilder rowKeys = new StringBuilder();
        for (DynamicObject reportProcess : reportProcessList) {
            Long entityId = reportProcess.getLong("entity.id");
            String entityName = reportProcess.getString("entity.name");
            Long periodId = reportProcess.getLong("period.id");
            String periodName = reportProcess.getString("period.name");
            Long versionId = reportProcess.getLong("version.id");
            String versionName = reportProcess.getString("version.name");
            Long datatypeId = reportProcess.getLong("datatype.id");
            String datatypeName = reportProcess.getString("datatype.name");
            // The key holds id@name pairs joined by "!!", so members with the same name but
            // different ids stay separate; the names are read back by splitting.
            rowKeys.append(entityId).append("@").append(entityName)
                    .append("!!").append(periodId).append("@").append(periodName)
                    .append("!!").append(versionId).append("@").append(versionName)
                    .append("!!").append(datatypeId).append("@").append(datatypeName);
            String templateName = reportProcess.getString("template.name");
            Set<String> templateNames = reportMap.computeIfAbsent(rowKeys.toString(), v -> new HashSet<>(16));
            templateNames.add(templateName);
            // Clears the builder so the next row starts a fresh key.
            rowKeys.setLength(0);
        }
        if (reportMap.isEmpty()) {
            return "";
        }
        StringBuilder message = new StringBuilder(ResManager
                .loadKDString("编制范围：", "ApproveNodeHandler_3",
                        "epm-eb-business"));
        // The key "3@East!!11@FY!!21@V1!!31@Budget" with templates {A,B} fills the pattern with
        // East, FY, V1, Budget and "A,B" (in set order).
        for (Map.Entry<String, Set<String>> entry : reportMap.entrySet()) {
            String key = entry.getKey();
            String[] dimArr = key.split("!!");
            String[] entityArr = dimArr[0].split("@");
            String entityName = entityArr[1];
            String[] periodArr = dimArr[1].split("@");
            String periodName = periodArr[1];
            String[] versionArr = dimArr[2].split("@");
            String versionName = versionArr[1];
            String[] datatypeArr = dimArr[3].split("@");
            String datatypeName = datatypeArr[1];
            Set<String> tempNames = entry.getValue();
            String reportNames = tempNames.stream().collect(Collectors.joining(","));
            message.append(ResManager
                    .loadResFormat("%1-%2-%3-%4;%5", "ApproveNodeHandler_4",
                            "epm-eb-business", entityName, periodName, versionName, datatypeName, reportNames));
            // Each scope line ends with "\n\r".
            message.append("\n\r");
        }
        return message.toString();
    }

}
