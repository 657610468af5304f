package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * A node of a parsed rule formula.
 */
public abstract class AbstractExpr {

    /**
     * The part of the scope (members by dimension) where this node has data to work from; null
     * when the node cannot tell (a constant), an empty map when it has none.
     */
    public abstract Map<String, Set<String>> analyzeRange(Map<String, Set<String>> scope, Evaluator evaluator);

    /**
     * The formula text of the node.
     */
    public abstract String getShowString();

    /**
     * Same text as getShowString, so logs and string concatenation show the formula.
     */
    @Override
    public String toString() {
        return getShowString();
    }
}
