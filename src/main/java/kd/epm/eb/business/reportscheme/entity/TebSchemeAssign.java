package kd.epm.eb.business.reportscheme.entity;

public class TebSchemeAssign implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
