package kd.epm.eb.business.forecast.model;

public class PredModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
