// Stand-in for the host platform's mapping of entities to their database tables (kd.bos.orm): in the host an
// entity's header is a row of its table, so SQL and ORM see the same data. Here an entity whose table stands in
// the embedded database ("t_" + entity name, with a column fid) keeps its header fields in that row too.
// Columns: "fid" for id, else "f" + property or "f" + property + "id" (whichever the table has), apart from the
// few properties whose column the SQL names otherwise (COLUMNS). Entries whose table the SQL names (ENTRIES) keep
// their rows there: one row per entry row, keyed by its own id column and pointing to its owner's id.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

final class OrmTables {
    private static final DBRoute ROUTE = DBRoute.of("orm");
    private static final Table NONE = new Table(null);

    /** Entity to table, where the table is not "t_" + entity name. */
    private static final Map<String, String> TABLES = new HashMap<>();
    /** Entity to property to column, where the SQL names the column otherwise than the plain rule. */
    private static final Map<String, Map<String, String>> COLUMNS = new HashMap<>();
    /** Entity.entry (.subentry) to the entry's table: table name, owner id column, own id column. */
    private static final Map<String, String[]> ENTRIES = new HashMap<>();

    static {
        TABLES.put("eb_adddimmaterule", "t_eb_dimmaterulegroup");
        // the member trees of the dimensions keep their members in the t_eb_structof* tables
        TABLES.put("epm_entitymembertree", "t_eb_structofent");
        TABLES.put("epm_accountmembertree", "t_eb_structofaccount");
        TABLES.put("epm_yearmembertree", "t_eb_structoffy");
        TABLES.put("epm_periodmembertree", "t_eb_structofperiod");
        TABLES.put("epm_bperiodmembertree", "t_eb_structofbperiod");
        TABLES.put("epm_currencymembertree", "t_eb_structofcurrency");
        TABLES.put("epm_versionmembertree", "t_eb_structofversion");
        TABLES.put("epm_datatypemembertree", "t_eb_structofdatetype");
        TABLES.put("epm_changetypemembertree", "t_eb_structofchangetype");
        TABLES.put("epm_audittrialmembertree", "t_eb_structofaudittrial");
        TABLES.put("epm_icmembertree", "t_eb_structoficentity");
        TABLES.put("epm_metricmembertree", "t_eb_structofmetric");
        TABLES.put("epm_scenemembertree", "t_eb_structofscene");
        TABLES.put("epm_processmembertree", "t_eb_structofprocess");
        TABLES.put("epm_userdefinedmembertree", "t_eb_structofdefined");
        TABLES.put("epm_model", "t_eb_model");
        TABLES.put("epm_dimension", "t_eb_dimension");
        ENTRIES.put("eb_businessmodel.viewentry", new String[]{"t_eb_viewentry", "fid", "fentryid"});
        ENTRIES.put("eb_rpa_scheme.entrytemplate", new String[]{"t_eb_rpa_scheme_template", "fid", "fentryid"});
        ENTRIES.put("eb_rpa_scheme.entryentity", new String[]{"t_eb_rpa_scheme_entity", "fid", "fentryid"});
        ENTRIES.put("eb_adddimmaterule.cardentity", new String[]{"t_eb_dimmaterulebill", "fid", "fdetailid"});
        ENTRIES.put("eb_adddimmaterule.cardentity.valuefieldentry",
                new String[]{"t_eb_dimmaterulevalue", "fdetailid", "fid"});
        ENTRIES.put("bgm_adjustbill.adjdetailentity", new String[]{"t_eb_adjdetail", "fid", "fentryid"});
        ENTRIES.put("eb_decomposeadjust.eb_decomposeadjustsub", new String[]{"t_eb_decomposeadjustsub", "fid", "fentryid"});
        Map<String, String> card = new HashMap<>();
        card.put("entityfield", "fentryfieldid");
        card.put("entityfieldext", "fentryfieldextid");
        card.put("entitydimsionmap", "fentrydimsionmapid");
        COLUMNS.put("eb_adddimmaterule.cardentity", card);
        Map<String, String> record = new HashMap<>();
        record.put("settingid", "fruleid");
        record.put("changetype", "fctid");
        COLUMNS.put("eb_bgcontrolrecord", record);
        Map<String, String> approveBill = new HashMap<>();
        approveBill.put("dim_period", "fdimperiodnew");
        approveBill.put("dim_version", "fdimversionnew");
        approveBill.put("dim_datatype", "fdimdatatype");
        COLUMNS.put("eb_approvebill", approveBill);
        COLUMNS.put("eb_dataset", java.util.Collections.singletonMap("businessmodel", "fbizmodelid"));
        ENTRIES.put("eb_dataset.datasetdim", new String[]{"t_eb_datasetdim", "fid", "fpkid"});
        COLUMNS.put("eb_dataset.datasetdim", java.util.Collections.singletonMap("fbasedataid", "fdatasetdim"));
    }

    private static final Map<String, Table> CACHE = new ConcurrentHashMap<>();

    private OrmTables() {
    }

