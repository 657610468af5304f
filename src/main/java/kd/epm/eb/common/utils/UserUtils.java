/*
 * Reads the current user's id from the request context and looks up a stored bos_user by number,
 * or also by id when the text is all digits. It returns the user's id, number and name as a
 * UserInfo.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.pojo.UserInfo;

/**
 * The current user.
 */
public final class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The stored user (bos_user) with the given number (or id); null when there is none. */
    public static UserInfo getUserInfo(String user) {
        QFilter filter = new QFilter("number", "=", user);
        // Text made only of digits also matches by id: "1001" finds the user numbered "1001" or
        // the user with id 1001. A digit string beyond the long range throws
        // NumberFormatException.
        if (user != null && user.matches("\\d+")) {
            filter = filter.or(new QFilter("id", "=", Long.parseLong(user)));
        }
        // If the number and the id match different users, queryOne still returns only one row.
        DynamicObject row = QueryServiceHelper.queryOne("bos_user", "id,number,name", new QFilter[]{filter});
        if (row == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.setId(row.getLong("id"));
        info.setNumber(row.getString("number"));
        info.setName(row.getString("name"));
        return info;
    }
}
