package kd.epm.eb.common.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Function permissions granted per model: the platform's user permissions (perm_userperm) with
 * dimension type "DIM_MODEL" and the model id as dimension.
 */
public final class FunPermissionHelper {

    /**
     * Grants per model use this dimension type, and their dim value is the model id.
     */
    static final String DIM_MODEL = "DIM_MODEL";
    /** The permission item of viewing. */
    static final String VIEW_ITEM = "47150e89000000ac";

    private FunPermissionHelper() {
    }

    /** 1 when the user has the permission item on the entity in the model, else 0. */
    public static int checkItemPermission(Long userId, Long modelId, String appId, String entity, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, DIM_MODEL, modelId, appId, entity, permItemId);
    }

    /** The models (of the application) in which the user has the permission item on the entity. */
    public static Set<Long> getRoleModel(Long userId, String modelEntity, ApplicationTypeEnum application, String entity,
            String permItemId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "dim", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("dimtype", "=", DIM_MODEL), new QFilter("entitytype", "=", entity), new QFilter("permitem", "=", permItemId)})) {
            // Several grants of the same model collapse into one entry, keeping first-seen order.
            ids.add(IDUtils.toLong(row.get("dim")));
        }
        // Without an application, every granted model is returned. An empty grant set skips the
        // second query.
        if (application == null || ids.isEmpty()) {
            return ids;
        }
        Set<Long> ofApp = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(modelEntity, "id",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("reporttype", "=", application.getIndex())})) {
            ofApp.add(row.getLong("id"));
        }
        return ofApp;
    }

    /** The models in which the current user may view the entity. */
    public static Set<Long> getEffectiveByPermModel(String entity, ApplicationTypeEnum application) {
        // Viewing means the fixed VIEW_ITEM on epm_model, for the current user.
        return getRoleModel(UserUtils.getUserId(), "epm_model", application, entity, VIEW_ITEM);
    }

    /** The models in which the current user has the permission item on the entity. */
    public static Set<Long> getEffectiveByPermItemModel(String entity, ApplicationTypeEnum application, String permItemId) {
        return getRoleModel(UserUtils.getUserId(), "epm_model", application, entity, permItemId);
    }
}
