package kd.epm.eb.business.expr.face;

/**
 * Parses a formula text into an expression.
 */
public interface IParse {

    /**
     * Call before getExpr. In Parse2RPN a blank or unreadable script throws ParseException.
     */
    void parse(String script);

    IExpress getExpr();
}
