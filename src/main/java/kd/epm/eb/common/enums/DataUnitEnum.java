/*
 * Lists the display units for amounts, each with an int index, a BigDecimal factor and a localised
 * label. Callers can get the factor as a number or as text, and can look a unit up by its index.
 */
package kd.epm.eb.common.enums;

/**
 * The units amounts are shown in, with their factor.
 */
public enum DataUnitEnum {

    /**
     * The indexes run 0 to 4 in declaration order. For example, an amount of 25000 divided by the
     * TENTHOUSAND factor 10000 gives 2.5.
     */
    YUAN(0, new java.math.BigDecimal("1"), new MultiLangEnumBridge("元", "DataUnitEnum_0", "epm-eb-common")),
    THOUSAND(1, new java.math.BigDecimal("1000"), new MultiLangEnumBridge("千元", "DataUnitEnum_1", "epm-eb-common")),
    TENTHOUSAND(2, new java.math.BigDecimal("10000"), new MultiLangEnumBridge("万元", "DataUnitEnum_2", "epm-eb-common")),
    MILLION(3, new java.math.BigDecimal("1000000"), new MultiLangEnumBridge("百万", "DataUnitEnum_3", "epm-eb-common")),
    HUNDREDMILLION(4, new java.math.BigDecimal("100000000"), new MultiLangEnumBridge("亿元", "DataUnitEnum_4", "epm-eb-common"));

    private final int index;
    private final java.math.BigDecimal unit;
    private final MultiLangEnumBridge name;

    DataUnitEnum(int index, java.math.BigDecimal unit, MultiLangEnumBridge name) {
        this.index = index;
        this.unit = unit;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    /** The factor as text. */
    public String getValue() {
        // toPlainString writes all digits without exponent notation, so HUNDREDMILLION yields
        // "100000000".
        return unit.toPlainString();
    }

    public java.math.BigDecimal getUnit() {
        return unit;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares ints directly. 2 returns TENTHOUSAND; any value outside 0 to 4, such as 5 or -1,
     * returns null.
     */
    public static DataUnitEnum getEnumByIndex(int value) {
        for (DataUnitEnum e : values()) {
            if (e.index == value) {
                return e;
            }
        }
        return null;
    }
}
