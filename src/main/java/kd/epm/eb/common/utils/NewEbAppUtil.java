/*
 * Tells whether a form view or a stored model belongs to the EB application: a view by the prefix
 * of its app id, a model by its stored reporttype.
 */
package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Whether a form or model belongs to the budgeting (EB) application.
 */
public final class NewEbAppUtil {

    private NewEbAppUtil() {
    }

    public static boolean isNewEbApp(IFormView view) {
        // A null view or a null show parameter gives a null app id, so the result is false.
        String appId = view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
        // The id is lower-cased with the root locale before the prefix test.
        return appId != null && appId.toLowerCase(java.util.Locale.ROOT).startsWith(ApplicationTypeEnum.EB.getAppnum());
    }

    public static boolean isNewEbModel(Long modelId) {
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("epm_model", "reporttype",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", modelId)});
        // An id with no model row gives false.
        return row != null && ApplicationTypeEnum.EB.getIndex().equals(row.getString("reporttype"));
    }
}
