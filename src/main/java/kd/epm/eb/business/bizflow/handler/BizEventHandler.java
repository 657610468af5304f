/*
 * Event handler whose handle method returns null without reading the context.
 */
package kd.epm.eb.business.bizflow.handler;

import kd.epm.eb.business.bizflow.pojo.EventConsumeContext;
import kd.epm.eb.business.bizflow.pojo.FlowEventResult;

public class BizEventHandler extends EbFlowEventHandler {
    @Override
    public FlowEventResult handle(EventConsumeContext context) {
        return null;
    }
}
