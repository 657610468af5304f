/*
 * Describes a change to flow nodes. It says whether instances need checking, whether this is a
 * first save and whether the task flow is being deleted. It also carries the node links and node
 * instances as they were before the change.
 */
package kd.epm.eb.business.bizflow.pojo.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Map;

import kd.epm.eb.business.bizflow.pojo.NodeInstance;

/**
 * @description 节点更新事件
 */
@JsonTypeName("NodeUpdateEvent")
public class NodeUpdateEvent extends BizEvent {

    /**
     * As a primitive boolean, checkInstance reads as false when it is absent from the serialized
     * form; the same holds for firstSave and isDeleteTaskFlow.
     */
    private boolean checkInstance; // 是否需要校验实例
    private boolean firstSave; // 是否首次保存
    private List<String> upLineKeys; // 节点变更前的连线关系
    /**
     * Each value is the list of node instances that existed under that node code before the
     * change.
     */
    private Map<String, List<NodeInstance>> upNodeInstances;  // key是节点code

    /**
     * The accessors are named isDeleteTaskFlow and setDeleteTaskFlow, so Jackson treats the
     * property as "deleteTaskFlow".
     */
    private boolean isDeleteTaskFlow;

    public List<String> getUpLineKeys() {
        return this.upLineKeys;
    }

    public void setUpLineKeys(List<String> upLineKeys) {
        this.upLineKeys = upLineKeys;
    }

    public Map<String, List<NodeInstance>> getUpNodeInstances() {
        return upNodeInstances;
    }

    public void setUpNodeInstances(Map<String, List<NodeInstance>> upNodeInstances) {
        this.upNodeInstances = upNodeInstances;
    }

    public boolean isCheckInstance() {
        return checkInstance;
    }

    public void setCheckInstance(boolean checkInstance) {
        this.checkInstance = checkInstance;
    }

    public boolean isFirstSave() {
        return firstSave;
    }

    public void setFirstSave(boolean firstSave) {
        this.firstSave = firstSave;
    }

    public boolean isDeleteTaskFlow() {
        return isDeleteTaskFlow;
    }

    public void setDeleteTaskFlow(boolean deleteTaskFlow) {
        isDeleteTaskFlow = deleteTaskFlow;
    }
}
