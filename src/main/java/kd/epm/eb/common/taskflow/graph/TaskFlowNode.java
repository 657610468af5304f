/*
 * One node of a TaskFlowGraph, keyed there by its number, with a type, a display order and the ids
 * of its sub tasks. The id has no setter and is fixed by the constructor.
 */
package kd.epm.eb.common.taskflow.graph;

import java.util.List;
import kd.epm.eb.common.taskflow.TaskFlowNodeType;

public class TaskFlowNode {
    private String name;
    private TaskFlowNodeType nodeType;
    private String number;
    private int orderSeq;
    private List<Long> subTaskIds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaskFlowNodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(TaskFlowNodeType nodeType) {
        this.nodeType = nodeType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getOrderSeq() {
        return orderSeq;
    }

    public void setOrderSeq(int orderSeq) {
        this.orderSeq = orderSeq;
    }

    public List<Long> getSubTaskIds() {
        return subTaskIds;
    }

    public void setSubTaskIds(List<Long> subTaskIds) {
        this.subTaskIds = subTaskIds;
    }


    private Long id;

    public TaskFlowNode(Long id) {
        this.id = id;
    }

    /**
     * Sets the id, number and name together; the type stays null until setNodeType is called.
     */
    public TaskFlowNode(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public boolean isStartNode() {
        // Enum constants are singletons, so an identity check is enough. A node whose type was
        // never set is neither a start node nor an end node.
        return nodeType == TaskFlowNodeType.START;
    }

    public boolean isEndNode() {
        return nodeType == TaskFlowNodeType.END;
    }
}
