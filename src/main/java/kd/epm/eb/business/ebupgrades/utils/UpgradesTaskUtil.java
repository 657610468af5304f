package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;

/**
 * Table work of the model upgrade tasks. Before a task changes rows it copies them into a backup
 * table named "table_bak" (same columns); rolling back deletes the changed rows and copies the
 * saved ones back. Filters are SQL conditions on the physical columns (for instance
 * "fmodelid in (1,2)"). Old rows that later steps still need are read into {@link OldDataContext}s
 * grouped by model.
 */
public class UpgradesTaskUtil {

    private static final Log log = LogFactory.getLog(UpgradesTaskUtil.class);

    private static final UpgradesTaskUtil INSTANCE = new UpgradesTaskUtil();

    /**
     * Every table of these helpers is on the "epm" route.
     */
    private static final DBRoute ROUTE = DBRoute.of("epm");

    private static final String BAK_SUFFIX = "_bak";

    /**
     * Used when a context lists no fields; "model" is always appended so rows can be grouped.
     */
    private static final String DEFAULT_FIELDS = "id,number,name,parent,longnumber,level,isleaf,dseq";

    public static UpgradesTaskUtil getInstance() {
        return INSTANCE;
    }

    private UpgradesTaskUtil() {
    }

    private static String bakTable(String table) {
        return table + BAK_SUFFIX;
    }

    /**
     * Creates the empty backup table with the columns of the source table, unless it is there.
     */
    public void createBackupTable(DBRoute route, String backTable, String srcTable) {
        if (!DB.exitsTable(route, backTable)) {
            // "where 1 = 0" copies the column layout and no rows.
            DB.execute(route, "create table " + backTable + " as select * from " + srcTable + " where 1 = 0");
        }
    }

    /**
     * Copies the rows of the table that meet the filter into its backup table, replacing an earlier
     * copy of the same rows.
     */
    public void backupsData(String table, String filter) {
        String bak = bakTable(table);
        createBackupTable(ROUTE, bak, table);
        // Deleting first means a repeated backup of the same rows holds one copy, not two.
        DB.execute(ROUTE, "delete from " + bak + " where " + filter);
        // "select *" in both directions needs the backup to keep the source's columns in the same
        // order.
        DB.execute(ROUTE, "insert into " + bak + " select * from " + table + " where " + filter);
    }

