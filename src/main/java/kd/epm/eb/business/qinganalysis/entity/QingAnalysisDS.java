package kd.epm.eb.business.qinganalysis.entity;

public class QingAnalysisDS implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
