package kd.epm.eb.business.expr.business;

public class AggregateExpr {
}
