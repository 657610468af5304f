/*
 * Unchecked exception carrying the message for an unresolved variable or period offset.
 */
package kd.epm.eb.spread.utils.ReportVar;

public class VarException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VarException(String message) {
        super(message);
    }
}
