// Stand-in for the host platform's type kd.bos.servicehelper.QueryServiceHelper: flat queries on the in-memory
// ORM store. A select list like "id,model.id,entry.member as m" gives one row per object, or per entry row
// when an entry field is selected; rows are plain objects keyed by the select list's names.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    protected QueryServiceHelper() {
    }

    private static DynamicObjectCollection toCollection(OrmStore.QueryResult r) {
        DynamicObjectType type = OrmStore.resultType(r.entityName, r.names);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.getValues().put(r.names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return toCollection(OrmStore.get().query(entityName, selectFields, filters, null, -1));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return toCollection(OrmStore.get().query(entityName, selectFields, filters, orderBy, -1));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        return toCollection(OrmStore.get().query(entityName, selectFields, filters, orderBy, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBy) {
        return toCollection(OrmStore.get().query(entityName, selectFields, filters, orderBy, -1));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBy, int top) {
        return toCollection(OrmStore.get().query(entityName, selectFields, filters, orderBy, top));
    }

    /** The first row of the query, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = toCollection(OrmStore.get().query(entityName, selectFields, filters, null, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmStore.get().exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return OrmStore.get().loadSingle(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return OrmStore.get().queryPrimaryKeys(entityName, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return toDataSet(OrmStore.get().query(entityName, selectFields, filters, orderBy, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        return toDataSet(OrmStore.get().query(entityName, selectFields, filters, orderBy, top));
    }

    /** The rows as a row set; each field's type is that of its first non-null value. */
    public static DataSet toDataSet(OrmStore.QueryResult r) {
        Field[] fields = new Field[r.names.size()];
        for (int i = 0; i < fields.length; i++) {
            Class<?> c = null;
            for (Object[] row : r.rows) {
                if (row[i] != null) {
                    c = row[i].getClass();
                    break;
                }
            }
            // Column types are guessed from the data here, so a column whose values are all null
            // becomes a string column, unlike the platform, which takes each column's type from
            // the entity's field metadata.
            fields[i] = new Field(r.names.get(i), c == null ? DataType.StringType : DataType.of(c));
        }
        return MemDataSet.of(new RowMeta(fields), new ArrayList<>(r.rows));
    }
}
