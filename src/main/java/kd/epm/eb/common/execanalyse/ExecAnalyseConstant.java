package kd.epm.eb.common.execanalyse;

public class ExecAnalyseConstant {
}
