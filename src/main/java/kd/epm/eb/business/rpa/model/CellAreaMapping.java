package kd.epm.eb.business.rpa.model;

public class CellAreaMapping implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
