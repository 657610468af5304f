// Stand-in for the host platform's type kd.bos.entity.property.ItemClassTypeProp.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** A field naming which base-data entity an item-class field refers to; maps names to types. */
public class ItemClassTypeProp extends ComboProp {

    /** Beside the types put here, each entity type the runtime knows, by its number. */
    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<String, DynamicObjectType>() {
        @Override
        public DynamicObjectType get(Object key) {
            DynamicObjectType put = super.get(key);
            return put != null || !(key instanceof String) || !EntityMetadataCache.contains((String) key)
                    ? put : EntityMetadataCache.getDataEntityType((String) key);
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }
    };

    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }
}
