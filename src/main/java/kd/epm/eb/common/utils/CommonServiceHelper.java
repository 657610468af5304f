package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.SqlObj;

/**
 * Common reads and writes of the module: single stored values, SQL on the module's database, row
 * sets to maps, and logs switched by log signs.
 */
public final class CommonServiceHelper {

    private static final DBRoute EPM = DBRoute.of("epm");

    private CommonServiceHelper() {
    }

    /**
     * One field of the first stored object whose fields (comma separated) equal the values in order;
     * null when there is none.
     */
    public static Object getValueFromDB(String entity, String field, String filterFields, Object[] values) {
        // Names are trimmed, so "a, b" works. Values needs at least as many entries as there are
        // names, extra values are ignored, and every filter must match.
        String[] names = filterFields.split(",");
        List<QFilter> filters = new ArrayList<>(names.length);
        for (int i = 0; i < names.length; i++) {
            filters.add(new QFilter(names[i].trim(), "=", values[i]));
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, filters.toArray(new QFilter[0]));
        return row == null ? null : row.get(field);
    }

    public static void executeEpmDB(String sql, Object[] params) {
        // A null parameter list runs the statement with no parameters.
        DB.execute(EPM, sql, params == null ? new Object[0] : params);
    }

    public static void executeEpmDB(SqlObj sql) {
        executeEpmDB(sql.getSql(), sql.getParams());
    }

    /** Runs the query on the module's database and hands each row to the consumer. */
    public static void queryDataSetByDB(String algoKey, SqlObj sql, Consumer<Row> consumer) {
        // The data set is closed even when the consumer throws. A null key gets a default name.
        try (DataSet ds = DB.queryDataSet(algoKey == null ? "queryDataSetByDB" : algoKey, EPM, sql.getSql(), sql.getParams())) {
            while (ds.hasNext()) {
                consumer.accept(ds.next());
            }
        }
    }

    /** The first row of the row set as a map of field name to value; null when it is empty. */
    public static Map<String, Object> transDataMap(DataSet ds) {
        // Reads only one row and leaves the data set open for the caller to close.
        if (ds == null || !ds.hasNext()) {
            return null;
        }
        return toMap(ds.getRowMeta(), ds.next());
    }

    /** Every row of the row set as a map of field name to value. */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        // Reads the data set to its end.
        List<Map<String, Object>> list = new LinkedList<>();
        if (ds == null) {
            return list;
        }
        RowMeta meta = ds.getRowMeta();
        while (ds.hasNext()) {
            list.add(toMap(meta, ds.next()));
        }
        return list;
    }

    /** The values of one field in every row of the row set. */
    public static List<Object> transDataSetByField(DataSet ds, String field) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : transDataSet(ds)) {
            values.add(row.get(field));
        }
        return values;
    }

    private static Map<String, Object> toMap(RowMeta meta, Row row) {
        String[] names = meta.getFieldNames();
        // Sized so the map does not resize while it is filled.
        Map<String, Object> map = new HashMap<>(names.length * 2);
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], row.get(i));
        }
        return map;
    }

    /**
     * The count-th (from 1) combination of the lists' members, one member of each list in list order, the last
     * list varying fastest; null once count passes the last combination.
     */
    public static List<String> getDescartes(int count, List<List<String>> lists) {
        if (lists == null || lists.isEmpty() || count <= 0) {
            return null;
        }
        // Example: lists [[a,b],[x,y,z]] have 6 combinations. Count 1 gives [a,x], count 4 gives
        // [b,x], and count 7 runs past the end and gives null. Any empty list gives null.
        long index = count - 1L;
        String[] group = new String[lists.size()];
        for (int i = lists.size() - 1; i >= 0; i--) {
            List<String> list = lists.get(i);
            if (list == null || list.isEmpty()) {
                return null;
            }
            group[i] = list.get((int) (index % list.size()));
            index /= list.size();
        }
        // A remainder left over means count went past the last combination.
        return index == 0 ? new ArrayList<>(Arrays.asList(group)) : null;
    }

    public static String getStackTraceStr(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Writes the message when the detail log of the key is switched on. */
    public static void handleLog(Log log, String key, String message) {
        if (LogSignHelper.needLog("EbDetailLog", key)) {
            log.info(key + ": " + message);
        }
    }

    /** As handleLog, the message made only when it is written. */
    public static void handleLogBySign(Log log, String key, Supplier<String> message, String className, String method) {
        if (LogSignHelper.needLog("EbDetailLog", key)) {
            // The supplier runs only when the log is switched on, so a costly message is never
            // built otherwise.
            log.info(className + "." + method + " " + key + ": " + message.get());
        }
    }
}
