/*
 * Holds one task flow as nodes and lines keyed by their numbers, with the model, org view,
 * version, year and data type it belongs to. Nodes and lines are added with addNode and addLine
 * and are looked up by number. A line names its end nodes only by number, so it may name a node
 * that is not in nodeMap. getNextLineByNode and getNodePreRelLine find the lines leaving or
 * entering a node by scanning every line.
 */
package kd.epm.eb.common.taskflow.graph;

import java.util.List;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.Map;

public class TaskFlowGraph {
    private long dataTypeId;
    private Long id;
    /**
     * LinkedHashMap keeps lines in insertion order, and that is the order in which
     * getNextLineByNode and getNodePreRelLine return them.
     */
    private Map<String, TaskFlowLine> lineMap = new LinkedHashMap<>(16);
    private long modelId;
    private String name;
    /**
     * Nodes are also kept in insertion order, which is the order they were added, not their
     * orderSeq.
     */
    private Map<String, TaskFlowNode> nodeMap = new LinkedHashMap<>(16);
    private String number;
    private long orgViewId;
    private long versionId;
    private long yearId;
    private boolean status;

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, TaskFlowLine> getLineMap() {
        return lineMap;
    }

    /**
     * The given map replaces the ordered default as it is, and later addLine calls write into it.
     */
    public void setLineMap(Map<String, TaskFlowLine> lineMap) {
        this.lineMap = lineMap;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, TaskFlowNode> getNodeMap() {
        return nodeMap;
    }

    public void setNodeMap(Map<String, TaskFlowNode> nodeMap) {
        this.nodeMap = nodeMap;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }


    public TaskFlowGraph() {
    }

    public TaskFlowGraph(Long id) {
        this.id = id;
    }

    /** Adds a node under its number. */
    public void addNode(TaskFlowNode node) {
        // Keyed by number, so a second node with the same number replaces the first. A null number
        // is accepted as a LinkedHashMap key.
        nodeMap.put(node.getNumber(), node);
    }

    /** Adds a line under its number. */
    public void addLine(TaskFlowLine line) {
        lineMap.put(line.getNumber(), line);
    }

    public TaskFlowNode getNode(String number) {
        return nodeMap.get(number);
    }

    public TaskFlowLine getLine(String number) {
        return lineMap.get(number);
    }

    /** The lines leaving the node. */
    public List<TaskFlowLine> getNextLineByNode(String nodeNumber) {
        // Every call scans all lines, so the cost grows with the line count. A null node number
        // matches nothing and gives an empty list.
        List<TaskFlowLine> lines = new ArrayList<>(4);
        for (TaskFlowLine line : lineMap.values()) {
            // Calling equals on nodeNumber, not on the line's value, means lines with a null
            // source node are simply skipped.
            if (nodeNumber != null && nodeNumber.equals(line.getSourceNodeNum())) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The lines entering the node. */
    public List<TaskFlowLine> getNodePreRelLine(String nodeNumber) {
        List<TaskFlowLine> lines = new ArrayList<>(4);
        for (TaskFlowLine line : lineMap.values()) {
            if (nodeNumber != null && nodeNumber.equals(line.getTargetNodeNum())) {
                lines.add(line);
            }
        }
        return lines;
    }
}
