/*
 * Creates the root node of a model's business-rule catalog in eb_bizrulecatalog, and does nothing
 * when a node numbered root already exists for that model. The new node is enabled and stamped
 * with the current user and the server time for both creation and modification.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The catalog business rules are filed under (eb_bizrulecatalog).
 */
public class BizRuleCatalogServiceHelper {

    public static final String ENTITY = "eb_bizrulecatalog";

    /**
     * Gives a new model the root node of its rule catalog, once.
     */
    public static void setDefaultNode(DynamicObject model, ApplicationTypeEnum app) {
        Object modelId = model.get("id");
        // This check means repeated sequential calls for one model save at most one root.
        if (QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "root")})) {
            return;
        }
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        root.set("number", "root");
        root.set("name", ResManager.loadKDString("规则分类", "BizRuleCatalogServiceHelper_0", "epm-eb-business"));
        root.set("model", modelId);
        // Parent 0 and level 1 place the node at the top of the tree, and its longnumber equals
        // its number because a root has no ancestors.
        root.set("parent", 0L);
        root.set("longnumber", "root");
        root.set("level", 1);
        // A null app leaves apptype null; otherwise the name of the enum constant is stored.
        root.set("apptype", app == null ? null : app.name());
        root.set("status", "C");
        root.set("enable", 1);
        root.set("creator", UserUtils.getUserId());
        root.set("modifier", UserUtils.getUserId());
        root.set("createtime", TimeServiceHelper.now());
        root.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{root});
    }
}
