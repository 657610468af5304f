package kd.epm.eb.olap.impl.execute.impl.expr.parse;

/**
 * A rule formula that cannot be parsed; one kind of the module's formula parse failure.
 */
public class ParseException extends kd.epm.eb.business.expr.ParseException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; the parser puts the text it failed on into it.
     */
    public ParseException(String message) {
        super(message);
    }
}