    /**
     * A table's columns (name to SQL type, and which may hold null), for the entity or entry it holds (owner:
     * "entity" or "entity.entry"); an entry's table also names its owner id and own id columns.
     */
    static final class Table {
        final String name;
        final Map<String, Integer> types = new LinkedHashMap<>();
        final Map<String, Boolean> nullable = new HashMap<>();
        String owner;
        String idColumn = "fid";
        String parentColumn;

        Table(String name) {
            this.name = name;
        }
    }

    /** The entity's table, or null when it has none in the database. */
    static Table tableOf(String entity) {
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        String key = entity.toLowerCase(Locale.ROOT);
        Table t = CACHE.computeIfAbsent(key, k -> {
            Table found = lookUp(TABLES.getOrDefault(k, "t_" + k));
            if (found != NONE) {
                found.owner = k;
            }
            return found;
        });
        return t == NONE ? null : t;
    }

    /** The table of the entry at the path ("entity.entry"), or null when it keeps no table. */
    static Table entryTableOf(String path) {
        String key = path.toLowerCase(Locale.ROOT);
        String[] def = ENTRIES.get(key);
        if (def == null) {
            return null;
        }
        Table t = CACHE.computeIfAbsent(key, k -> {
            Table found = lookUp(def[0]);
            if (found != NONE) {
                found.owner = k;
                found.parentColumn = def[1];
                found.idColumn = def[2];
            }
            return found;
        });
        return t == NONE ? null : t;
    }

    /** The names of the entries of the owner ("entity" or "entity.entry") that keep a table. */
    static List<String> entriesOf(String owner) {
        List<String> names = new ArrayList<>();
        String prefix = owner.toLowerCase(Locale.ROOT) + ".";
        for (String path : ENTRIES.keySet()) {
            if (path.startsWith(prefix) && path.indexOf('.', prefix.length()) < 0) {
                names.add(path.substring(prefix.length()));
            }
        }
        return names;
    }

