package kd.epm.eb.business.expr.face;

public interface IParse {
}
