package kd.epm.eb.business.expr;

public enum Type {
    Number, String, Boolean, Date, All;
}
