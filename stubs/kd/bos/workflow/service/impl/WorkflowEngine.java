// Stand-in for the host platform's workflow engine: processes of bills, kept in this process.
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.ApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.ApprovalRecordItem;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;

/**
 * Processes are deployed per entity and operation as an ordered list of nodes. Triggering one for a
 * bill starts an instance at its first node with participants (a task per participant); jumping
 * moves the instance to another node, and reaching an "EndEvent" node ends it.
 */
public final class WorkflowEngine implements WorkflowService {

    static final WorkflowEngine INSTANCE = new WorkflowEngine();

    public static final String PENDING = "待审核";

    private final AtomicLong seq = new AtomicLong(1000L);
    private final Map<String, List<WFFlowElement>> definitions = new HashMap<>();
    private final Map<Long, Instance> instances = new LinkedHashMap<>();
    private final Map<String, Long> instanceByKey = new HashMap<>();
    private final Map<Long, TaskEntityImpl> tasks = new LinkedHashMap<>();

    private static final class Instance {
        final long id;
        final String businessKey;
        final String entityNumber;
        final List<WFFlowElement> nodes;
        int current;
        boolean ended;
        final List<ApprovalRecordGroup> records = new ArrayList<>();
        final Map<String, Object> variables = new HashMap<>();

        Instance(long id, String businessKey, String entityNumber, List<WFFlowElement> nodes) {
            this.id = id;
            this.businessKey = businessKey;
            this.entityNumber = entityNumber;
            this.nodes = nodes;
        }
    }

    public static WorkflowEngine get() {
        return INSTANCE;
    }

    private static String defKey(String entityNumber, String operation) {
        return entityNumber + "|" + operation;
    }

    public synchronized void deploy(String entityNumber, String operation, List<WFFlowElement> nodes) {
        definitions.put(defKey(entityNumber, operation), new ArrayList<>(nodes));
    }

    public synchronized List<WFFlowElement> getElements(String entityNumber, String operation) {
        List<WFFlowElement> nodes = definitions.get(defKey(entityNumber, operation));
        return nodes == null ? new ArrayList<WFFlowElement>() : new ArrayList<>(nodes);
    }

    private Instance running(String businessKey) {
        Long id = instanceByKey.get(businessKey);
        Instance inst = id == null ? null : instances.get(id);
        return inst == null || inst.ended ? null : inst;
    }

