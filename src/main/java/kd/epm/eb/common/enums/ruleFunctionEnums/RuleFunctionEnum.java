/*
 * Describes six business-rule functions by full name, short name, localized description and two
 * flags, and answers lookups by full name. The cut flag is set only for the three Recognition
 * functions and fi only for FI. isCut exposes cut on a constant, while fi is read only through
 * isFIFunction's name lookup.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * The functions a business rule formula can use.
 */
public enum RuleFunctionEnum {

    YearValue("YearValue", "YV", new MultiLangEnumBridge("年累计值", "RuleFunctionEnum_0", "epm-eb-common"), false, false),
    RecognitionP("RecognitionP", "RP", new MultiLangEnumBridge("识别期间", "RuleFunctionEnum_1", "epm-eb-common"), true, false),
    RecognitionPC("RecognitionPC", "RPC", new MultiLangEnumBridge("识别期间当前", "RuleFunctionEnum_2", "epm-eb-common"), true, false),
    RecognitionSP("RecognitionSP", "RSP", new MultiLangEnumBridge("识别起始期间", "RuleFunctionEnum_3", "epm-eb-common"), true, false),
    FI("FI", "FI", new MultiLangEnumBridge("财务取数", "RuleFunctionEnum_4", "epm-eb-common"), false, true),
    IF("IF", "IF", new MultiLangEnumBridge("条件", "RuleFunctionEnum_5", "epm-eb-common"), false, false);

    private final String name;
    private final String shortName;
    private final MultiLangEnumBridge desc;
    /**
     * True only for RecognitionP, RecognitionPC and RecognitionSP.
     */
    private final boolean cut;
    private final boolean fi;

    RuleFunctionEnum(String name, String shortName, MultiLangEnumBridge desc, boolean cut, boolean fi) {
        this.name = name;
        this.shortName = shortName;
        this.desc = desc;
        this.cut = cut;
        this.fi = fi;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public boolean isCut() {
        return cut;
    }

    /**
     * Matches the full name only. "YearValue" finds YearValue, but the short name "YV" returns
     * null.
     */
    public static RuleFunctionEnum getFunctionEnumByName(String value) {
        for (RuleFunctionEnum e : values()) {
            if (java.util.Objects.equals(e.name, value)) {
                return e;
            }
        }
        return null;
    }

    public static boolean isYearValueFunction(String name) {
        // The constant's name is the receiver, so a null name gives false instead of throwing.
        return YearValue.name.equals(name);
    }

    /** Whether the function reads values from the financial books. */
    public static boolean isFIFunction(String name) {
        RuleFunctionEnum e = getFunctionEnumByName(name);
        // Only "FI" gives true; unknown and null names fall through the null check to false.
        return e != null && e.fi;
    }
}
