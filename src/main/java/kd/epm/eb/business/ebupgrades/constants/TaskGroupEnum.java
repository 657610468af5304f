/*
 * Lists the groups of upgrade processing tasks. Each group holds only a multilingual name, built
 * inline with its resource key and project. The key numbers do not follow the order in which the
 * constants are declared.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 预算体系升级处理项目
 */
public enum TaskGroupEnum {

    // 基础数据
    BASEDATA(new MultiLangEnumBridge("基础数据", "TaskGroupEnum_3", "epm-eb-formplugin")),

    // 数据锁定
    DATALOCK(new MultiLangEnumBridge("数据锁定", "TaskGroupEnum_5", "epm-eb-formplugin")),

    // 维度数据共享
    DIMDATASHARE(new MultiLangEnumBridge("维度数据共享", "TaskGroupEnum_6", "epm-eb-formplugin")),

    // 多维数据
    OLAPDATA(new MultiLangEnumBridge("多维数据", "TaskGroupEnum_1", "epm-eb-formplugin")),

    // 成员权限
    MEMBERPERM(new MultiLangEnumBridge("成员权限", "TaskGroupEnum_2", "epm-eb-formplugin")),

    // 功能权限
    FUNCPERM(new MultiLangEnumBridge("功能权限", "TaskGroupEnum_4", "epm-eb-formplugin")),

    // 调整调剂
    ADJUSTBILL(new MultiLangEnumBridge("调整调剂", "TaskGroupEnum_7", "epm-eb-formplugin")),

    // 预算控制
    CONTROL(new MultiLangEnumBridge("预算控制", "TaskGroupEnum_8", "epm-eb-formplugin"));

    private MultiLangEnumBridge name;

    TaskGroupEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        // The name is resolved to text on every call, so the result follows the language in effect
        // at call time.
        return name.loadKDString();
    }
}
