/*
 * Pairs each aggregation operator with its one-character sign and a translatable name, and finds
 * the operator for a given sign.
 */
package kd.epm.eb.common.enums;

/**
 * How a member is aggregated into its parent: its sign and name.
 */
public enum AggOprtEnum {

    ADD("+", new MultiLangEnumBridge("加", "AggOprtEnum_0", "epm-eb-common")),
    SUBSTRACT("-", new MultiLangEnumBridge("减", "AggOprtEnum_1", "epm-eb-common")),
    SKIP("~", new MultiLangEnumBridge("忽略", "AggOprtEnum_2", "epm-eb-common")),
    MULTI("*", new MultiLangEnumBridge("乘", "AggOprtEnum_3", "epm-eb-common")),
    DIVIDE("/", new MultiLangEnumBridge("除", "AggOprtEnum_4", "epm-eb-common"));

    private final String sign;
    private final MultiLangEnumBridge name;

    AggOprtEnum(String sign, MultiLangEnumBridge name) {
        this.sign = sign;
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans the constants in order and compares with Objects.equals, so "*" gives MULTI, while
     * null, an unknown sign or a sign with spaces gives null, which callers must handle.
     */
    public static AggOprtEnum getAggOprtEnumBySign(String value) {
        for (AggOprtEnum e : values()) {
            if (java.util.Objects.equals(e.sign, value)) {
                return e;
            }
        }
        return null;
    }
}
