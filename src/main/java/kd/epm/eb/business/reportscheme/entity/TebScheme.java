package kd.epm.eb.business.reportscheme.entity;

public class TebScheme implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
