/*
 * Returned by node event handlers to say whether the flow may continue, which node instances the
 * current node produced and any extra data; toNextNode starts as true.
 */
package kd.epm.eb.business.bizflow.pojo;

import java.util.List;
import java.util.Map;

/**
 * @description: 节点事件消息执行结果
 */
public class FlowNodeEventResult extends FlowEventResult {
    // 该参数仅在完成处理器中生效；true-继续往下走  false-不能继续往下走
    private boolean toNextNode = true;
    // 当前节点产生的实例数据，适用于完成处理器生效，非回滚处理器；用于生成下游节点的实例
    private List<NodeInstance> refNodeInstance;
    // 自定义对象
    private Map<String,Object> dataMap;

    public boolean isToNextNode() {
        return toNextNode;
    }

    public void setToNextNode(boolean toNextNode) {
        this.toNextNode = toNextNode;
    }

    public List<NodeInstance> getRefNodeInstance() {
        return refNodeInstance;
    }

    /**
     * The list is stored by reference, so later changes to it by the caller show through here.
     */
    public void setRefNodeInstance(List<NodeInstance> refNodeInstance) {
        this.refNodeInstance = refNodeInstance;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}
