// Stand-in for the host platform's type kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity
// operation on objects (or their ids) in the in-memory ORM store: save, delete, and the bill status steps
// submit (B), audit (C), unsubmit / unaudit (A).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

public class OperationServiceHelper {
    protected OperationServiceHelper() {
    }

    /**
     * The option is ignored and no validators or operation plug-ins run here: the objects are only
     * stamped with a bill status and saved, whereas the platform runs the operation configured on
     * the entity.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects,
                                                 OperateOption option) {
        return run(operationKey, entityName, objects);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
                                                 OperateOption option) {
        if (pks instanceof DynamicObject[]) {
            return run(operationKey, entityName, (DynamicObject[]) pks);
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            if (pk instanceof DynamicObject) {
                objects.add((DynamicObject) pk);
            }
        }
        if (objects.isEmpty()) {
            objects.addAll(java.util.Arrays.asList(OrmStore.get().load(entityName, pks)));
        }
        OperationResult result = run(operationKey, entityName, objects.toArray(new DynamicObject[0]));
        if (objects.size() < pks.length && result.isSuccess()) {
            result.setSuccess(false);
            result.setMessage("data not found: " + (pks.length - objects.size()) + " of " + pks.length);
        }
        return result;
    }

    private static OperationResult run(String operationKey, String entityName, DynamicObject[] objects) {
        OperationResult result = new OperationResult();
        String op = operationKey == null ? "" : operationKey.toLowerCase(java.util.Locale.ROOT);
        String status = null;
        switch (op) {
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            default:
                break;
        }
        if ("delete".equals(op)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : objects) {
                ids.add(o.getPkValue());
            }
            OrmStore.get().deleteByIds(entityName, ids.toArray());
            result.getSuccessPkIds().addAll(ids);
            return result;
        }
        if (status != null) {
            for (DynamicObject o : objects) {
                o.set("billstatus", status);
            }
        } else if (!"save".equals(op)) {
            result.setSuccess(false);
            result.setMessage("operation not known: " + operationKey);
            return result;
        }
        for (DynamicObject o : OrmStore.get().save(objects)) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }
}
