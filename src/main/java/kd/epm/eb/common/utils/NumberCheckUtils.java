package kd.epm.eb.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.NumberTipTypeEnum;

/**
 * Checks of numbers (codes) users give.
 */
public final class NumberCheckUtils {

    /**
     * The "-" is escaped so it is literal, not a range. The "+" means an empty number fails, and
     * spaces and Chinese characters never pass.
     */
    private static final String ALLOWED = "^[A-Za-z0-9_.\\-]+$";

    private NumberCheckUtils() {
    }

    /** Whether the number is made of letters, digits, "_", "." and "-" only. */
    public static boolean checkNumber(String number) {
        // matches requires the whole string to fit the pattern.
        return number != null && number.matches(ALLOWED);
    }

    /** Whether an object of the entity matches the filters (other than the one with the given id, when given). */
    public static boolean checkNumberExist(String entity, QFilter[] filters, Long excludeId) {
        QFilter[] all = filters;
        if (excludeId != null) {
            // The array is copied so the caller's filters stay unchanged. Excluding the id lets an
            // edited object keep its own number.
            all = java.util.Arrays.copyOf(filters, filters.length + 1);
            all[filters.length] = new QFilter("id", "!=", excludeId);
        }
        return QueryServiceHelper.exists(entity, all);
    }

    /** The tip telling which characters a number (or name) may hold. */
    public static String getNumberTipString(NumberTipTypeEnum type, boolean allowChinese, boolean allowSpace) {
        // Any type other than CODE is worded as a name.
        String what = type == NumberTipTypeEnum.CODE ? ResManager.loadKDString("编码", "NumberCheckUtils_0", "epm-eb-common")
                : ResManager.loadKDString("名称", "NumberCheckUtils_1", "epm-eb-common");
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("%1只能包含字母、数字、下划线、点和中划线", "NumberCheckUtils_2",
                "epm-eb-common", what));
        if (allowChinese) {
            sb.append(ResManager.loadKDString("、中文", "NumberCheckUtils_3", "epm-eb-common"));
        }
        if (allowSpace) {
            sb.append(ResManager.loadKDString("、空格", "NumberCheckUtils_4", "epm-eb-common"));
        }
        // The optional items are appended in this order, before the closing period.
        return sb.append('.').toString();
    }
}
