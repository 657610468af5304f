package kd.epm.eb.common.execanalyse;

public enum AnalyseType {
    EXECUTE,
    MULTI_DIM;
}