    private static Table lookUp(String name) {
        if (!name.matches("[A-Za-z_][\\w]*") || !DB.exitsTable(ROUTE, name)) {
            return NONE;
        }
        Table t = new Table(name);
        DB.query(ROUTE, "select * from " + name + " where 1 = 0", (ResultSet rs) -> {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String c = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                t.types.put(c, md.getColumnType(i));
                t.nullable.put(c, md.isNullable(i) != ResultSetMetaData.columnNoNulls);
            }
            return null;
        });
        return t.types.containsKey("fid") ? t : NONE;
    }


    /** The column holding the property, or null when the table has none for it. */
    static String column(Table t, String prop) {
        if ("id".equals(prop)) {
            return t.idColumn;
        }
        Map<String, String> explicit = COLUMNS.get(t.owner);
        String p = prop.toLowerCase(Locale.ROOT);
        String col = null;
        if (explicit != null && explicit.containsKey(p) && t.types.containsKey(explicit.get(p))) {
            col = explicit.get(p);
        } else if (t.types.containsKey("f" + p)) {
            col = "f" + p;
        } else if (t.types.containsKey("f" + p + "id")) {
            col = "f" + p + "id";
        }
        return col == null || col.equals(t.idColumn) || col.equals(t.parentColumn) ? null : col;
    }

    /** The property a column holds: the one mapped to it among the known names, else the column without "f". */
    static String property(Table t, String column, Collection<String> knownProps) {
        if (column.equals(t.idColumn)) {
            return "id";
        }
        if (column.equals(t.parentColumn)) {
            return null;
        }
        for (String prop : knownProps) {
            if (column.equals(column(t, prop))) {
                return prop;
            }
        }
        Map<String, String> explicit = COLUMNS.get(t.owner);
        if (explicit != null) {
            for (Map.Entry<String, String> e : explicit.entrySet()) {
                if (e.getValue().equals(column)) {
                    return e.getKey();
                }
            }
        }
        if (column.length() > 3 && column.startsWith("f") && column.endsWith("id")
                && isNumeric(t.types.getOrDefault(column, Types.VARCHAR))) {
            // a reference column f<name>id holds the reference <name>
            return column.substring(1, column.length() - 2);
        }
        return column.startsWith("f") && column.length() > 1 ? column.substring(1) : null;
    }

    /**
     * Writes the fields of a stored object (references as ids) to its row, adding the row if missing; the rows
     * of its entries that keep a table too (and rows of those entries gone from the object are removed).
     */
    static void write(Table t, DynamicObject stored, Object parentId) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (t.parentColumn != null) {
            cols.add(t.parentColumn);
            vals.add(parentId);
        }
        for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
            String col = "id".equals(e.getKey()) ? t.idColumn : column(t, e.getKey());
            if (col == null || cols.contains(col)) {
                continue;
            }
            Object v = toColumn(e.getValue(), t.types.get(col));
            if (v == NO_VALUE || v == null && !Boolean.TRUE.equals(t.nullable.get(col))) {
                continue;
            }
            cols.add(col);
            vals.add(v);
        }
        if (!cols.contains(t.idColumn)) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        DB.update(ROUTE, "merge into " + t.name + " (" + String.join(",", cols) + ") key (" + t.idColumn
                + ") values (" + marks + ")", vals.toArray());
        Object id = OrmStore.pk(stored.getPkValue());
        for (String entry : entriesOf(t.owner)) {
            Table et = entryTableOf(t.owner + "." + entry);
            Object rows = stored.getValues().get(entry);
            if (et == null || !(rows instanceof Collection)) {
                continue;
            }
            List<Object> kept = new ArrayList<>();
            kept.add(id);
            StringBuilder in = new StringBuilder();
            for (Object row : (Collection<?>) rows) {
                if (row instanceof DynamicObject) {
                    write(et, (DynamicObject) row, id);
                    kept.add(OrmStore.pk(((DynamicObject) row).getPkValue()));
                    in.append(in.length() == 0 ? "?" : ",?");
                }
            }
            DB.update(ROUTE, "delete from " + et.name + " where " + et.parentColumn + " = ?"
                    + (in.length() == 0 ? "" : " and " + et.idColumn + " not in (" + in + ")"), kept.toArray());
        }
    }

    private static final Object NO_VALUE = new Object();

    /** A property value as the column holds it; NO_VALUE when it has no column form (entries, maps). */
    private static Object toColumn(Object v, Integer sqlType) {
        if (v instanceof DynamicObject) {
            v = OrmStore.pk(((DynamicObject) v).getPkValue());
        } else if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof Enum) {
            v = ((Enum<?>) v).name();
        } else if (v instanceof Character) {
            v = v.toString();
        }
        if (v == null) {
            return null;
        }
        boolean numeric = sqlType != null && isNumeric(sqlType);
        if (v instanceof Boolean) {
            return numeric ? (((Boolean) v) ? 1 : 0) : (((Boolean) v) ? "1" : "0");
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (numeric && !s.matches("-?\\d+(\\.\\d+)?")) {
                return s.isEmpty() ? null : NO_VALUE;
            }
            return v;
        }
        if (v instanceof Number || v instanceof Date) {
            return v;
        }
        return NO_VALUE;
    }

    private static boolean isNumeric(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return true;
            default:
                return false;
        }
    }

    /** Removes the rows of the ids, and the rows of their entries. */
    static void delete(Table t, Collection<Object> ids) {
        for (Object id : ids) {
            deleteChildren(t, id);
            DB.update(ROUTE, "delete from " + t.name + " where " + t.idColumn + " = ?", new Object[]{id});
        }
    }

    private static void deleteChildren(Table t, Object id) {
        for (String entry : entriesOf(t.owner)) {
            Table et = entryTableOf(t.owner + "." + entry);
            if (et == null) {
                continue;
            }
            List<Object> rowIds = DB.query(ROUTE, "select " + et.idColumn + " from " + et.name + " where "
                    + et.parentColumn + " = ?", new Object[]{id}, (ResultSet rs) -> {
                List<Object> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
                return list;
            });
            for (Object rowId : rowIds) {
                deleteChildren(et, rowId);
            }
            DB.update(ROUTE, "delete from " + et.name + " where " + et.parentColumn + " = ?", new Object[]{id});
        }
    }

    /** The table's rows, column name to value. */
    static List<Map<String, Object>> read(Table t) {
        return DB.query(ROUTE, "select * from " + t.name, (ResultSet rs) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** A column value in the form of the value the property held before (a reference stays an id). */
    static Object fromColumn(Object v, Object old, boolean reference) {
        if (v == null) {
            return null;
        }
        if (reference) {
            return OrmStore.pk(v);
        }
        if (old instanceof Boolean) {
            if (v instanceof Number) {
                return new BigDecimal(v.toString()).signum() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (old instanceof ILocaleString) {
            kd.bos.dataentity.entity.LocaleString ls = kd.bos.dataentity.entity.LocaleString.fromMap((ILocaleString) old);
            ls.setLocaleValue(v.toString());
            return ls;
        }
        if (old instanceof String) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        try {
            if (old instanceof Long) {
                return new BigDecimal(v.toString().trim()).longValue();
            }
            if (old instanceof Integer) {
                return new BigDecimal(v.toString().trim()).intValue();
            }
            if (old instanceof BigDecimal) {
                return new BigDecimal(v.toString().trim());
            }
        } catch (NumberFormatException e) {
            return v;
        }
        return v;
    }

    /** Whether two values are the same for the store: equal, or both empty (null, 0, blank). */
    static boolean same(Object a, Object b) {
        if (isEmpty(a) && isEmpty(b)) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof ILocaleString) {
            a = ((ILocaleString) a).getLocaleValue();
        }
        if (b instanceof ILocaleString) {
            b = ((ILocaleString) b).getLocaleValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
        return OrmStore.compareValues(a, b) == 0;
    }

    private static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Boolean) {
            return !((Boolean) v);
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).signum() == 0;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null || s.trim().isEmpty();
        }
        return false;
    }
}
