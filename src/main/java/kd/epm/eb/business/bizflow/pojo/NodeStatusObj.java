/*
 * Summarises one node of a flow instance: how many of its instances are not started, running or
 * finished, together with the node status, keys and last modifier. Fields are filled through
 * setters and flattened by toArrays.
 */
package kd.epm.eb.business.bizflow.pojo;

import java.util.Date;

/**
 * @description 流程节点下实例汇总的对象，主要是各个状态下的实例个数
 */
public class NodeStatusObj {
    // 未开始的实例个数
    private int notStartInsSum;
    // 执行中的实例个数
    private int ingInsSum;
    // 已完成的实例个数
    private int endInsSum;
    // 节点状态
    private InstanceStatus status;
    // 节点编码
    private String nodeKey;
    // 主键id
    private Long id;
    // 流程实例id
    private Long flowInsId;
    // 修改人
    private Long modifier;
    // 修改时间
    private Date modifyDate;

    /**
     * The three counts start at 0 and are only changed through their setters; nothing here keeps
     * them consistent with status.
     */
    public int getNotStartInsSum() {
        return notStartInsSum;
    }

    public void setNotStartInsSum(int notStartInsSum) {
        this.notStartInsSum = notStartInsSum;
    }

    public int getIngInsSum() {
        return ingInsSum;
    }

    public void setIngInsSum(int ingInsSum) {
        this.ingInsSum = ingInsSum;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    public void setStatus(InstanceStatus status) {
        this.status = status;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFlowInsId() {
        return flowInsId;
    }

    public void setFlowInsId(Long flowInsId) {
        this.flowInsId = flowInsId;
    }

    /**
     * The array has a fixed layout of nine slots: id, flow instance id, status name, node key, the
     * three counts, modify date and modifier. With counts 3, 2 and 0, slots 4 to 6 hold boxed
     * Integers 3, 2 and 0. A null status throws NullPointerException at slot 2.
     */
    public Object[] toArrays() {
        Object[] values = new Object[9];
        values[0] = this.getId();
        values[1] = this.getFlowInsId();
        values[2] = this.getStatus().name();
        values[3] = this.getNodeKey();
        values[4] = this.getNotStartInsSum();
        values[5] = this.getIngInsSum();
        values[6] = this.getEndInsSum();
        values[7] = this.getModifyDate();
        values[8] = this.getModifier();
        return values;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public int getEndInsSum() {
        return endInsSum;
    }

    public void setEndInsSum(int endInsSum) {
        this.endInsSum = endInsSum;
    }
}
