package kd.epm.eb.business.dataintegration.executor;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.dataintegration.entity.context.ConditionExecContext;

/**
 * Tests one field of a ledger balance row against the values of a mapping condition. The row's
 * value of the field is turned into a number first (organisation ids through the organisation
 * numbers); with rollback set the answer is negated (not in, not equals, is not null).
 */
public abstract class DimMapConditionExecutor extends ConditionExecutor {

    protected final String fieldKey;
    protected final Set<String> values;
    /**
     * False unless set, so the condition is taken as written.
     */
    private boolean rollback;

    protected DimMapConditionExecutor(String fieldKey, Set<String> values) {
        // Tests one field of a row, not the dimension groups of a judge condition.
        super(null);
        this.fieldKey = fieldKey;
        this.values = values;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public boolean getBoolean(ConditionContext context) {
        boolean matched = match(rowValue(context));
        // Acts as XOR: without rollback the match stands, with rollback it is negated. A row
        // lacking the field fails an "in" test, so with rollback it passes "not in".
        return rollback != matched;
    }

    /**
     * Whether the row's value of the field (null when absent) meets the condition.
     */
    protected abstract boolean match(String rowValue);

    protected String rowValue(ConditionContext context) {
        // Any other context gives null, which only the null condition matches.
        if (!(context instanceof ConditionExecContext)) {
            return null;
        }
        ConditionExecContext execContext = (ConditionExecContext) context;
        Map<String, Object> row = execContext.getRowData();
        if (row == null) {
            return null;
        }
        Map<String, String> fieldKeyMap = execContext.getFieldKeyMap();
        // A field key missing from the map is used as the row field name itself.
        String rowField = fieldKeyMap == null ? null : fieldKeyMap.get(fieldKey);
        Object value = row.get(rowField == null ? fieldKey : rowField);
        if (value == null) {
            return null;
        }
        // Only the row field "org" is translated, and only when it holds a number. An id with no
        // known number falls back to the id as text.
        if ("org".equals(rowField) && execContext.getGlOrgIdNumMap() != null && value instanceof Number) {
            String number = execContext.getGlOrgIdNumMap().get(((Number) value).longValue());
            return number == null ? value.toString() : number;
        }
        return value.toString();
    }
}
