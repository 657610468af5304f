package kd.epm.eb.business.rpa.entity;

public class RpaEntityRef implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
