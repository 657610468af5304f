package kd.epm.eb.business.expr.calc;

public class FunCalcFactory {
}
