/*
 * Gives each control period kind an index from 1 to 4, a translatable name, and a number derived
 * from the constant's own name.
 */
package kd.epm.eb.common.enums;

/**
 * The period kinds budget control works on.
 */
public enum BgControlPeriodTypeEnum {

    YEAR(1, new MultiLangEnumBridge("年", "BgControlPeriodTypeEnum_0", "epm-eb-common")),
    HALFYEAR(2, new MultiLangEnumBridge("半年", "BgControlPeriodTypeEnum_1", "epm-eb-common")),
    QUARTER(3, new MultiLangEnumBridge("季度", "BgControlPeriodTypeEnum_2", "epm-eb-common")),
    MONTH(4, new MultiLangEnumBridge("月", "BgControlPeriodTypeEnum_3", "epm-eb-common"));

    private final int index;
    private final MultiLangEnumBridge name;

    BgControlPeriodTypeEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    /** The kind's number: year, halfyear, quarter or month. */
    public String getNumber() {
        // Locale.ROOT keeps the result the same under any default locale; HALFYEAR gives
        // "halfyear", so renaming a constant changes its number.
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
