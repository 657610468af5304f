/*
 * Gives each adjustment or decomposition kind a lower-case number and a translatable name. No
 * lookup by number is offered, so callers compare getNumber themselves; for example,
 * "target_decompose" matches TARGET_DECOMPOSE. getName loads the text through the bridge on each
 * call.
 */
package kd.epm.eb.common.enums;

/**
 * The kinds of adjustment / decomposition.
 */
public enum AdjustDecomposeTypeEnum {

    ADJUST("adjust", new MultiLangEnumBridge("调整", "AdjustDecomposeTypeEnum_0", "epm-eb-common")),
    DECOMPOSE("decompose", new MultiLangEnumBridge("分解", "AdjustDecomposeTypeEnum_1", "epm-eb-common")),
    TARGET_DECOMPOSE("target_decompose", new MultiLangEnumBridge("目标分解", "AdjustDecomposeTypeEnum_2", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    AdjustDecomposeTypeEnum(String number, MultiLangEnumBridge name) {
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
