/*
 * Carries a node-level notification within a flow instance: the current and previous node, the
 * event status, the node type, the node instances involved and free-form custom data.
 * RptUpdateHandler fills all of these except preNode and customData before sending.
 */
package kd.epm.eb.business.bizflow.pojo.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.common.taskflow.TaskFlowNodeType;

/**
 * @description 节点通知事件，在各个节点流程中抛出的事件
 */
@JsonTypeName("NodeEvent")
public class NodeEvent extends EbFlowEvent {
    // 流程实例id
    private Long flowInstanceId;
    // 前置节点
    private String preNode;
    // 当前节点
    private String currentNode;
    // 事件状态
    private EventStatus status;
    // 当前节点的类型-提交节点/审批节点
    private TaskFlowNodeType nodeType;
    // 关联的节点实例
    private List<NodeInstance> refNodeInstance;
    // 自定义数据 key:String value:业务对象
    private Map<String, Object> customData;

    /**
     * RptUpdateHandler sets this to ROLLBACK or FINISH. START and FAILED are other possible
     * values.
     */
    public EventStatus getStatus() {
        return status;
    }

    public void setStatus(EventStatus status) {
        this.status = status;
    }

    /**
     * RptUpdateHandler never sets this, so events built there carry a null preNode.
     */
    public String getPreNode() {
        return preNode;
    }

    public void setPreNode(String preNode) {
        this.preNode = preNode;
    }

    public String getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    public Long getFlowInstanceId() {
        return flowInstanceId;
    }

    public void setFlowInstanceId(Long flowInstanceId) {
        this.flowInstanceId = flowInstanceId;
    }

    public TaskFlowNodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(TaskFlowNodeType nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * The map is created on first read, so this never returns null. Once read, Jackson writes
     * customData as an empty object rather than null.
     */
    public Map<String, Object> getCustomData() {
        if (customData == null) {
            customData = new HashMap<>(16);
        }
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /**
     * The list is stored by reference. In RptUpdateHandler it is the grouped list of instances for
     * one flow instance and node key.
     */
    public List<NodeInstance> getRefNodeInstance() {
        return refNodeInstance;
    }

    public void setRefNodeInstance(List<NodeInstance> refNodeInstance) {
        this.refNodeInstance = refNodeInstance;
    }
}
