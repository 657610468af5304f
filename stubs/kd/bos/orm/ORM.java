// Stand-in for the host platform's type kd.bos.orm.ORM: entry point to the entity types and the in-memory store
// (queries as row sets, paged; counts).
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** The entity type of the given entity name. */
    public DynamicObjectType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** A new object of the entity, its id 0 until it is saved. */
    public DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(getDataEntityType(entityName));
        obj.set("id", 0L);
        return obj;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }

    /** The rows from row start on, at most limit of them (a page of the query). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBy, int start, int limit) {
        return QueryServiceHelper.toDataSet(OrmStore.get().query(entityName, selectFields, filters, orderBy, start,
                limit));
    }

    /** How many objects of the entity pass the filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return OrmStore.get().count(entityName, filters);
    }

    /** The rows left in the row set as plain objects keyed by the field names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        List<String> names = java.util.Arrays.asList(meta.getFieldNames());
        DynamicObjectType type = OrmStore.resultType(meta.getFieldCount() > 0 ? "plain" : "empty", names);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < names.size(); i++) {
                row.getValues().put(names.get(i), r.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    public long genLongId(String entityName) {
        return kd.bos.db.DB.genGlobalLongId();
    }
}
