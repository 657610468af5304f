/*
 * Lists thirteen budget control settings, each with a string number and a translatable name. Every
 * number is spelled exactly as its constant, so BgControlSettingTypeEnum.valueOf(number) returns
 * the matching constant; for example, "MONTH_ADDUP" gives MONTH_ADDUP. An unknown number makes
 * valueOf throw IllegalArgumentException.
 */
package kd.epm.eb.common.enums;

/**
 * How budget is controlled over periods: per period or added up.
 */
public enum BgControlSettingTypeEnum {

    /**
     * YEAR to MONTH each name a single period; every later constant joins two or more parts, such
     * as MONTH_QUARTER_ADDUP.
     */
    YEAR("YEAR", new MultiLangEnumBridge("年度", "BgControlSettingTypeEnum_0", "epm-eb-common")),
    HALFYEAR("HALFYEAR", new MultiLangEnumBridge("半年", "BgControlSettingTypeEnum_1", "epm-eb-common")),
    QUARTER("QUARTER", new MultiLangEnumBridge("季度", "BgControlSettingTypeEnum_2", "epm-eb-common")),
    MONTH("MONTH", new MultiLangEnumBridge("月度", "BgControlSettingTypeEnum_3", "epm-eb-common")),
    MONTH_ADDUP("MONTH_ADDUP", new MultiLangEnumBridge("月度累计", "BgControlSettingTypeEnum_4", "epm-eb-common")),
    QUARTER_ADDUP("QUARTER_ADDUP", new MultiLangEnumBridge("季度累计", "BgControlSettingTypeEnum_5", "epm-eb-common")),
    MONTH_QUARTER_ADDUP("MONTH_QUARTER_ADDUP", new MultiLangEnumBridge("季内月度累计", "BgControlSettingTypeEnum_6", "epm-eb-common")),
    /**
     * Resource key suffixes skip ahead here: _10 to _12 come before _7 to _9 in declaration order,
     * so keys cannot be derived from ordinals.
     */
    HALFYEAR_ADDUP("HALFYEAR_ADDUP", new MultiLangEnumBridge("半年累计", "BgControlSettingTypeEnum_10", "epm-eb-common")),
    QUARTER_HALFYEAR_ADDUP("QUARTER_HALFYEAR_ADDUP", new MultiLangEnumBridge("半年内季度累计", "BgControlSettingTypeEnum_11", "epm-eb-common")),
    QUARTER_MODEL_ADDUP("QUARTER_MODEL_ADDUP", new MultiLangEnumBridge("按模型季度累计", "BgControlSettingTypeEnum_12", "epm-eb-common")),
    MONTH_HALFYEAR_ADDUP("MONTH_HALFYEAR_ADDUP", new MultiLangEnumBridge("半年内月度累计", "BgControlSettingTypeEnum_7", "epm-eb-common")),
    MONTH_MODEL_ADDUP("MONTH_MODEL_ADDUP", new MultiLangEnumBridge("按模型月度累计", "BgControlSettingTypeEnum_8", "epm-eb-common")),
    YEAR_MODEL_ADDIP("YEAR_MODEL_ADDIP", new MultiLangEnumBridge("按模型年度累计", "BgControlSettingTypeEnum_9", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    BgControlSettingTypeEnum(String number, MultiLangEnumBridge name) {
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
