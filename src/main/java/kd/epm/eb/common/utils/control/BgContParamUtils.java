package kd.epm.eb.common.utils.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The control switches of a bill type for an org (eb_bgcontrolparam: billentity, org, iscontrol,
 * showbeyond, checkmemperm; a row with no org applies to every org). Read as
 * [control, show exceeded amount, check member permission]; with no row the bill is controlled and
 * the exceeded amount shown.
 */
public final class BgContParamUtils {

    private static final int CONTROL = 0;
    private static final int SHOW_BEYOND = 1;
    private static final int CHECK_PERM = 2;

    private BgContParamUtils() {
    }

    public static boolean[] getManagerParam(String entityNumber, Long orgId) {
        DynamicObject row = null;
        // The row for the org is tried first, then the row for all orgs.
        if (orgId != null) {
            row = QueryServiceHelper.queryOne("eb_bgcontrolparam", "iscontrol,showbeyond,checkmemperm",
                    new QFilter[]{new QFilter("billentity", "=", entityNumber), new QFilter("org", "=", orgId)});
        }
        if (row == null) {
            row = QueryServiceHelper.queryOne("eb_bgcontrolparam", "iscontrol,showbeyond,checkmemperm",
                    new QFilter[]{new QFilter("billentity", "=", entityNumber), QFilter.isNull("org").or(new QFilter("org", "=", 0L))});
        }
        if (row == null) {
            // With no row, the bill is controlled and the exceeded amount shown, but member
            // permission is not checked.
            return new boolean[]{true, true, false};
        }
        return new boolean[]{row.getBoolean("iscontrol"), row.getBoolean("showbeyond"), row.getBoolean("checkmemperm")};
    }

    public static boolean isControl(boolean[] param) {
        // A null param reads as controlled.
        return param == null || param[CONTROL];
    }

    public static boolean isShowBeyondMessage(boolean[] param) {
        // A null param shows the exceeded amount.
        return param == null || param[SHOW_BEYOND];
    }

    public static boolean isShowCheckMemPermission(boolean[] param) {
        // Member permission is checked only when a param says so.
        return param != null && param[CHECK_PERM];
    }
}
