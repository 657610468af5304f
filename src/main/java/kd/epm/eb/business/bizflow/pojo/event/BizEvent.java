package kd.epm.eb.business.bizflow.pojo.event;

/**
 * @description 业务事件的基类
 */
public abstract class BizEvent extends EbFlowEvent {

}
