package kd.epm.eb.business.bizflow.pojo;

/**
 * @description 实例状态
 */
public enum InstanceStatus{
    // 未开始
    PRE,
    // 执行中/已发起
    ING,
    // 已结束/已通过/完成
    END
}
