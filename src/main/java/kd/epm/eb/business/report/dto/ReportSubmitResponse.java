package kd.epm.eb.business.report.dto;

public class ReportSubmitResponse implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
