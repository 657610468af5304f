/*
 * Gives the two events that trigger a check, budget table submit ("1") and preparation check
 * ("2"), each with a localised label.
 */
package kd.epm.eb.common.enums;

/**
 * The events that trigger a check.
 */
public enum TriggerEventEnum {

    BUDGET_TABLE_SUBMIT("1", new MultiLangEnumBridge("预算表提交", "TriggerEventEnum_0", "epm-eb-common")),
    PREPARING_CHECK("2", new MultiLangEnumBridge("编制检查", "TriggerEventEnum_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    TriggerEventEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /** The event's number: its value. */
    public String getNumber() {
        // getNumber and getValue both read the same field, so the two always agree.
        return value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
