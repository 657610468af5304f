/*
 * Maps each metric data type to a one-character code and a localised label. The lookup method
 * turns a stored code back into a constant.
 */
package kd.epm.eb.common.enums;

/**
 * The data types of a metric member.
 */
public enum DataTypeEnum {

    CURRENCY("1", new MultiLangEnumBridge("金额", "DataTypeEnum_0", "epm-eb-common")),
    UNCURRENCY("2", new MultiLangEnumBridge("非金额", "DataTypeEnum_1", "epm-eb-common")),
    TXT("3", new MultiLangEnumBridge("文本", "DataTypeEnum_2", "epm-eb-common")),
    DATETP("4", new MultiLangEnumBridge("日期", "DataTypeEnum_3", "epm-eb-common")),
    ENUMTP("5", new MultiLangEnumBridge("枚举", "DataTypeEnum_4", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    DataTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Resolves the label through the resource bridge on every call, so the result follows the
     * current language rather than being cached.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans the five constants and compares codes with Objects.equals. No code is null, so a null,
     * unknown or padded value such as " 3" returns null, while "3" returns TXT.
     */
    public static DataTypeEnum getDataTypeEnumByIndex(String value) {
        for (DataTypeEnum e : values()) {
            if (java.util.Objects.equals(e.index, value)) {
                return e;
            }
        }
        return null;
    }
}
