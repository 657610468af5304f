/*
 * Base of every flow event. It holds the message id, the resend and queue flags and the flow model
 * id. Jackson type annotations let a serialized event be read back as its concrete subclass.
 */
package kd.epm.eb.business.bizflow.pojo.event;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * @description epb中发布的通知事件，由于需要进行反序列化操作，因此定义getter和setter进行传值
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        // On serialization Jackson writes each name as a type property, "@type" by default for
        // this setting. Reading maps the name back to its class, so each name must match the
        // @JsonTypeName of its subclass. BizEvent is abstract and has no entry.
        @JsonSubTypes.Type(value = ReportUpdateEvent.class, name = "ReportUpdateEvent"),
        @JsonSubTypes.Type(value = NodeEvent.class, name = "NodeEvent"),
        @JsonSubTypes.Type(value = NodeUpdateEvent.class, name = "NodeUpdateEvent"),
})
public abstract class EbFlowEvent implements Serializable {

    // Fixes the serial form, so adding fields does not break reading events written earlier.
    private static final long serialVersionUID = 1L;

    //消息唯一标识
    private String mesId;

    //消息重新发送标识
    private boolean isResend;

    // 是否使用队列
    private boolean useQueue = true;
    // 流程模型id
    private Long flowId;

    public String getMesId() {
        return mesId;
    }

    public void setMesId(String mesId) {
        this.mesId = mesId;
    }

    // The boolean field is named isResend, but the accessors are isResend and setResend, so
    // Jackson sees the property as "resend".
    public boolean isResend() {
        return isResend;
    }

    public void setResend(boolean resend) {
        isResend = resend;
    }

    // Events use the queue unless told otherwise; RptUpdateHandler sets this to false on the
    // events it sends.
    public boolean isUseQueue() {
        return useQueue;
    }

    public void setUseQueue(boolean useQueue) {
        this.useQueue = useQueue;
    }

    public Long getFlowId() {
        return flowId;
    }

    public void setFlowId(Long flowId) {
        this.flowId = flowId;
    }
}
