/*
 * Gives each budget task state a string number and a translatable name.
 */
package kd.epm.eb.common.enums;

/**
 * The states of a budget task.
 */
public enum BgTaskStateEnum {

    /**
     * Numbers are not in declaration order and skip some digits: TEMPSAVE, declared second, is
     * "7", and no state uses "1" or "2". Match states by getNumber, not by ordinal or position.
     */
    UNPREPARED("0", new MultiLangEnumBridge("未编制", "BgTaskStateEnum_0", "epm-eb-common")),
    TEMPSAVE("7", new MultiLangEnumBridge("暂存", "BgTaskStateEnum_1", "epm-eb-common")),
    UNDERWAY("3", new MultiLangEnumBridge("进行中", "BgTaskStateEnum_2", "epm-eb-common")),
    INCOMPLETE("4", new MultiLangEnumBridge("未完成", "BgTaskStateEnum_3", "epm-eb-common")),
    COMPLETED("5", new MultiLangEnumBridge("已完成", "BgTaskStateEnum_4", "epm-eb-common")),
    READONLY("6", new MultiLangEnumBridge("只读", "BgTaskStateEnum_5", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    BgTaskStateEnum(String number, MultiLangEnumBridge name) {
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
