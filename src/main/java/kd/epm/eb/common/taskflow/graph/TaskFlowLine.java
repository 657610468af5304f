/*
 * One directed edge of a TaskFlowGraph. It names its source and target nodes by number and may
 * carry a TaskTransRelation. The id is fixed at construction because it has no setter.
 */
package kd.epm.eb.common.taskflow.graph;

import kd.epm.eb.common.taskflow.TaskTransRelation;

public class TaskFlowLine {
    private String name;
    private String number;
    private String sourceNodeNum;
    private String targetNodeNum;
    private TaskTransRelation transRelation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The number is the graph's lookup key, but changing it after the line has been added does not
     * move the line within the graph's lineMap.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getSourceNodeNum() {
        return sourceNodeNum;
    }

    public void setSourceNodeNum(String sourceNodeNum) {
        this.sourceNodeNum = sourceNodeNum;
    }

    public String getTargetNodeNum() {
        return targetNodeNum;
    }

    public void setTargetNodeNum(String targetNodeNum) {
        this.targetNodeNum = targetNodeNum;
    }

    public TaskTransRelation getTransRelation() {
        return transRelation;
    }

    public void setTransRelation(TaskTransRelation transRelation) {
        this.transRelation = transRelation;
    }


    private Long id;

    /**
     * There is no no-argument constructor, so every line is built with an id, which may be null.
     */
    public TaskFlowLine(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
