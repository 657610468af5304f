package kd.epm.eb.business.expr.expr;

public abstract class AbstractProxy {
}
