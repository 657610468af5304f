package kd.epm.eb.common.utils.controlParamsSetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The adjustment / control settings of a model per bill type (eb_controlparamsetting: model,
 * billtype, allownegative, audittrail, audittrailshow, onorder, openreducebill, showlimitbalance,
 * lockorgunit). A bill type without its own row takes the model's row with no bill type.
 */
public final class ControlParamsSettingUtil {

    /**
     * Rows are keyed by model and bill type. A row whose bill type is null or empty serves as the
     * model-wide default.
     */
    private static final String ENTITY = "eb_controlparamsetting";
    private static final String FIELDS = "allownegative,audittrail,audittrailshow,onorder,openreducebill,showlimitbalance,lockorgunit";

    private ControlParamsSettingUtil() {
    }

    /**
     * Looks for the bill type's own row first, then the model-wide row. A null or empty bill type
     * goes straight to the model-wide row. Gives null when neither exists.
     */
    private static DynamicObject setting(Long modelId, String billType) {
        DynamicObject row = null;
        if (billType != null && !billType.isEmpty()) {
            row = QueryServiceHelper.queryOne(ENTITY, FIELDS,
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("billtype", "=", billType)});
        }
        if (row == null) {
            row = QueryServiceHelper.queryOne(ENTITY, FIELDS,
                    new QFilter[]{new QFilter("model", "=", modelId), QFilter.isNull("billtype").or(new QFilter("billtype", "=", ""))});
        }
        return row;
    }

    /**
     * Gives def when there is no row or the field is null. Otherwise a Boolean is taken as it is,
     * and any other value is true only for "1" or "true" in any case.
     */
    private static boolean flag(Long modelId, String billType, String field, boolean def) {
        DynamicObject row = setting(modelId, billType);
        Object v = row == null ? null : row.get(field);
        if (v == null) {
            return def;
        }
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static String text(Long modelId, String billType, String field) {
        DynamicObject row = setting(modelId, billType);
        return row == null ? null : row.getString(field);
    }

    /** Whether an adjustment may leave a negative balance (budgeting models: not unless set). */
    public static boolean adjustAllowNegative(Long modelId, String billType, boolean ebOrBg) {
        // With no setting, EB/BG models get false and all others get true.
        return flag(modelId, billType, "allownegative", !ebOrBg);
    }

    /** The audit-trail member the adjustment is booked on. */
    public static String getAuditTrail(Long modelId, String billType, boolean ebOrBg) {
        return text(modelId, billType, "audittrail");
    }

    /** The audit-trail member whose values the adjustment shows (the booked one when none is set). */
    public static String getAuditTrailShow(Long modelId, String billType, boolean ebOrBg) {
        String show = text(modelId, billType, "audittrailshow");
        // A null or empty show member falls back to the booked member, which may itself be null.
        return show == null || show.isEmpty() ? getAuditTrail(modelId, billType, ebOrBg) : show;
    }

    /** Whether the limit balance is shown with the adjustment. */
    public static boolean isShowLimitBalance(Long modelId, String billType, boolean ebOrBg) {
        return flag(modelId, billType, "showlimitbalance", false);
    }

    /** Whether the adjustment must follow the order of its rows. */
    public static boolean isOnOrder(Long modelId, String billType) {
        return flag(modelId, billType, "onorder", false);
    }

    /** Whether reducing bills are used for the adjustment. */
    public static boolean isOpenReduceBill(Long modelId, String billType) {
        return flag(modelId, billType, "openreducebill", false);
    }

    /** Whether orgs are locked while their budget is controlled. */
    public static boolean isLockOrgUnit(Long modelId) {
        // Passing no bill type means only the model-wide row counts here.
        return flag(modelId, null, "lockorgunit", false);
    }
}
