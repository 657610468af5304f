package kd.epm.eb.business.expr.parse;

public class Parse2RPN implements kd.epm.eb.business.expr.face.IParse {
}
