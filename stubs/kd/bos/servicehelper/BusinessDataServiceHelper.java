// Stand-in for the host platform's type kd.bos.servicehelper.BusinessDataServiceHelper: creates and loads
// whole entity objects from the in-memory ORM store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    protected BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    // ---- load

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored in this stub, so every property of each object is loaded,
        // unlike the platform, which fills only the listed properties.
        return OrmStore.get().load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmStore.get().load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        return OrmStore.get().load(entityName, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return OrmStore.get().load(type.getName(), pks);
    }

    public static DynamicObject[] load(Object[] pks, String entityName) {
        return OrmStore.get().load(entityName, pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmStore.get().loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // As in the other loads, selectProperties has no effect here and the whole object comes
        // back.
        return OrmStore.get().loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return OrmStore.get().loadSingle(type.getName(), pk);
    }

    /** The first object passing the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = OrmStore.get().load(entityName, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    // ---- load from cache (the store is in memory: the same as loading, keyed by id)

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(OrmStore.get().load(entityName, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return byId(OrmStore.get().load(type.getName(), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(OrmStore.get().load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        return byId(OrmStore.get().load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters, String orderBy) {
        return byId(OrmStore.get().load(entityName, filters, orderBy, -1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return OrmStore.get().loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return OrmStore.get().loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return OrmStore.get().loadSingle(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
