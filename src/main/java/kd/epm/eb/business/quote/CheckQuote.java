package kd.epm.eb.business.quote;

public class CheckQuote implements java.io.Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
}
