package kd.epm.eb.business.expr.command.entity;

public class FormulaMemberInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