    public void backupsDataByIds(String table, List<Long> ids, String idField) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        String bak = bakTable(table);
        createBackupTable(ROUTE, bak, table);
        // One placeholder per id, e.g. 3 ids give "fid in (?,?,?)", with the ids passed as
        // parameters.
        String in = inClause(idField, ids.size());
        Object[] params = ids.toArray();
        DB.execute(ROUTE, "delete from " + bak + " where " + in, params);
        DB.execute(ROUTE, "insert into " + bak + " select * from " + table + " where " + in, params);
    }

    /**
     * Copies the saved rows that meet the filter back into the table.
     */
    public void reCoverFromBak(String table, String filter) {
        String bak = bakTable(table);
        // Without a backup table there is nothing to restore and nothing happens. This overload
        // does not delete first; rollDataFromBak deletes before calling it.
        if (DB.exitsTable(ROUTE, bak)) {
            DB.execute(ROUTE, "insert into " + table + " select * from " + bak + " where " + filter);
        }
    }

    /**
     * Puts back the saved rows of the given ids, first removing their current version.
     */
    public void reCoverFromBak(String table, List<Long> ids, String idField) {
        if (ids == null || ids.isEmpty() || !DB.exitsTable(ROUTE, bakTable(table))) {
            return;
        }
        String in = inClause(idField, ids.size());
        Object[] params = ids.toArray();
        // The current rows go first, so the restored ones do not clash with them.
        DB.execute(ROUTE, "delete from " + table + " where " + in, params);
        DB.execute(ROUTE, "insert into " + table + " select * from " + bakTable(table) + " where " + in, params);
    }

    /**
     * Deletes the rows that meet the filter from the table only.
     */
    public void delDataWithoutRef(String table, String filter) {
        DB.execute(ROUTE, "delete from " + table + " where " + filter);
    }

    /**
     * Deletes the rows that meet the filter together with their multi-language rows ("table_l").
     */
    public void delDataWithRefTable(String table, String filter) {
        String langTable = table + "_l";
        if (DB.exitsTable(ROUTE, langTable)) {
            // Language rows are removed before the main rows because they are found through the
            // main rows' fid.
            DB.execute(ROUTE, "delete from " + langTable + " where fid in (select fid from " + table + " where " + filter + ")");
        }
        delDataWithoutRef(table, filter);
    }

    /**
     * Rolls rows back: removes the rows that meet delFilter (with their multi-language rows when
     * withRef is set) and puts back the saved rows that meet recoverFilter.
     */
    public void rollDataFromBak(String table, String delFilter, String recoverFilter, boolean withRef) {
        if (withRef) {
            delDataWithRefTable(table, delFilter);
        } else {
            delDataWithoutRef(table, delFilter);
        }
        // Restoring comes after the delete, so the saved rows replace the changed ones rather than
        // duplicating them.
        reCoverFromBak(table, recoverFilter);
    }

    /**
     * Drops what the in-process cache holds for the entity, so that the next read sees the
     * changed rows.
     */
    public void clearDataEntityCache(String entityName) {
        entityCache(entityName).clear();
        log.info("clear entity cache: " + entityName);
    }

    public void clearDataEntityCache(String entityName, Object[] ids) {
        LocalMemoryCache cache = entityCache(entityName);
        if (ids != null) {
            for (Object id : ids) {
                // Entries are keyed by the id as a string.
                cache.remove(String.valueOf(id));
            }
        }
    }

    private LocalMemoryCache entityCache(String entityName) {
        // A local in-memory region named "entity_" plus the entity name; clearing it affects this
        // process only.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("entity_" + entityName, "entity",
                new CacheConfigInfo());
    }

    public OldDataContext copyOldDataContext(OldDataContext source) {
        OldDataContext copy = new OldDataContext();
        copy.setTable(source.getTable());
        copy.setRealTable(source.getRealTable());
        if (source.getSelectFields() != null) {
            // The field list is copied so changes to the copy do not reach the template; old data
            // is not copied.
            copy.setSelectFields(new ArrayList<>(source.getSelectFields()));
        }
        return copy;
    }

    /**
     * Reads the rows of the context's entity that meet the filter, grouped by model id.
     */
    public Map<Long, List<DynamicObject>> queryAndFillDataContextByOrm(OldDataContext context, QFilter filter) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(context.getTable(), selectFields(context), filter.toArray())) {
            // Grouped by "model", which selectFields always adds.
            result.computeIfAbsent(row.getLong("model"), k -> new ArrayList<>(16)).add(row);
        }
        return result;
    }

    /**
     * Same as {@link #queryAndFillDataContextByOrm} with the filter given on the physical table.
     */
    public Map<Long, List<DynamicObject>> queryAndFillDataContextBySql(OldDataContext context, String filter) {
        // The physical table is used when set, else the entity name.
        String table = context.getRealTable() == null ? context.getTable() : context.getRealTable();
        // Drops duplicate ids and keeps their order.
        Set<Long> ids = new LinkedHashSet<>(16);
        try (DataSet ds = DB.queryDataSet("upgradesOldData", ROUTE, "select fid from " + table + " where " + filter)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("fid"));
            }
        }
        // No ORM query is made when the SQL found no rows.
        if (ids.isEmpty()) {
            return new HashMap<>(1);
        }
        return queryAndFillDataContextByOrm(context, new QFilter("id", "in", ids));
    }

    private static String selectFields(OldDataContext context) {
        Collection<String> fields = context.getSelectFields();
        String select = fields == null || fields.isEmpty() ? DEFAULT_FIELDS : String.join(",", fields);
        return select + ",model";
    }

    private static String inClause(String field, int size) {
        StringBuilder sb = new StringBuilder(field).append(" in (");
        for (int i = 0; i < size; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }
}
