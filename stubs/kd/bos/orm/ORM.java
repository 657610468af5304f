// Stand-in for the host platform's type kd.bos.orm.ORM: entry point to the entity types and the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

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

    public long genLongId(String entityName) {
        return kd.bos.db.DB.genGlobalLongId();
    }
}
