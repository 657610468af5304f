package kd.epm.eb.common.taskflow.graph;

import java.util.Map;

public class TaskFlowGraph {
    private long dataTypeId;
    private Long id;
    private Map<String, TaskFlowLine> lineMap;
    private long modelId;
    private String name;
    private Map<String, TaskFlowNode> nodeMap;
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

}
