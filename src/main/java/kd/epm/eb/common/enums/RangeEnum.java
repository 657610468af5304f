/*
 * Lists the member selection scopes. Each has a stored int index, a text number and a localised
 * label. The three getRangeByVal overloads accept an int, an Integer or a string and all end in
 * the same int scan, returning null for anything that is not one of the twelve indexes.
 */
package kd.epm.eb.common.enums;

/**
 * Member range (scope) of a selection: which members around a member are taken.
 * The index is the value stored in the range / scope fields.
 */
public enum RangeEnum {

    ONLY(10, "Only", new MultiLangEnumBridge("仅自身", "RangeEnum_0", "epm-eb-common")),
    ALL(20, "All", new MultiLangEnumBridge("自身及所有下级", "RangeEnum_1", "epm-eb-common")),
    ALL_EXCLUDE(30, "AllExclude", new MultiLangEnumBridge("所有下级(不含自身)", "RangeEnum_2", "epm-eb-common")),
    /**
     * The indexes are not in declaration order: DIRECTSUB is 50 but is declared before
     * DIRECTSUB_EXCLUDE at 40. Never derive an index from ordinal() or from position.
     */
    DIRECTSUB(50, "DirectSub", new MultiLangEnumBridge("自身及直接下级", "RangeEnum_3", "epm-eb-common")),
    DIRECTSUB_EXCLUDE(40, "DirectSubExclude", new MultiLangEnumBridge("直接下级(不含自身)", "RangeEnum_4", "epm-eb-common")),
    ALL_DETAIL(60, "AllDetail", new MultiLangEnumBridge("所有明细(不含自身)", "RangeEnum_5", "epm-eb-common")),
    ALL_NOTDETAIL(70, "AllNotDetail", new MultiLangEnumBridge("所有非明细(不含自身)", "RangeEnum_6", "epm-eb-common")),
    ALL_DETAIL_INCLUDE(80, "AllDetailInclude", new MultiLangEnumBridge("自身及所有明细", "RangeEnum_7", "epm-eb-common")),
    PEERS(90, "Peers", new MultiLangEnumBridge("自身及同级", "RangeEnum_8", "epm-eb-common")),
    PEERS_EXCLUDE(100, "PeersExclude", new MultiLangEnumBridge("同级(不含自身)", "RangeEnum_9", "epm-eb-common")),
    ANCESTOR(110, "Ancestor", new MultiLangEnumBridge("自身及所有上级", "RangeEnum_10", "epm-eb-common")),
    ANCESTOR_EXCLUDE(120, "AncestorExclude", new MultiLangEnumBridge("所有上级(不含自身)", "RangeEnum_11", "epm-eb-common"));

    private final int index;
    private final String number;
    private final MultiLangEnumBridge name;

    RangeEnum(int index, String number, MultiLangEnumBridge name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    /** The index as text. */
    public String getIndStr() {
        // String.valueOf gives the bare digits, for example "100" for PEERS_EXCLUDE.
        return String.valueOf(index);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Exact int match over the twelve indexes. 60 returns ALL_DETAIL; values in between such as 25
     * or 0 return null.
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByVal(Integer index) {
        // Unboxes only after the null check, so null returns null instead of throwing.
        return index == null ? null : getRangeByVal(index.intValue());
    }

    public static RangeEnum getRangeByVal(String index) {
        // Blank or whitespace-only text returns null before parsing is attempted.
        if (index == null || index.trim().isEmpty()) {
            return null;
        }
        try {
            // Trims before parsing, so " 20 " becomes 20 and returns ALL.
            return getRangeByVal(Integer.parseInt(index.trim()));
        } catch (NumberFormatException e) {
            // Text that is not a number, such as "All" or "1.5", ends here as null. Callers get
            // the same result as for an unknown index.
            return null;
        }
    }
}
