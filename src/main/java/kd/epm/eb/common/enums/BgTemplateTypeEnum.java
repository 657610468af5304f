/*
 * Gives each budget template kind a string number and a translatable name. The numbers "0" to "2"
 * follow declaration order, and with no lookup offered, callers compare getNumber; for example,
 * "1" is FLOAT.
 */
package kd.epm.eb.common.enums;

/**
 * The kinds of budget template.
 */
public enum BgTemplateTypeEnum {

    FIX("0", new MultiLangEnumBridge("固定表", "BgTemplateTypeEnum_0", "epm-eb-common")),
    FLOAT("1", new MultiLangEnumBridge("浮动表", "BgTemplateTypeEnum_1", "epm-eb-common")),
    EBFIX("2", new MultiLangEnumBridge("预算固定表", "BgTemplateTypeEnum_2", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    BgTemplateTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }
}
