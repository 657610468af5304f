/*
 * Resolves a formula name to a number from the context's row at calculate time, so one parsed tree
 * can be evaluated again for another row by changing the row in the shared context.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A variable of a formula: a field of the current row. The variable "att" is the debit / credit direction of
 * the row's account (1 or -1).
 */
public class VariateExpression extends Iexpression {
    public static final String ACCOUNT_DIRECTION = "att";

    private final String indexName;

    public VariateExpression(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    @Override
    public BigDecimal calculate() {
        GlDataExpContext ctx = getContext();
        // With no context or row, every variable is zero, so a tree whose context was never set
        // calculates as if all fields were 0.
        if (ctx == null || ctx.getRowData() == null) {
            return BigDecimal.ZERO;
        }
        Map<String, Object> row = ctx.getRowData();
        if (ACCOUNT_DIRECTION.equals(indexName)) {
            Map<String, Integer> directions = ctx.getCurrentAccountInfo();
            Object account = row.get("account");
            // The row's "account" value is looked up as a string; a missing map, account or entry,
            // or an entry of 0, all give 1, while an entry of -1 gives -1.
            Integer dc = directions == null || account == null ? null : directions.get(String.valueOf(account));
            return dc == null || dc == 0 ? BigDecimal.ONE : BigDecimal.valueOf(dc);
        }
        Object value = row.get(indexName);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other Number types go through toString, so a Double 0.1 becomes exactly 0.1 rather than
        // its binary expansion.
        if (value instanceof java.lang.Number) {
            return new BigDecimal(value.toString());
        }
        // Any other value is parsed as trimmed text, and text that is not a number counts as zero
        // instead of failing the formula.
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public String toString() {
        return indexName;
    }
}
