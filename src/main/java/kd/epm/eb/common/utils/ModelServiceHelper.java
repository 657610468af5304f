package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Models and who manages them (epm_modelperm: model, entry modelpermentry with users eusers).
 */
public final class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /** The models the user manages, of the application when one is given. */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, long userId) {
        // Each model is listed once even when the user is in several of its entries; the order is
        // the query's.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "model,modelpermentry.eusers.id as userid",
                new QFilter[]{new QFilter("modelpermentry.eusers.id", "=", userId)})) {
            ids.add(IDUtils.toLong(row.get("model")));
        }
        // With no application, every managed model is returned. With no managed models, the empty
        // set is returned without a second query.
        if (application != null && !ids.isEmpty()) {
            Set<Long> ofApp = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("epm_model", "id",
                    new QFilter[]{new QFilter("id", "in", ids), new QFilter("reporttype", "=", application.getIndex())})) {
                ofApp.add(row.getLong("id"));
            }
            return ofApp;
        }
        return ids;
    }

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        // Uses the current user's id.
        return getLimitedModelListByUser(application, UserUtils.getUserId());
    }

    /** Whether the user is one of the model's managers. */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        return QueryServiceHelper.exists("epm_modelperm", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("modelpermentry.eusers.id", "=", userId)});
    }

    /** Whether the current user manages the model. */
    public static boolean isModelManager(Long modelId) {
        return isUserHasRootPermByModel(UserUtils.getUserId(), modelId);
    }

    /** Whether the model belongs to the budget-preparation (BGMD) application. */
    public static boolean isBGMDModel(long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        // A missing model gives false.
        return row != null && ApplicationTypeEnum.BGMD.getIndex().equals(row.getString("reporttype"));
    }

    /**
     * Whether the form works on a model still waiting for its upgrade (the model's "upgradestatus"
     * is set and not "1"), so the form must not be used yet.
     */
    public static boolean isUpgradeInterceptModel(IFormView view) {
        Object model = view.getModel() == null ? null : view.getModel().getValue("model");
        Long modelId = IDUtils.toLong(model);
        // A form with no model value is never intercepted.
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "upgradestatus", new QFilter[]{new QFilter("id", "=", modelId)});
        String status = row == null ? null : row.getString("upgradestatus");
        // A null, blank or "1" status lets the form through; surrounding blanks are ignored.
        return status != null && !status.trim().isEmpty() && !"1".equals(status.trim());
    }
}
