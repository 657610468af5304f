// Stand-in for the host platform's type kd.bos.permission.cache.util.PermCommonUtil.
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permission settings of entities, read from "perm_entityorgfield" (entitynumber, orgtype,
 * orgfield): the field holding the org whose permission is checked ("1" main, "2" secondary).
 */
public class PermCommonUtil {

    public static String getCheckPermOrg(String entityNumber) {
        return getCheckPermOrg(entityNumber, "1");
    }

    public static String getCheckPermOrg(String entityNumber, String orgType) {
        DynamicObject row = QueryServiceHelper.queryOne("perm_entityorgfield", "orgfield", new QFilter[]{
                new QFilter("entitynumber", "=", entityNumber), new QFilter("orgtype", "=", orgType)});
        return row == null ? null : row.getString("orgfield");
    }
}
