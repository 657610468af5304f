/*
 * Mutable holder that links a flow graph id, a flow instance id and a node key. The ids are boxed
 * Longs and the key is a String, and each stays null until its setter is called.
 */
package kd.epm.eb.common.taskflow;

public class TaskFlowInstDto {
    private Long flowGraphId;
    private Long flowInstanceId;
    private String nodeKey;

    public Long getFlowGraphId() {
        return flowGraphId;
    }

    public void setFlowGraphId(Long flowGraphId) {
        this.flowGraphId = flowGraphId;
    }

    public Long getFlowInstanceId() {
        return flowInstanceId;
    }

    public void setFlowInstanceId(Long flowInstanceId) {
        this.flowInstanceId = flowInstanceId;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

}
