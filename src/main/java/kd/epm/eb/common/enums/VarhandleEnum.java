/*
 * Gives three ways of handling a variance, take the larger, take the smaller or use a specified
 * account, with codes "1" to "3" and localised labels. valueOf(int) maps an int back to a way.
 */
package kd.epm.eb.common.enums;

/**
 * How a variance is handled.
 */
public enum VarhandleEnum {

    USEBIG("1", new MultiLangEnumBridge("取大", "VarhandleEnum_0", "epm-eb-common")),
    USESMALL("2", new MultiLangEnumBridge("取小", "VarhandleEnum_1", "epm-eb-common")),
    SPECIFYACCOUNT("3", new MultiLangEnumBridge("指定科目", "VarhandleEnum_2", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    VarhandleEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    /** The handling with the index; null when none has it. */
    public static VarhandleEnum valueOf(int index) {
        // Converts the int to text before comparing: 3 becomes "3" and returns SPECIFYACCOUNT,
        // while 0 or 4 returns null. A String argument instead calls the built-in valueOf(String),
        // which looks up constant names and throws IllegalArgumentException for "1".
        for (VarhandleEnum e : values()) {
            if (e.index.equals(String.valueOf(index))) {
                return e;
            }
        }
        return null;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
