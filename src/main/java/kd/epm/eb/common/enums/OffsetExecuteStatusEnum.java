/*
 * Gives the three states of an offset run, running, success and failed, as codes "0" to "2" with
 * localised labels. Callers compare getIndex directly because there is no lookup method.
 */
package kd.epm.eb.common.enums;

/**
 * The states of an offset run.
 */
public enum OffsetExecuteStatusEnum {

    RUNNING("0", new MultiLangEnumBridge("执行中", "OffsetExecuteStatusEnum_0", "epm-eb-common")),
    SUCCESS("1", new MultiLangEnumBridge("成功", "OffsetExecuteStatusEnum_1", "epm-eb-common")),
    FAILED("2", new MultiLangEnumBridge("失败", "OffsetExecuteStatusEnum_2", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    OffsetExecuteStatusEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
