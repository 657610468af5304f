package kd.epm.eb.business.forecast.model;

public class PredFactor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
