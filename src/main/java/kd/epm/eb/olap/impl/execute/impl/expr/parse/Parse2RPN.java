package kd.epm.eb.olap.impl.execute.impl.expr.parse;

public class Parse2RPN {
}
