package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The current user.
 */
public final class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The stored user (bos_user) with the given id or number: id, number, name. */
    public static DynamicObject getUserInfo(String user) {
        QFilter filter = new QFilter("number", "=", user);
        if (user != null && user.matches("\\d+")) {
            filter = filter.or(new QFilter("id", "=", Long.parseLong(user)));
        }
        return QueryServiceHelper.queryOne("bos_user", "id,number,name", new QFilter[]{filter});
    }
}
