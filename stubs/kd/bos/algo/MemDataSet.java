// Stand-in for the host platform's row sets (kd.bos.algo.DataSet): the rows held in memory. Expressions of
// filter/select/addField/groupBy/orderBy are worked out by SQL over the rows; joins, unions, distinct and top
// are done here.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class MemDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int cursor;
    private boolean closed;

    public MemDataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** A row set of the given fields and value arrays. */
    public static MemDataSet of(RowMeta rowMeta, List<Object[]> values) {
        List<Row> list = new ArrayList<>(values.size());
        for (Object[] v : values) {
            list.add(new ArrayRow(rowMeta, v));
        }
        return new MemDataSet(rowMeta, list);
    }

    private List<Row> remaining() {
        List<Row> list = new ArrayList<>(rows.subList(Math.min(cursor, rows.size()), rows.size()));
        cursor = rows.size();
        return list;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return !closed && cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, new ArrayList<>(rows.subList(Math.min(cursor, rows.size()), rows.size())));
    }

    @Override
    public void close() {
        closed = true;
    }

    private DataSet sql(java.util.function.Function<String, String> query, String[] names, DataType[] types) {
        RowMeta[] out = new RowMeta[1];
        List<Row> result = SqlEvaluator.run(rowMeta, remaining(), query, names, types, out);
        return new MemDataSet(out[0], result);
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        final String where = SqlEvaluator.rewrite(expression, rowMeta, params);
        return sql(t -> "SELECT * FROM " + t + " WHERE " + where, rowMeta.getFieldNames(), rowMeta.getDataTypes());
    }

    @Override
    public DataSet select(String fields) {
        return select(SqlEvaluator.parseSelect(fields));
    }

    @Override
    public DataSet select(String... fields) {
        List<SqlEvaluator.Item> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(SqlEvaluator.parseSelect(f));
        }
        return select(items);
    }

    private DataSet select(List<SqlEvaluator.Item> items) {
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            SqlEvaluator.Item it = items.get(i);
            names[i] = it.alias;
            int idx = rowMeta.getFieldIndex(it.expression.trim(), false);
            types[i] = idx >= 0 ? rowMeta.getDataType(idx) : null;
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(SqlEvaluator.rewrite(it.expression, rowMeta, null));
        }
        final String list = sb.toString();
        return sql(t -> "SELECT " + list + " FROM " + t, names, types);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        List<SqlEvaluator.Item> items = new ArrayList<>();
        for (String f : rowMeta.getFieldNames()) {
            items.add(new SqlEvaluator.Item(f, f));
        }
        for (int i = 0; i < expressions.length; i++) {
            items.add(new SqlEvaluator.Item(expressions[i], aliases[i]));
        }
        return select(items);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new java.util.HashSet<>();
        for (String f : fields) {
            drop.add(f.toLowerCase(java.util.Locale.ROOT));
        }
        List<SqlEvaluator.Item> items = new ArrayList<>();
        for (String f : rowMeta.getFieldNames()) {
            if (!drop.contains(f.toLowerCase(java.util.Locale.ROOT))) {
                items.add(new SqlEvaluator.Item(f, f));
            }
        }
        return select(items);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(SqlEvaluator.rewrite(f, rowMeta, null));
        }
        final String order = sb.toString();
        return sql(t -> "SELECT * FROM " + t + (order.isEmpty() ? "" : " ORDER BY " + order),
                rowMeta.getFieldNames(), rowMeta.getDataTypes());
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Row> out = new ArrayList<>();
        for (Row r : remaining()) {
            if (seen.add(Arrays.asList(r.values()))) {
                out.add(r);
            }
        }
        return new MemDataSet(rowMeta, out);
    }

    @Override
    public DataSet top(int n) {
        List<Row> rest = remaining();
        return new MemDataSet(rowMeta, new ArrayList<>(rest.subList(0, Math.min(n, rest.size()))));
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    @Override
    public DataSet union(DataSet[] others) {
        List<Row> out = new ArrayList<>();
        for (Row r : remaining()) {
            out.add(r);
        }
        for (DataSet ds : others) {
            int n = rowMeta.getFieldCount();
            while (ds.hasNext()) {
                Row r = ds.next();
                Object[] vals = new Object[n];
                for (int i = 0; i < n; i++) {
                    vals[i] = r.get(i);
                }
                out.add(new ArrayRow(rowMeta, vals));
            }
        }
        return new MemDataSet(rowMeta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields == null ? new String[0] : fields);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new Grouping(new String[0]);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new Joining(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Joining(right, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Joining(right, JoinType.LEFT);
    }

    /** groupBy(...).sum(...)...finish(). */
    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String[]> aggs = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String fn, String expr, String alias) {
            aggs.add(new String[]{fn, expr, alias});
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("SUM", field, field);
        }

        @Override
        public GroupbyDataSet sum(String expression, String alias) {
            return add("SUM", expression, alias);
        }

        @Override
        public GroupbyDataSet count() {
            return add("COUNT", "*", "count");
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("COUNT", "*", alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("MAX", field, field);
        }

        @Override
        public GroupbyDataSet max(String expression, String alias) {
            return add("MAX", expression, alias);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("MIN", field, field);
        }

        @Override
        public GroupbyDataSet min(String expression, String alias) {
            return add("MIN", expression, alias);
        }

        @Override
        public GroupbyDataSet avg(String field) {
            return add("AVG", field, field);
        }

        @Override
        public GroupbyDataSet avg(String expression, String alias) {
            return add("AVG", expression, alias);
        }

        @Override
        public DataSet finish() {
            int n = keys.length + aggs.size();
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            StringBuilder list = new StringBuilder();
            StringBuilder group = new StringBuilder();
            for (int i = 0; i < keys.length; i++) {
                String k = keys[i].trim();
                names[i] = k;
                int idx = rowMeta.getFieldIndex(k, false);
                types[i] = idx >= 0 ? rowMeta.getDataType(idx) : null;
                String col = SqlEvaluator.rewrite(k, rowMeta, null);
                list.append(i > 0 ? ", " : "").append(col);
                group.append(i > 0 ? ", " : "").append(col);
            }
            for (int i = 0; i < aggs.size(); i++) {
                String[] a = aggs.get(i);
                int pos = keys.length + i;
                names[pos] = a[2];
                int idx = rowMeta.getFieldIndex(a[1].trim(), false);
                if ("COUNT".equals(a[0])) {
                    types[pos] = DataType.LongType;
                } else if (("MAX".equals(a[0]) || "MIN".equals(a[0])) && idx >= 0) {
                    types[pos] = rowMeta.getDataType(idx);
                } else if ("SUM".equals(a[0]) && idx >= 0 && (rowMeta.getDataType(idx) == DataType.LongType
                        || rowMeta.getDataType(idx) == DataType.IntegerType)) {
                    types[pos] = rowMeta.getDataType(idx);
                } else {
                    types[pos] = null;
                }
                String expr = "*".equals(a[1]) ? "*" : SqlEvaluator.rewrite(a[1], rowMeta, null);
                list.append(pos > 0 ? ", " : "").append(a[0]).append('(').append(expr).append(')');
            }
            final String select = list.toString();
            final String groupBy = group.toString();
            return sql(t -> "SELECT " + select + " FROM " + t + (groupBy.isEmpty() ? "" : " GROUP BY " + groupBy),
                    names, types);
        }
    }

    /** join(...).on(...).select(...).finish(): matches rows whose "on" fields are equal. */
    private final class Joining implements JoinDataSet {
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Joining(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields) {
            return select(leftFields, new String[0]);
        }

        private List<Object> key(Row r, RowMeta meta, int side) {
            List<Object> k = new ArrayList<>(on.size());
            for (String[] pair : on) {
                Object v = r.get(meta.getFieldIndex(pair[side]));
                k.add(v instanceof Number ? new java.math.BigDecimal(v.toString()).stripTrailingZeros() : v);
            }
            return k;
        }

        @Override
        public DataSet finish() {
            RowMeta rightMeta = right.getRowMeta();
            String[] lf = leftFields == null ? rowMeta.getFieldNames() : leftFields;
            String[] rf = rightFields == null ? rightMeta.getFieldNames() : rightFields;
            List<SqlEvaluator.Item> li = new ArrayList<>();
            for (String f : lf) {
                li.add(SqlEvaluator.parseItem(f.trim()));
            }
            List<SqlEvaluator.Item> ri = new ArrayList<>();
            for (String f : rf) {
                ri.add(SqlEvaluator.parseItem(f.trim()));
            }
            Field[] fields = new Field[li.size() + ri.size()];
            int[] lIdx = new int[li.size()];
            int[] rIdx = new int[ri.size()];
            for (int i = 0; i < li.size(); i++) {
                lIdx[i] = rowMeta.getFieldIndex(li.get(i).expression);
                fields[i] = new Field(li.get(i).alias, rowMeta.getDataType(lIdx[i]));
            }
            for (int i = 0; i < ri.size(); i++) {
                rIdx[i] = rightMeta.getFieldIndex(ri.get(i).expression);
                fields[li.size() + i] = new Field(ri.get(i).alias, rightMeta.getDataType(rIdx[i]));
            }
            RowMeta meta = new RowMeta(fields);
            List<Row> leftRows = remaining();
            List<Row> rightRows = new ArrayList<>();
            while (right.hasNext()) {
                rightRows.add(right.next());
            }
            Map<List<Object>, List<Row>> index = new HashMap<>();
            for (Row r : rightRows) {
                index.computeIfAbsent(key(r, rightMeta, 1), k -> new ArrayList<>()).add(r);
            }
            Set<Row> matchedRight = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            List<Row> out = new ArrayList<>();
            for (Row l : leftRows) {
                List<Row> matches = index.get(key(l, rowMeta, 0));
                if (matches != null && !matches.isEmpty()) {
                    for (Row r : matches) {
                        matchedRight.add(r);
                        out.add(combine(meta, l, lIdx, r, rIdx));
                    }
                } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                    out.add(combine(meta, l, lIdx, null, rIdx));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (Row r : rightRows) {
                    if (!matchedRight.contains(r)) {
                        out.add(combine(meta, null, lIdx, r, rIdx));
                    }
                }
            }
            return new MemDataSet(meta, out);
        }

        private Row combine(RowMeta meta, Row l, int[] lIdx, Row r, int[] rIdx) {
            Object[] vals = new Object[lIdx.length + rIdx.length];
            for (int i = 0; i < lIdx.length; i++) {
                vals[i] = l == null ? null : l.get(lIdx[i]);
            }
            for (int i = 0; i < rIdx.length; i++) {
                vals[lIdx.length + i] = r == null ? null : r.get(rIdx[i]);
            }
            return new ArrayRow(meta, vals);
        }
    }
}
