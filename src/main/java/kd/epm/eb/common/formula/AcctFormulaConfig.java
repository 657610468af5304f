package kd.epm.eb.common.formula;

public class AcctFormulaConfig {
}
