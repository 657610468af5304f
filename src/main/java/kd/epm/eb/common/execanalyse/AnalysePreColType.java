package kd.epm.eb.common.execanalyse;

public enum AnalysePreColType {
    ACTUAL,
    AMOUNT_TOTAL,
    BALANCE,
    BUDGET,
    BUD_ACT_RATE,
    BUD_OCCUPY,
    CONTROL_ACTUAL,
    CONTROL_BALANCE,
    CONTROL_BUD_ACT_RATE,
    CONTROL_EXECUTE,
    CONTROL_OCCUPY,
    CONTROL_TYPE,
    EXECUTE,
    INIT_ACTUAL,
    OCCUPY,
    TOTAL_ADJUST;
}
