/*
 * Gives the preset period levels as one-letter codes, Y, H, Q and M, from year down to month, each
 * with a localised label.
 */
package kd.epm.eb.common.enums;

/**
 * The period levels preset in a model.
 */
public enum PresetPeriodEnum {

    /**
     * The codes are letters, not digits, so code that parses them as numbers would fail.
     */
    YEAR("Y", new MultiLangEnumBridge("年", "PresetPeriodEnum_0", "epm-eb-common")),
    HALFYEAR("H", new MultiLangEnumBridge("半年", "PresetPeriodEnum_1", "epm-eb-common")),
    QUARTER("Q", new MultiLangEnumBridge("季度", "PresetPeriodEnum_2", "epm-eb-common")),
    MONTH("M", new MultiLangEnumBridge("月", "PresetPeriodEnum_3", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    PresetPeriodEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
