/*
 * Wraps a date as a constant leaf of a formula tree; it limits no range and is shown as
 * year-month-day text.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * A date in a formula, a constant like a number.
 */
public class DateExpr extends AbstractExpr {

    private final Date value;

    public DateExpr(Date value) {
        this.value = value;
    }

    public Date getValue() {
        return value;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> scope, Evaluator evaluator) {
        // Null, as for a number: a date says nothing about where data is.
        return null;
    }

    @Override
    public String getShowString() {
        // A null date shows as empty text, and a new formatter is made on every call.
        return value == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(value);
    }
}
