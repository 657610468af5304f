/*
 * Lists the upgrade check items. Each item pairs a fixed key string with a multilingual display
 * name held in a MultiLangEnumBridge. Check implementations pass one constant into each result
 * they build, for example TEMPLATEUSEPERIOD or UNCOMMITREPORT. Each constant's bridge comes from a
 * private static factory method called in its initializer. This works because those methods read
 * no static field of the enum.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 预算体系升级校验项目
 */
public enum EbUpgradeCheckItem {
    
    // 检查费用预算体系的预置期间
    BUDGETPERIOD("budgetPeriod", getBudgetPeriod()),
    
    // 检查往来组织维度
    INTERNALCOMPANY("internalCompany", getInternalCompany()),
    
    // 检查变动类型维度下的实际数初始化和数据采集维度成员
    CHANGETYPE("changeType", getChangeType()),

    // 检查是否存在编制或查询，且整表只读为是的预算模板
    BUDGETTEMPLATE("budgetTemplate", getBudgetTemplate()),
    
    // 检查预算模板是否使用了[财年变量]
    TEMPLATEUSEPERIOD("templateUsePeriod", getTemplateUsePeriod()),
    
    // 检查费用预算体系是否设置了数据采集的采集执行方案
    DATACOLLECTION("dataCollection", getDataCollection()),
    
    // 检查是否存在未提交的费用预算表实例
    UNCOMMITREPORT("unCommitReport", getUnCommitReport()),

    // 检查是否存在审核工作流中的费用预算报表实例
    AUDITREPORT("auditReport", getAuditReport()),

    // 检查是否存在审核中的调整调剂单
    ADJUSTBILL("adjustbill", getAdjustBill()),
    
    // 检查是否使用了费用预算业务规则
    BIZRULE("bizRule", getBizRule());
    
    /**
     * Item key strings are not checked for uniqueness. ADJUSTBILL uses the all-lowercase
     * "adjustbill", unlike the camelCase keys of the other items, so any lookup by key must match
     * that exact spelling.
     */
    private String item;
    private MultiLangEnumBridge bridge;

    public String getItem() {
        return item;
    }

    /**
     * Returns the localized text rather than the bridge object, and resolves it again on every
     * call.
     */
    public String getBridge() {
        return bridge.loadKDString();
    }

    EbUpgradeCheckItem(String item,MultiLangEnumBridge bridge) {
        this.item = item;
        this.bridge = bridge;
    }

    /**
     * Each factory passes the Chinese display text, a resource key and the resource project. The
     * key numbers run from EbUpgradeCheckItem_1 to EbUpgradeCheckItem_10, but they do not follow
     * the order in which the constants are declared.
     */
    private static MultiLangEnumBridge getBudgetPeriod() {
        return new MultiLangEnumBridge("检查费用预算体系的预置期间","EbUpgradeCheckItem_8","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getInternalCompany() {
        return new MultiLangEnumBridge("检查往来组织维度","EbUpgradeCheckItem_9","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getChangeType() {
        return new MultiLangEnumBridge("检查变动类型维度下的“实际数初始化“和”数据采集“维度成员","EbUpgradeCheckItem_10","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getBudgetTemplate() {
        return new MultiLangEnumBridge("检查是否存在编制或查询，且整表只读为“是”的预算模板","EbUpgradeCheckItem_1","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateUsePeriod() {
        return new MultiLangEnumBridge("检查预算模板是否使用了[财年变量]","EbUpgradeCheckItem_2","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDataCollection() {
        return new MultiLangEnumBridge("检查费用预算体系是否设置了数据采集的采集执行方案","EbUpgradeCheckItem_3","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getUnCommitReport() {
        return new MultiLangEnumBridge("检查是否存在未提交的费用预算表实例","EbUpgradeCheckItem_4","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizRule() {
        return new MultiLangEnumBridge("检查是否使用了费用预算业务规则","EbUpgradeCheckItem_5","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAuditReport() {
        return new MultiLangEnumBridge("检查是否存在审核工作流中的费用预算报表实例","EbUpgradeCheckItem_6","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAdjustBill() {
        return new MultiLangEnumBridge("检查是否存在审核中的调整调剂单","EbUpgradeCheckItem_7","epm-eb-formplugin");
    }
    
    
}
