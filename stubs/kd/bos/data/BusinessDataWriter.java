// Stand-in for the host platform's type kd.bos.data.BusinessDataWriter.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes data objects of a type to the store, without running operations on them. */
public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject o = (DynamicObject) dataEntities[i];
            if (type != null && o.getDynamicObjectType() != null && !type.getName().equals(o.getDynamicObjectType().getName())) {
                throw new IllegalArgumentException("object of " + o.getDynamicObjectType().getName() + " saved as " + type.getName());
            }
            objects[i] = o;
        }
        return SaveServiceHelper.save(objects);
    }
}
