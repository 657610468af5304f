// Stand-in for the host platform's type kd.bos.orm.query.QFilter: a condition "property cp value" on a (dotted)
// property path, with and/or conditions joined to it. and/or add to this filter and return it; the joined
// conditions are applied from left to right. test() evaluates it on values read through a path resolver.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A condition joined to a filter with AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;
        private QFilter owner;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** Takes this condition off the filter it was joined to. */
        public void remove() {
            if (owner != null) {
                owner.nests.remove(this);
                owner = null;
            }
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /**
     * A filter written as text: conditions "property op value" joined by "and" / "or" (applied left to right),
     * where "?" takes the next parameter, '...' is text and digits are numbers; "1=1" passes everything.
     */
    public static QFilter of(String expression, Object... params) {
        String e = expression == null ? "" : expression.trim();
        String[] parts = e.split("(?i)\\s+(and|or)\\s+");
        java.util.regex.Matcher joins = Pattern.compile("(?i)\\s+(and|or)\\s+").matcher(e);
        int[] next = {0};
        QFilter root = null;
        for (String part : parts) {
            QFilter f = parseCondition(part.trim(), params, next);
            if (root == null) {
                root = f;
            } else {
                joins.find();
                if ("and".equalsIgnoreCase(joins.group(1))) {
                    root.and(f);
                } else {
                    root.or(f);
                }
            }
        }
        if (root == null) {
            throw new IllegalArgumentException("filter expression is empty");
        }
        return root;
    }

    private static QFilter parseCondition(String e, Object[] params, int[] next) {
        java.util.regex.Matcher m = Pattern.compile("(?i)^([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null)\\s*(.*)$").matcher(e);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter expression not understood: " + e);
        }
        String prop = m.group(1);
        String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        String rest = m.group(3).trim();
        Object v;
        if ("?".equals(rest)) {
            v = params != null && next[0] < params.length ? params[next[0]++] : null;
        } else if (rest.startsWith("(") && rest.endsWith(")")) {
            List<Object> list = new ArrayList<>();
            for (String item : rest.substring(1, rest.length() - 1).split(",")) {
                list.add(literalValue(item.trim(), params, next));
            }
            v = list;
        } else {
            v = literalValue(rest, params, next);
        }
        return new QFilter(prop, op, v);
    }

    private static Object literalValue(String rest, Object[] params, int[] next) {
        if ("?".equals(rest)) {
            return params != null && next[0] < params.length ? params[next[0]++] : null;
        }
        if (rest.startsWith("'") && rest.endsWith("'") && rest.length() >= 2) {
            return rest.substring(1, rest.length() - 1).replace("''", "'");
        }
        if (rest.isEmpty()) {
            return null;
        }
        if (rest.matches("-?\\d+")) {
            return Long.valueOf(rest);
        }
        if (rest.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(rest);
        }
        return rest;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            addNest(new QFilterNest("AND", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            addNest(new QFilterNest("OR", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private void addNest(QFilterNest nest) {
        nest.owner = this;
        nests.add(nest);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /**
     * The conditions joined to this one (not their own joined conditions); iterating sees them as they were
     * when it began, so a condition may be removed meanwhile.
     */
    public List<QFilterNest> getNests(boolean all) {
        return Collections.unmodifiableList(nests);
    }

    public QFilter copy() {
        QFilter q = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            q.addNest(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return q;
    }

    /** The property paths this filter and its joined conditions read. */
    public List<String> getProperties() {
        List<String> list = new ArrayList<>();
        if (property != null && !isLiteral(property)) {
            list.add(property);
        }
        for (QFilterNest n : nests) {
            list.addAll(n.getFilter().getProperties());
        }
        return list;
    }

    // ---- evaluation

    /**
     * True when the values read by the resolver pass this filter; a path that gives several values (through an
     * entry) passes when one of them passes.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testOwn(resolver);
        for (QFilterNest n : nests) {
            if (n.isAnd()) {
                result = result && n.getFilter().test(resolver);
            } else {
                result = result || n.getFilter().test(resolver);
            }
        }
        return result;
    }

    /** A property written as a number ("1" of "1 = 1") is that number, not a path. */
    private static boolean isLiteral(String property) {
        return property.matches("-?\\d+(\\.\\d+)?");
    }

    private boolean testOwn(Function<String, List<Object>> resolver) {
        List<Object> values = isLiteral(property) ? Collections.<Object>singletonList(property)
                : resolver.apply(property);
        if (values == null || values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        String op = cp.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        for (Object v : values) {
            if (compare(normalize(v), op)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object v, String op) {
        switch (op) {
            case "=":
            case "==":
                return equalsValue(v, value);
            case "!=":
            case "<>":
                return !equalsValue(v, value);
            case ">":
                return order(v, value) > 0;
            case ">=":
                return order(v, value) >= 0 && v != null;
            case "<":
                return order(v, value) < 0 && v != null;
            case "<=":
                return order(v, value) <= 0 && v != null;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return like(v, value);
            case "not like":
                return !like(v, value);
            case "ftlike":
                return v != null && value != null && v.toString().contains(stripPercent(value.toString()));
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static String stripPercent(String s) {
        return s.replace("%", "");
    }

    private static boolean isEmpty(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private boolean inValues(Object v) {
        for (Object o : flatten(value)) {
            if (equalsValue(v, o)) {
                return true;
            }
        }
        return false;
    }

    static List<Object> flatten(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) value));
        } else if (value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    /** A stored value in comparable form: references give their id, texts their current-language value. */
    static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
                return new BigDecimal(s);
            }
            if ("true".equalsIgnoreCase(s)) {
                return BigDecimal.ONE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return BigDecimal.ZERO;
            }
        }
        return null;
    }

    /** Equality of a stored value and a filter value: numbers by value, empty text and null alike. */
    static boolean equalsValue(Object stored, Object given) {
        Object a = normalize(stored);
        Object b = normalize(given);
        if (b instanceof QEmptyValue) {
            return isEmpty(a);
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            if (other == null || isEmpty(other)) {
                return true;
            }
            BigDecimal n = number(other);
            if (n != null && n.signum() == 0 && !(other instanceof String && !"0".equals(((String) other).trim()))) {
                return true;
            }
            return Boolean.FALSE.equals(other);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** Ordering of a stored value against a filter value (null first). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int order(Object stored, Object given) {
        Object a = normalize(stored);
        Object b = normalize(given);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        String op = cp.toLowerCase(Locale.ROOT);
        if (!op.startsWith("is")) {
            sb.append(' ');
            if (op.endsWith("in")) {
                sb.append('(');
                List<Object> vals = flatten(value);
                for (int i = 0; i < vals.size(); i++) {
                    sb.append(i > 0 ? "," : "").append(literal(vals.get(i)));
                }
                sb.append(')');
            } else {
                sb.append(literal(value));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        Object n = normalize(v);
        if (n == null) {
            return "null";
        }
        if (n instanceof Number || n instanceof Boolean) {
            return n.toString();
        }
        return "'" + n.toString().replace("'", "''") + "'";
    }
}
