package kd.epm.eb.business.expr.calc;

public abstract class FunCalc {
}
