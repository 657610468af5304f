// Stand-in for the host platform's type kd.bos.servicehelper.permission.PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Function and data permissions, read from the ORM store:
 * "perm_userperm" (user, dimtype, dim, app, entitytype, permitem) grants a permission item on an
 * entity to a user in an org (dimtype "DIM_ORG"); "perm_datarule" (app, entitytype, operation,
 * name, condition) holds a data rule whose condition is a filter condition in JSON.
 */
public class PermissionServiceHelper {

    /** 1 when the user has the permission item on the entity in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNumber, String permItemId) {
        return checkPermission(userId, "DIM_ORG", orgId, appId, entityNumber, permItemId);
    }

    public static int checkPermission(Long userId, String dimType, Long dimId, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId)
                .and(new QFilter("dimtype", "=", dimType))
                .and(new QFilter("dim", "=", dimId))
                .and(new QFilter("entitytype", "=", entityNumber))
                .and(new QFilter("permitem", "=", permItemId));
        if (appId != null) {
            filter = filter.and(new QFilter("app", "=", appId));
        }
        return QueryServiceHelper.exists("perm_userperm", new QFilter[]{filter}) ? 1 : 0;
    }

    private static DynamicObject ruleRow(String appId, String entityNumber, String operation) {
        return QueryServiceHelper.queryOne("perm_datarule", "id,name,condition", new QFilter[]{
                new QFilter("app", "=", appId), new QFilter("entitytype", "=", entityNumber),
                new QFilter("operation", "=", operation)});
    }

    /** The data rule of the entity's operation, or null when there is none. */
    public static kd.bos.permission.api.DataRule getOperationRule(String appId, String entityNumber, String operation) {
        DynamicObject row = ruleRow(appId, entityNumber, operation);
        return row == null ? null : new kd.bos.permission.api.DataRule(row.getLong("id"), row.getString("name"));
    }

    /** The filter of the entity's data rule for the operation, or null when there is no rule. */
    public static QFilter getOperationRuleFilter(Long userId, String appId, String entityNumber, String operation,
                                                 StringBuilder notMatchTips) {
        DynamicObject row = ruleRow(appId, entityNumber, operation);
        if (row == null) {
            return null;
        }
        String condition = row.getString("condition");
        if (condition == null || condition.isEmpty()) {
            return null;
        }
        FilterCondition fc = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), fc);
        QFilter filter = builder.getFilterObject().getFilterResult().getQFilter();
        if (filter == null && notMatchTips != null) {
            notMatchTips.append(row.getString("name"));
        }
        return filter;
    }
}
