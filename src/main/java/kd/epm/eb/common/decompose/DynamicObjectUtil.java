package kd.epm.eb.common.decompose;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stamps of decomposition objects before saving.
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /** An object saved for the first time: creator and create time, and the modifier stamps. */
    public static void init4Update(DynamicObject obj) {
        long user = RequestContext.get().getCurrUserId();
        // One Date serves both stamps, so on a new object the create and modify times are equal.
        Date now = new Date();
        // Creator and create date are set only when absent, so calling this again keeps the first
        // stamps.
        if (obj.get("creator") == null) {
            obj.set("creator", user);
        }
        if (obj.get("createdate") == null) {
            obj.set("createdate", now);
        }
        obj.set("modifier", user);
        obj.set("modifydate", now);
    }

    /** An object that already exists: only the modifier stamps change. */
    public static void init2Update(DynamicObject obj) {
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifydate", new Date());
    }
}
