/*
 * Builds one bos_log_operation row for the current user and saves it at once. The operation name
 * and description are filled from multi-language texts, and the description's placeholders are
 * filled from the given arguments.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Writes the users' operations to the operation log (bos_log_operation).
 */
public final class OperationLogUtil {

    private OperationLogUtil() {
    }

    /** Logs an operation of the current user on an entity (with the object's id, when given). */
    public static void log(String appId, String entity, Object bizObjId, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDesc, String[] descArgs) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("bizappid", appId);
        log.set("bizobjid", entity);
        // The object id is stored as its text; a null id stays null.
        log.set("bizdataid", bizObjId == null ? null : bizObjId.toString());
        log.set("opkey", opKey);
        log.set("opname", opName == null ? null : opName.loadKDString());
        String desc = opDesc == null ? null : opDesc.loadKDString();
        if (desc != null && descArgs != null) {
            // Placeholders count from 1, so argument i replaces "%" + (i + 1). For example, args
            // {"A","B"} turn "%1 to %2" into "A to B". Each replace hits every occurrence of that
            // placeholder.
            for (int i = 0; i < descArgs.length; i++) {
                // String.valueOf turns a null argument into the text "null".
                desc = desc.replace("%" + (i + 1), String.valueOf(descArgs[i]));
            }
        }
        log.set("opdescription", desc);
        // The user comes from the current request context and the date from the server time
        // service.
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("opdate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
