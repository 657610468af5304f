/*
 * Creates a new handler for each event, chosen by the event's runtime class. Node events are split
 * further by node type.
 */
package kd.epm.eb.business.bizflow.handler;

import kd.epm.eb.business.bizflow.pojo.event.EbFlowEvent;
import kd.epm.eb.business.bizflow.pojo.event.NodeEvent;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;
import kd.epm.eb.business.bizflow.pojo.event.ReportUpdateEvent;
import kd.epm.eb.common.taskflow.TaskFlowNodeType;

public class HandlerFactory {

    public static EbFlowEventHandler getHandler(EbFlowEvent event) {
        // null is returned for a NodeEvent whose node type is not matched below and for any event
        // class not listed, so callers must handle a missing handler.
        EbFlowEventHandler handler = null;
        if (event instanceof NodeEvent) {
            NodeEvent nodeEvent = (NodeEvent) event;
            TaskFlowNodeType nodeType = nodeEvent.getNodeType();
            if (nodeType == TaskFlowNodeType.APPROVE) {
                handler = new ApproveNodeHandler();
            } else if (nodeType == TaskFlowNodeType.COMMIT) {
                handler = new CommitNodeHandler();
            } else if (nodeType == TaskFlowNodeType.LINE) {
                handler = new FlowLineHandler();
            } else if (nodeType == TaskFlowNodeType.START) {
              handler = new StartNodeHandler();
            }
        } else if(event instanceof NodeUpdateEvent) {
            handler = new FLowUpdateHandler();
        } else if(event instanceof ReportUpdateEvent) {
            handler = new RptUpdateHandler();
        }
        return handler;
    }
}
