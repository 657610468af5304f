/*
 * Gives each period aggregation kind a numeric index and a translatable name. Indexes 0 to 3 run
 * in declaration order, so index and ordinal agree; no lookup by index exists, so callers match
 * getIndex themselves.
 */
package kd.epm.eb.common.enums;

/**
 * How values of a member are aggregated over periods.
 */
public enum AggType {

    SUM(0, new MultiLangEnumBridge("汇总", "AggType_0", "epm-eb-common")),
    FINANCE(1, new MultiLangEnumBridge("财务", "AggType_1", "epm-eb-common")),
    PERIODSHIFT(2, new MultiLangEnumBridge("期间偏移", "AggType_2", "epm-eb-common")),
    YEARVALUE(3, new MultiLangEnumBridge("年累计", "AggType_3", "epm-eb-common"));

    private final int index;
    private final MultiLangEnumBridge name;

    AggType(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
