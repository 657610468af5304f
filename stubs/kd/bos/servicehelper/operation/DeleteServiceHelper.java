// Stand-in for the host platform's type kd.bos.servicehelper.operation.DeleteServiceHelper: removes entity
// objects from the in-memory ORM store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    protected DeleteServiceHelper() {
    }

    /** Deletes the objects passing the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.get().delete(entityName, filters);
    }

    public static int delete(String entityName, QFilter filter) {
        return OrmStore.get().delete(entityName, new QFilter[]{filter});
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return OrmStore.get().deleteByIds(type.getName(), pks);
    }

    public static int delete(String entityName, Object[] pks) {
        return OrmStore.get().deleteByIds(entityName, pks);
    }
}
