package kd.epm.eb.common.utils.base;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Plain SQL reads into rows of column name to value.
 */
public final class DbUtils {

    private DbUtils() {
    }

    /** The rows of the query, each a map of lower-case column name to value. */
    public static List<Map<String, Object>> getRowMapList(String algoKey, DBRoute route, String sql, Object[] params) {
        // Null params are sent as an empty array.
        return DB.query(route, sql, params == null ? new Object[0] : params, (ResultSet rs) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            int n = meta.getColumnCount();
            while (rs.next()) {
                // The LinkedHashMap keeps the columns in select order. A capacity of twice the
                // column count avoids rehashing.
                Map<String, Object> row = new LinkedHashMap<>(n * 2);
                for (int i = 1; i <= n; i++) {
                    // The column label is used, so an "as" alias becomes the key. Keys are
                    // lower-cased with the root locale, so they do not depend on the default
                    // locale. With repeated labels, the later column wins.
                    row.put(meta.getColumnLabel(i).toLowerCase(java.util.Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The rows of the query keyed by the text of one column. */
    public static Map<String, Map<String, Object>> getColumnRowMap(String algoKey, DBRoute route, String sql, Object[] params,
            String keyColumn) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Map<String, Object> row : getRowMapList(algoKey, route, sql, params)) {
            // The key column is matched in lower case. A later row with the same key replaces the
            // earlier one but keeps its place. A null key value is stored under the text "null".
            map.put(String.valueOf(row.get(keyColumn.toLowerCase(java.util.Locale.ROOT))), row);
        }
        return map;
    }

    /** The ids as the text of an SQL in-list: "(1,2,3)"; "(0)" when there are none. */
    public static String getInValueString(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            // "(0)" keeps "in ()" out of the SQL text.
            return "(0)";
        }
        StringBuilder sb = new StringBuilder("(");
        for (Long id : ids) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            // A null id is written as 0, so [1, null, 3] gives "(1,0,3)".
            sb.append(id == null ? 0L : id.longValue());
        }
        return sb.append(')').toString();
    }
}
