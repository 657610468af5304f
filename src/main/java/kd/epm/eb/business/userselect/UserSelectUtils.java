package kd.epm.eb.business.userselect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * What a user last chose in a form (eb_userselect: user, form, model), so the form can open with
 * it again.
 */
public class UserSelectUtils {

    private static final String ENTITY = "eb_userselect";

    private UserSelectUtils() {
    }

    /**
     * The model the current user last chose in the view's form; null when none was kept.
     */
    public static Long getUserSelectModelId(IFormView view) {
        // Looked up per user and per form, so one user can keep a different model in each form.
        QFilter filter = new QFilter("user", "=", UserUtils.getUserId());
        filter.and(new QFilter("formid", "=", view.getEntityId()));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "model", filter.toArray());
        // Null, not 0, tells the caller that no choice was kept.
        return row == null ? null : row.getLong("model");
    }
}
