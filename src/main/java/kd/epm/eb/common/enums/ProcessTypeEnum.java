/*
 * Gives the three report processes with an int index, a lower-case number and a localised label.
 * getProcessTypeByIndex maps an Integer back to a process.
 */
package kd.epm.eb.common.enums;

/**
 * The processes a report can run in.
 */
public enum ProcessTypeEnum {

    TASK(0, "task", new MultiLangEnumBridge("任务", "ProcessTypeEnum_0", "epm-eb-common")),
    REPORT(1, "report", new MultiLangEnumBridge("上报", "ProcessTypeEnum_1", "epm-eb-common")),
    APPLY(2, "apply", new MultiLangEnumBridge("申报", "ProcessTypeEnum_2", "epm-eb-common"));

    private final int index;
    private final String number;
    private final MultiLangEnumBridge name;

    ProcessTypeEnum(int index, String number, MultiLangEnumBridge name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The null check comes before e.index == value unboxes the Integer; without it a null argument
     * would throw NullPointerException. 1 returns REPORT; null or 3 returns null.
     */
    public static ProcessTypeEnum getProcessTypeByIndex(Integer value) {
        for (ProcessTypeEnum e : values()) {
            if (value != null && e.index == value) {
                return e;
            }
        }
        return null;
    }
}
