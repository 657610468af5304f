/*
 * Holds a business flow instance: the flow model id and version kept alongside what it inherits
 * from InstanceObj, read and written through plain accessors.
 */
package kd.epm.eb.business.bizflow.pojo;

/**
 * @description 业务流程实例对象
 */
public class BizFlowInstance extends InstanceObj {
    // 流程id
    private Long flowId;
    // 版本号
    private Long version;

    public Long getFlowId() {
        return flowId;
    }

    public void setFlowId(Long flowId) {
        this.flowId = flowId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

}
