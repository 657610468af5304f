/*
 * Codes a template as saved ("0") or published ("1"), each with a localised label that getName
 * resolves on every call. There is no reverse lookup.
 */
package kd.epm.eb.common.enums;

/**
 * The states of a template.
 */
public enum TemplateStatus {

    SAVE("0", new MultiLangEnumBridge("保存", "TemplateStatus_0", "epm-eb-common")),
    PUBLISH("1", new MultiLangEnumBridge("发布", "TemplateStatus_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    TemplateStatus(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
