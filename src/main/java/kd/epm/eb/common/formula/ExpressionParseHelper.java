package kd.epm.eb.common.formula;

public class ExpressionParseHelper {
}
