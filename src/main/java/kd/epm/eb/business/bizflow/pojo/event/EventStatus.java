package kd.epm.eb.business.bizflow.pojo.event;

/**
 * @description 节点事件状态
 */
public enum EventStatus {
    // 开始
    START,
    // 失败
    FAILED,
    // 回退
    ROLLBACK,
    // 完成
    FINISH
}
