// Stand-in for the host platform's type kd.bos.servicehelper.user.UserServiceHelper.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Users, read from "bos_user" (id, number, name, phone, email; entry "entryentity" rows with dpt
 * (org), position and ispartjob: the row that is not a part-time job is the main job).
 */
public class UserServiceHelper {

    public static final String USER = "bos_user";

    /** One map per user found: id, number, name, phone, email. */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (userIds == null || userIds.isEmpty()) {
            return out;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(USER, "id,number,name,phone,email",
                new QFilter[]{new QFilter("id", "in", userIds)});
        for (DynamicObject row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", row.get("id"));
            m.put("number", row.get("number"));
            m.put("name", row.get("name"));
            m.put("phone", row.get("phone"));
            m.put("email", row.get("email"));
            out.add(m);
        }
        return out;
    }

    /** The position of each user's main job (users without one are left out). */
    public static Map<Long, String> getUserMainJob(List<Long> userIds) {
        Map<Long, String> out = new HashMap<>();
        for (DynamicObject row : mainJobs(userIds)) {
            out.put(row.getLong("id"), row.getString("entryentity.position"));
        }
        return out;
    }

    /** The org of the user's main job, 0 when the user has none. */
    public static long getUserMainOrgId(long userId) {
        List<Long> ids = new ArrayList<>();
        ids.add(userId);
        for (DynamicObject row : mainJobs(ids)) {
            return row.getLong("entryentity.dpt.id");
        }
        return 0L;
    }

    private static List<DynamicObject> mainJobs(List<Long> userIds) {
        List<DynamicObject> out = new ArrayList<>();
        if (userIds == null || userIds.isEmpty()) {
            return out;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(USER,
                "id,entryentity.dpt.id,entryentity.position,entryentity.ispartjob",
                new QFilter[]{new QFilter("id", "in", userIds)});
        for (DynamicObject row : rows) {
            if (!row.getBoolean("entryentity.ispartjob") && row.get("entryentity.dpt.id") != null) {
                out.add(row);
            }
        }
        return out;
    }
}
