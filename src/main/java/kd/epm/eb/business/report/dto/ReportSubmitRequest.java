package kd.epm.eb.business.report.dto;

public class ReportSubmitRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
