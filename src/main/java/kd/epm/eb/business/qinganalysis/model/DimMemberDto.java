package kd.epm.eb.business.qinganalysis.model;

public class DimMemberDto implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
