/*
 * Handles the built-in start node by always reporting success and allowing the flow to move to the
 * next node; only the finish hook is overridden here.
 */
package kd.epm.eb.business.bizflow.handler;

import kd.epm.eb.business.bizflow.pojo.EventConsumeContext;
import kd.epm.eb.business.bizflow.pojo.FlowNodeEventResult;

/**
 * @description 开始节点内置事件的处理类，只需要重写完成方法即可
 */
public class StartNodeHandler extends AbstractNoteHandler{
    @Override
    public FlowNodeEventResult onFinish(EventConsumeContext eventContext) {
        // No node instances are attached, so the result's refNodeInstance stays null.
        FlowNodeEventResult result = new FlowNodeEventResult();
        result.setToNextNode(true);
        result.setSuccess(true);
        return result;
    }

}
