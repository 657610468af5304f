package kd.epm.eb.business.examinev2.vo;

public class ReportShowExamineRow implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
