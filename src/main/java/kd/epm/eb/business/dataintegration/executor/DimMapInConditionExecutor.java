package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

/**
 * The row's value is one of the values of the condition.
 */
public class DimMapInConditionExecutor extends DimMapConditionExecutor {

    public DimMapInConditionExecutor(String fieldKey, Set<String> values) {
        super(fieldKey, values);
    }

    @Override
    protected boolean match(String rowValue) {
        // The comparison is exact text. A null or empty value set matches nothing.
        return rowValue != null && values != null && values.contains(rowValue);
    }
}
