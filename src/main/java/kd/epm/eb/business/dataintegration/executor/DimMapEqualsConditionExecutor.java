/*
 * Matches when the row's value equals a condition value; the base class's rollback flag turns it
 * into not-equals.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

/**
 * The row's value equals the (first) value of the condition.
 */
public class DimMapEqualsConditionExecutor extends DimMapConditionExecutor {

    public DimMapEqualsConditionExecutor(String fieldKey, Set<String> values) {
        super(fieldKey, values);
    }

    @Override
    protected boolean match(String rowValue) {
        // A missing row value or an empty condition never matches, so with rollback set such rows
        // pass.
        if (rowValue == null || values == null || values.isEmpty()) {
            return false;
        }
        return rowValue.equals(values.iterator().next());
    }
}
