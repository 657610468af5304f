// Stand-in for the host platform's type kd.bos.entity.filter.FilterBuilder.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Turns a filter condition into QFilters. Rows are joined in order by their logic ("1" or,
 * anything else and); brackets group rows. A row with several values and "=" becomes "in".
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private boolean built;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this(entityType, filterCondition, false);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean ignoreUnknownField) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        buildFilter(false);
    }

    public void buildFilter(boolean ignoreRight) {
        qFilters.clear();
        filter = null;
        if (filterCondition != null && filterCondition.getFilterRow() != null && !filterCondition.getFilterRow().isEmpty()) {
            filter = combineRows(filterCondition.getFilterRow());
            if (filter != null) {
                qFilters.add(filter);
            }
        }
        built = true;
    }

    /** Joins the rows in order, honouring brackets: a "(" starts a group joined by that row's logic. */
    private static QFilter combineRows(List<SimpleFilterRow> rows) {
        java.util.Deque<QFilter[]> outer = new java.util.ArrayDeque<>();
        java.util.Deque<String> outerLogic = new java.util.ArrayDeque<>();
        QFilter acc = null;
        for (SimpleFilterRow row : rows) {
            String logic = row.getLogic();
            for (int i = count(row.getLeftBracket(), '('); i > 0; i--) {
                outer.push(new QFilter[]{acc});
                outerLogic.push(logic == null ? "0" : logic);
                acc = null;
                logic = null;
            }
            acc = join(acc, toQFilter(row), logic);
            for (int i = count(row.getRightBracket(), ')'); i > 0 && !outer.isEmpty(); i--) {
                QFilter group = acc;
                acc = join(outer.pop()[0], group, outerLogic.pop());
            }
        }
        while (!outer.isEmpty()) {
            QFilter group = acc;
            acc = join(outer.pop()[0], group, outerLogic.pop());
        }
        return acc;
    }

    private static QFilter join(QFilter acc, QFilter part, String logic) {
        if (acc == null) {
            return part;
        }
        if (part == null) {
            return acc;
        }
        return "1".equals(logic) ? acc.or(part) : acc.and(part);
    }

    private static int count(String s, char c) {
        int n = 0;
        if (s != null) {
            for (char x : s.toCharArray()) {
                if (x == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        String op = row.getCompareType() == null ? "=" : row.getCompareType().trim();
        List<Object> values = new ArrayList<>();
        List<FilterValue> source = row.getValue() != null && !row.getValue().isEmpty() ? row.getValue() : row.getBaseDataIds();
        if (source != null) {
            for (FilterValue v : source) {
                values.add(v.getValue());
            }
        }
        String lower = op.toLowerCase();
        if (lower.equals("is null") || lower.equals("is not null")) {
            return new QFilter(row.getFieldName(), op, null);
        }
        if (lower.equals("in") || lower.equals("not in")) {
            return new QFilter(row.getFieldName(), op, values);
        }
        if (values.size() > 1 && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return new QFilter(row.getFieldName(), op.equals("=") ? "in" : "not in", values);
        }
        return new QFilter(row.getFieldName(), op, values.isEmpty() ? null : values.get(0));
    }

    public List<QFilter> getQFilters() {
        if (!built) {
            buildFilter();
        }
        return qFilters;
    }

    public FilterObject getFilterObject() {
        if (!built) {
            buildFilter();
        }
        return new FilterObject(entityType == null ? null : entityType.getName(), new FilterResult(filter));
    }
}
