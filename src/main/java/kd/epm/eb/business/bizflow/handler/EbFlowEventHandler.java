/*
 * Base type for flow event handlers: each one maps an event consume context to a flow event
 * result.
 */
package kd.epm.eb.business.bizflow.handler;

import kd.epm.eb.business.bizflow.pojo.EventConsumeContext;
import kd.epm.eb.business.bizflow.pojo.FlowEventResult;

public abstract class EbFlowEventHandler {

    public abstract FlowEventResult handle(EventConsumeContext context);
}
