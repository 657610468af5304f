/*
 * Lists six metric data types keyed by string indexes "1" to "6". It offers a lookup by index and
 * two checks that classify a raw index without first turning it into a constant.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * The data types of a metric member.
 */
public enum MetricDataTypeEnum {

    CURRENCY("1", new MultiLangEnumBridge("金额", "MetricDataTypeEnum_0", "epm-eb-common")),
    NONMONETARY("2", new MultiLangEnumBridge("非金额", "MetricDataTypeEnum_1", "epm-eb-common")),
    RATE("3", new MultiLangEnumBridge("比率", "MetricDataTypeEnum_2", "epm-eb-common")),
    TEXT("4", new MultiLangEnumBridge("文本", "MetricDataTypeEnum_3", "epm-eb-common")),
    DATE("5", new MultiLangEnumBridge("日期", "MetricDataTypeEnum_4", "epm-eb-common")),
    ENUM("6", new MultiLangEnumBridge("枚举", "MetricDataTypeEnum_5", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    MetricDataTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static MetricDataTypeEnum getByIndex(String value) {
        for (MetricDataTypeEnum e : values()) {
            // Objects.equals lets a null value run through the loop and reach the null return
            // without throwing.
            if (java.util.Objects.equals(e.index, value)) {
                return e;
            }
        }
        return null;
    }

    /** Whether values of the data type are numbers: amounts, non-monetary quantities and rates. */
    public static boolean isNumber(String index) {
        // True only for "1", "2" and "3". "4", "5", "6" and null give false, so ENUM counts as
        // neither a number nor a date.
        return CURRENCY.index.equals(index) || NONMONETARY.index.equals(index) || RATE.index.equals(index);
    }

    public static boolean isDate(String index) {
        // True only for "5"; null gives false.
        return DATE.index.equals(index);
    }
}
