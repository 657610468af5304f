package kd.epm.eb.business.rejectbill.entity;

public class RejectLog implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
