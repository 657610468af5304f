/*
 * A numeric constant leaf of a formula tree, built by Parse2RPN for literals and for the 0 or -1
 * it inserts for a unary minus.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * A number in a rule formula.
 */
public class ConstExpr extends AbstractExpr {

    private final BigDecimal value;

    public ConstExpr(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> scope, Evaluator evaluator) {
        // Null tells BinaryExpr that the constant puts no bound on the range, so a sum takes the
        // other side's range unchanged.
        return null;
    }

    @Override
    public String getShowString() {
        return value.toPlainString();
    }
}
