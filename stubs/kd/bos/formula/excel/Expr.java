// Stand-in for the host platform's type kd.bos.formula.excel.Expr.
package kd.bos.formula.excel;

import java.util.Map;

/** A node of a parsed Excel-style formula. */
public interface Expr {

    /** The value of the node with the given variables (numbers are BigDecimal). */
    Object eval(Map<String, Object> variables);
}
