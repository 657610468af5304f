/*
 * Each constant pairs a fixed string code with a display description. The enum has no lookup from
 * code to constant.
 */
package kd.epm.eb.common.execanalyse;

/**
 * Kinds of analysis reports that can be shared.
 */
public enum AnalyseType {
    EXECUTE("1", "执行分析"),
    MULTI_DIM("2", "多维分析");

    private final String value;
    private final String desc;

    AnalyseType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
