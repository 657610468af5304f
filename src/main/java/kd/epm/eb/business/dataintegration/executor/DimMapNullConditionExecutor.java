package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

/**
 * The row has no value for the field (empty text and the id 0 count as none).
 */
public class DimMapNullConditionExecutor extends DimMapConditionExecutor {

    public DimMapNullConditionExecutor(String fieldKey, Set<String> values) {
        super(fieldKey, values);
    }

    @Override
    protected boolean match(String rowValue) {
        // Whitespace-only text counts as no value too. The condition's values are not used.
        return rowValue == null || rowValue.trim().isEmpty() || "0".equals(rowValue);
    }
}
