/*
 * Plain holder for a reject target: an availability flag, a node id, a process instance id and a
 * business key.
 */
package kd.epm.eb.common.approveBill.Entity;

public class RejectNodeInfo {
    /**
     * available is primitive and starts false. The other three fields stay null until set.
     */
    private boolean available;
    private String nodeId;
    private Long processInstanceId;
    private String businessKey;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
