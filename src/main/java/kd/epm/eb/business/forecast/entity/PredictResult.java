package kd.epm.eb.business.forecast.entity;

public class PredictResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
