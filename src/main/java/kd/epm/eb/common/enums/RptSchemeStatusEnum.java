/*
 * Codes a report scheme as disabled ("0") or enabled ("1"), each with a localised label. There is
 * no reverse lookup.
 */
package kd.epm.eb.common.enums;

/**
 * The states of a report scheme.
 */
public enum RptSchemeStatusEnum {

    DISABLE("0", new MultiLangEnumBridge("禁用", "RptSchemeStatusEnum_0", "epm-eb-common")),
    ENABLE("1", new MultiLangEnumBridge("启用", "RptSchemeStatusEnum_1", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    RptSchemeStatusEnum(String number, MultiLangEnumBridge name) {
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
