package kd.epm.eb.business.quote;

public class QuoteCheckResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
