// Stand-in for the host platform's type kd.bos.servicehelper.operation.SaveServiceHelper: stores entity objects
// in the in-memory ORM store; new objects (and entry rows) get ids from DB.genGlobalLongId.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {
    protected SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        return OrmStore.get().save(objects);
    }

    public static DynamicObject[] save(DynamicObject[] objects, OperateOption option) {
        return OrmStore.get().save(objects);
    }

    public static Object[] save(IDataEntityType type, Object[] objects) {
        DynamicObject[] arr = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            arr[i] = (DynamicObject) objects[i];
        }
        return OrmStore.get().save(arr);
    }

    public static void update(DynamicObject[] objects) {
        OrmStore.get().save(objects);
    }

    public static void update(DynamicObject object) {
        OrmStore.get().save(new DynamicObject[]{object});
    }

    /** Saves the objects as the entity's save operation does and reports the saved ids. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objects) {
        return saveOperate(entityName, objects, OperateOption.create());
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : OrmStore.get().save(objects)) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
