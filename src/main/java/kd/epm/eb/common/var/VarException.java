package kd.epm.eb.common.var;

/**
 * A report variable without a value; the same failure as the spread layer's, so either can be caught.
 */
public class VarException extends kd.epm.eb.spread.utils.ReportVar.VarException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only the message; no cause is kept.
     */
    public VarException(String message) {
        super(message);
    }
}