    private static Long currentUserId() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? null : ctx.getCurrUserId();
    }

    private static String userName(Long userId) {
        if (userId == null) {
            return "";
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
        return user == null ? String.valueOf(userId) : user.getString("name");
    }

    /** Starts the bill's process for the operation; false when no process is deployed for it. */
    public synchronized boolean trigger(String businessKey, String operation, String entityNumber, Map<String, Object> variables) {
        List<WFFlowElement> nodes = definitions.get(defKey(entityNumber, operation));
        if (nodes == null || nodes.isEmpty()) {
            return false;
        }
        if (running(businessKey) != null) {
            throw new KDBizException(ResManager.loadResFormat("单据%1已在流程中。", "WorkflowEngine_0", "bos-wf-engine", businessKey));
        }
        Instance inst = new Instance(seq.incrementAndGet(), businessKey, entityNumber, new ArrayList<>(nodes));
        if (variables != null) {
            inst.variables.putAll(variables);
        }
        instances.put(inst.id, inst);
        instanceByKey.put(businessKey, inst.id);
        ApprovalRecordGroup submit = new ApprovalRecordGroup("submit");
        Long submitter = currentUserId();
        WFFlowElement start = nodes.get(0);
        submit.getChildren().add(new ApprovalRecordItem(start.getId(), start.getName(), operation, userName(submitter), submitter));
        inst.records.add(submit);
        int first = 0;
        while (first < nodes.size() && nodes.get(first).getParticipants().isEmpty() && !isWaitOrEnd(nodes.get(first))) {
            first++;
        }
        moveTo(inst, Math.min(first, nodes.size() - 1));
        return true;
    }

    private static boolean isWaitOrEnd(WFFlowElement node) {
        return "WaitTask".equals(node.getType()) || "EndEvent".equals(node.getType());
    }

    private void moveTo(Instance inst, int index) {
        tasks.values().removeIf(t -> t.getProcessInstanceId() == inst.id);
        inst.current = index;
        WFFlowElement node = inst.nodes.get(index);
        if ("EndEvent".equals(node.getType())) {
            inst.ended = true;
            return;
        }
        for (Long user : node.getParticipants()) {
            long taskId = seq.incrementAndGet();
            tasks.put(taskId, new TaskEntityImpl(taskId, inst.id, inst.businessKey, node.getId(), node.getName(), user,
                    "wf_approvalpage"));
        }
    }

    public synchronized boolean inProcess(String businessKey) {
        return running(businessKey) != null;
    }

    public synchronized Long getProcessInstanceId(String businessKey) {
        Instance inst = running(businessKey);
        return inst == null ? null : inst.id;
    }

    /** Moves the instance from its current node to the target node. */
    public synchronized void jumpToNode(Long processInstanceId, String targetNodeId, String currentNodeId) {
        Instance inst = processInstanceId == null ? null : instances.get(processInstanceId);
        if (inst == null || inst.ended) {
            throw new KDBizException(ResManager.loadResFormat("流程实例%1不存在或已结束。", "WorkflowEngine_1", "bos-wf-engine", processInstanceId));
        }
        if (currentNodeId != null && !currentNodeId.equals(inst.nodes.get(inst.current).getId())) {
            throw new KDBizException(ResManager.loadResFormat("流程当前不在节点%1。", "WorkflowEngine_2", "bos-wf-engine", currentNodeId));
        }
        for (int i = 0; i < inst.nodes.size(); i++) {
            if (inst.nodes.get(i).getId().equals(targetNodeId)) {
                WFFlowElement from = inst.nodes.get(inst.current);
                ApprovalRecordGroup jump = new ApprovalRecordGroup("jump");
                Long user = currentUserId();
                jump.getChildren().add(new ApprovalRecordItem(from.getId(), from.getName(), "jump", userName(user), user));
                inst.records.add(jump);
                moveTo(inst, i);
                return;
            }
        }
        throw new KDBizException(ResManager.loadResFormat("流程没有节点%1。", "WorkflowEngine_3", "bos-wf-engine", targetNodeId));
    }

    private List<TaskEntityImpl> pendingTasks(String businessKey) {
        List<TaskEntityImpl> out = new ArrayList<>();
        for (TaskEntityImpl t : tasks.values()) {
            if (businessKey.equals(t.getBusinessKey())) {
                out.add(t);
            }
        }
        return out;
    }

    @Override
    public synchronized Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        for (TaskEntityImpl t : pendingTasks(businessKey)) {
            if (userId != null && userId.equals(t.getAssigneeId())) {
                return t.getId();
            }
        }
        return null;
    }

    @Override
    public synchronized TaskInfo findTaskById(Long taskId) {
        return taskId == null ? null : tasks.get(taskId);
    }

    public synchronized List<Long> getApprovers(String businessKey) {
        List<Long> out = new ArrayList<>();
        for (TaskEntityImpl t : pendingTasks(businessKey)) {
            if (!out.contains(t.getAssigneeId())) {
                out.add(t.getAssigneeId());
            }
        }
        return out;
    }

    public synchronized List<BizProcessStatus> getStatus(String businessKey) {
        List<BizProcessStatus> out = new ArrayList<>();
        Instance inst = running(businessKey);
        if (inst == null) {
            return out;
        }
        WFFlowElement node = inst.nodes.get(inst.current);
        List<TaskEntityImpl> pending = pendingTasks(businessKey);
        if (pending.isEmpty()) {
            BizProcessStatus s = new BizProcessStatus();
            s.setProcessStatus("1");
            s.setCurrentNodeName(node.getName());
            out.add(s);
        }
        for (TaskEntityImpl t : pending) {
            BizProcessStatus s = new BizProcessStatus();
            s.setProcessStatus("1");
            s.setCurrentNodeName(t.getName());
            s.setParticipantId(t.getAssigneeId());
            s.setParticipantName(userName(t.getAssigneeId()));
            out.add(s);
        }
        return out;
    }

    /** The bill's records: the steps taken, then one "pending" group for the waiting tasks. */
    public synchronized List<IApprovalRecordGroup> getRecords(String businessKey) {
        Long id = instanceByKey.get(businessKey);
        Instance inst = id == null ? null : instances.get(id);
        if (inst == null) {
            return new ArrayList<>();
        }
        List<IApprovalRecordGroup> out = new ArrayList<IApprovalRecordGroup>(inst.records);
        List<TaskEntityImpl> pending = pendingTasks(businessKey);
        if (!pending.isEmpty()) {
            ApprovalRecordGroup group = new ApprovalRecordGroup("pending");
            for (TaskEntityImpl t : pending) {
                group.getChildren().add(new ApprovalRecordItem(t.getTaskDefinitionKey(), t.getName(), PENDING,
                        userName(t.getAssigneeId()), t.getAssigneeId()));
            }
            out.add(group);
        }
        return out;
    }

    /** One map per node of the bill's process: nodeId, nodeName, type, executed. */
    public synchronized List<Map<String, Object>> getWindowRecords(String businessKey) {
        Long id = instanceByKey.get(businessKey);
        Instance inst = id == null ? null : instances.get(id);
        if (inst == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < inst.nodes.size(); i++) {
            WFFlowElement n = inst.nodes.get(i);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nodeId", n.getId());
            m.put("nodeName", n.getName());
            m.put("type", n.getType());
            m.put("executed", inst.ended || i < inst.current);
            out.add(m);
        }
        return out;
    }
}
