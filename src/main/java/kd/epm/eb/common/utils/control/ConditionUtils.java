package kd.epm.eb.common.utils.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * Conditions set on bills: turned into filters, and filters checked against a bill's values.
 */
public final class ConditionUtils {

    /**
     * The instance keeps no state between calls, so one is shared.
     */
    private static final ConditionUtils INSTANCE = new ConditionUtils();

    private ConditionUtils() {
    }

    public static ConditionUtils get() {
        return INSTANCE;
    }

    /** The filter builder of the condition on the entity, built. */
    public FilterBuilder getFilterBuilder(String entityNumber, FilterCondition condition) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition, true);
        // The filter is built before returning, so callers get a ready builder.
        builder.buildFilter();
        return builder;
    }

    /** Whether the values given to the evaluator meet the filter (no filter: always). */
    public boolean run(QFilter filter, QFilterEvaluator evaluator) {
        // A null filter passes every bill.
        return filter == null || filter.test(evaluator::values);
    }

    /**
     * The values a filter is checked against: property (dotted path) to value; a collection value
     * stands for all its elements.
     */
    public static class QFilterEvaluator {

        private Map<String, Object> values = new HashMap<>();

        public void setValues(Map<String, Object> values) {
            // A null map becomes an empty one. A given map is kept as it is, not copied, so later
            // changes to it are seen.
            this.values = values == null ? new HashMap<>() : values;
        }

        List<Object> values(String property) {
            // An exact key is tried first, then any key equal but for case. Which one is taken
            // among several such keys follows HashMap order, which is not fixed.
            Object v = values.get(property);
            if (v == null && property != null) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(property)) {
                        v = e.getValue();
                        break;
                    }
                }
            }
            if (v instanceof Collection) {
                // A collection is copied into a list. Any other value, null included, becomes a
                // one-element list, so a missing property gives [null].
                return new ArrayList<>((Collection<?>) v);
            }
            return Collections.singletonList(v);
        }
    }
}
