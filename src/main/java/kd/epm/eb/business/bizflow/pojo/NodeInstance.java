/*
 * Holds one node instance: the node it belongs to, its target object, its task dimension member
 * and its flow instance, plus a pending new status. It can be copied with clone and flattened with
 * toArray.
 */
package kd.epm.eb.business.bizflow.pojo;

/**
 * @description 节点实例
 */
public class NodeInstance extends InstanceObj implements Cloneable{
    // 节点编码
    private String nodeKey;
    // 目标对象id
    private Long refObj;
    // 任务维度成员id
    private Long taskDimMember;
    // 关联的流程实例id
    private Long flowInstanceId;
    // 校验变更时，每个节点实例的新状态
    private InstanceStatus newStatus;

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    public Long getRefObj() {
        return refObj;
    }

    public void setRefObj(Long refObj) {
        this.refObj = refObj;
    }

    public Long getTaskDimMember() {
        return taskDimMember;
    }

    public void setTaskDimMember(Long taskDimMember) {
        this.taskDimMember = taskDimMember;
    }

    public Long getFlowInstanceId() {
        return flowInstanceId;
    }

    public void setFlowInstanceId(Long flowInstanceId) {
        this.flowInstanceId = flowInstanceId;
    }

    /**
     * The copy is shallow. The fields declared here are String, Long and an enum, so the copy
     * shares no mutable state through them.
     */
    @Override
    public NodeInstance clone() {
        try {
            NodeInstance clone = (NodeInstance) super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so reaching this catch is treated as an error rather
            // than reported as a checked exception.
            throw new AssertionError();
        }
    }

    /**
     * The array has a fixed layout of ten slots: id, flow instance id, status name, begin time,
     * start user, update time, update user, node key, target object and task dimension member.
     * newStatus is not included. A null status throws NullPointerException at slot 2.
     */
    public Object[] toArray() {
        Object[] values = new Object[10];
        values[0] = this.getId();
        values[1] = this.getFlowInstanceId();
        values[2] = this.getStatus().name();
        values[3] = this.getBeginTime();
        values[4] = this.getStartUser();
        values[5] = this.getUpdateTime();
        values[6] = this.getUpdateUser();
        values[7] = this.getNodeKey();
        values[8] = this.getRefObj();
        values[9] = this.getTaskDimMember();
        return values;
    }

    public InstanceStatus getNewStatus() {
        return newStatus;
    }

    public void setNewStatus(InstanceStatus newStatus) {
        this.newStatus = newStatus;
    }
}
