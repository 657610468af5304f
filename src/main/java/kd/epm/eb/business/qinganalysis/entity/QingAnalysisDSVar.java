package kd.epm.eb.business.qinganalysis.entity;

public class QingAnalysisDSVar implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
