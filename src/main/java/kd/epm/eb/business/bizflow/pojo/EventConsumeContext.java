/*
 * Carries what a handler needs while consuming one event: the event itself and the flow graph it
 * belongs to, both set by the caller before handling.
 */
package kd.epm.eb.business.bizflow.pojo;

import kd.epm.eb.business.bizflow.pojo.event.EbFlowEvent;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;

/**
 * @description 各业务事件的处理上下文对象
 */
public class EventConsumeContext {
    //流程及节点事件信息
    private EbFlowEvent event;
    //流程图对象
    private TaskFlowGraph taskFlowGraph;

    public EbFlowEvent getEvent() {
        return event;
    }

    public void setEvent(EbFlowEvent event) {
        this.event = event;
    }

    /**
     * The cast is unchecked and its type comes from the assignment target, so a wrong target type
     * fails with ClassCastException at the caller's assignment. For example, RptUpdateHandler
     * assigns the result to ReportUpdateEvent.
     */
    public <T extends EbFlowEvent> T getRealEvent() {
        return (T) this.event;
    }

    public TaskFlowGraph getTaskFlowGraph() {
        return taskFlowGraph;
    }

    public void setTaskFlowGraph(TaskFlowGraph taskFlowGraph) {
        this.taskFlowGraph = taskFlowGraph;
    }
}
