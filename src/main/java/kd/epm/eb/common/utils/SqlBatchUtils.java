package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Table checks and batched queries on the module's database.
 */
public final class SqlBatchUtils {

    /**
     * Every helper here uses the "epm" route except batchQuery, which takes its own.
     */
    private static final DBRoute EPM = DBRoute.of("epm");

    private SqlBatchUtils() {
    }

    /** "?,?,?" with the given number of parameters. */
    public static String getBatchParamsSql(int count) {
        // For example, 3 gives "?,?,?" and 0 gives "".
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    public static boolean hasTable(String table) {
        return DB.exitsTable(EPM, table);
    }

    /** The table's column names in lower case. */
    public static Set<String> getColumns(String table) {
        Set<String> cols = new LinkedHashSet<>();
        for (String c : DB.getColumnNames(EPM, table)) {
            // Lower-cased so hasColumn compares names without regard to case.
            cols.add(c.toLowerCase(Locale.ROOT));
        }
        return cols;
    }

    public static boolean hasColumn(String table, String column) {
        return hasTable(table) && getColumns(table).contains(column.toLowerCase(Locale.ROOT));
    }

    /** Whether the table has any row. */
    public static boolean hasData(String table) {
        if (!hasTable(table)) {
            return false;
        }
        // True as soon as one row is read.
        return DB.query(EPM, "select 1 from " + table, new Object[0], rs -> rs.next());
    }

    /** Whether the table has a row of the model (column fmodelid). */
    public static boolean hasEbData(String table, Long modelId) {
        if (!hasTable(table)) {
            return false;
        }
        // The table must have an fmodelid column.
        return DB.query(EPM, "select 1 from " + table + " where fmodelid = ?", new Object[]{modelId}, rs -> rs.next());
    }

    /**
     * Runs the query, whose "in" list holds a fixed number of "?" (from getBatchParamsSql), over the
     * parameters in batches of that size (a short last batch repeats its first value, which does not
     * change the "in" list), handing each row to the consumer. The offset gives where the batch
     * parameters start among the query's parameters (0: they are all of them).
     */
    public static void batchQuery(String sql, DBRoute route, List<Object> params, int offset, BiConsumer<RowMeta, Row> consumer) {
        int size = 0;
        // Counts every '?' in the SQL text, so '?' may appear only as a parameter marker.
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?') {
                size++;
            }
        }
        // What remains is the size of one batch, the "?" list after the fixed leading parameters.
        size -= offset;
        // With no batch markers or no parameters, no query runs.
        if (size <= 0 || params.isEmpty()) {
            return;
        }
        // For example, with 4 markers and offset 1, size is 3. Parameters [m, a, b, c, d] then run
        // as [m, a, b, c] and [m, d, d, d].
        for (int from = offset; from < params.size(); from += size) {
            List<Object> batch = new ArrayList<>(params.subList(from, Math.min(params.size(), from + size)));
            // Padding repeats the batch's own first value, so every batch fills all the markers.
            Object first = batch.get(0);
            while (batch.size() < size) {
                batch.add(first);
            }
            // The fixed leading parameters go in front of every batch.
            batch.addAll(0, params.subList(0, offset));
            // Each DataSet is closed before the next batch runs.
            try (DataSet ds = DB.queryDataSet("SqlBatchUtils.batchQuery", route, sql, batch.toArray())) {
                RowMeta meta = ds.getRowMeta();
                while (ds.hasNext()) {
                    consumer.accept(meta, ds.next());
                }
            }
        }
    }
}
