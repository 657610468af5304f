// Stand-in for the host platform's type kd.bos.entity.property.ItemClassTypeProp.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A field naming which base-data entity an item-class field refers to; maps names to types. */
public class ItemClassTypeProp extends ComboProp {

    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }
}
