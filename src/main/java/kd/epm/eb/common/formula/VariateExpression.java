package kd.epm.eb.common.formula;

public class VariateExpression {
}
