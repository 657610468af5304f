package kd.epm.eb.business.rejectbill.entity;

public class RejectLogDetail implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
