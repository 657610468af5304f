/*
 * Maps each pair of query type and tab type to one filter service, built once when the class loads
 * and shared by every caller.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.ApproveBillFilterEnum;

/**
 *
 * @Description:  审批单过滤器工厂
 */
public class ApproveBillFilterFactory {

    /**
     * Nine entries, one per enum code registered below; sharing single instances works because
     * none of the services holds fields of its own.
     */
    private static final Map<String, ApproveBillFilterService> FILTER_MAP = new HashMap<>(9);

    static {
        FILTER_MAP.put(ApproveBillFilterEnum.UNLIMITED_ALL.getCode(), new UnlimitedAndAllFilterService());
        FILTER_MAP.put(ApproveBillFilterEnum.UNLIMITED_PENDING.getCode(), new UnlimitedAndPendingFilterService());
        FILTER_MAP.put(ApproveBillFilterEnum.UNLIMITED_PROCESSED.getCode(), new UnlimitedAndProcessedFilterService());

        FILTER_MAP.put(ApproveBillFilterEnum.SUBMIT_ALL.getCode(), new MySubmitAndAllFilterService());
        FILTER_MAP.put(ApproveBillFilterEnum.SUBMIT_PENDING.getCode(), new MySubmitAndPendingFilterService());
        FILTER_MAP.put(ApproveBillFilterEnum.SUBMIT_PROCESSED.getCode(), new MySubmitAndProcessedFilterService());

        FILTER_MAP.put(ApproveBillFilterEnum.AUDIT_ALL.getCode(), new MyAuditAndAllFilterService());
        FILTER_MAP.put(ApproveBillFilterEnum.AUDIT_PENDING.getCode(), new MyAuditAndPendingFilterService());
        FILTER_MAP.put(ApproveBillFilterEnum.AUDIT_PROCESSED.getCode(), new MyAuditAndProcessedFilterService());
    }

    /**
     * 获取过滤审批单的Service
     *
     * @param qryType 审批单限制
     * @param tabType 审批单筛选范围
     * @return 审批单过滤器Service {@link ApproveBillFilterService}
     */
    public static ApproveBillFilterService getInstance(String qryType, String tabType) {
        // The key is qryType, an underscore, then tabType, so it only matches when that string
        // equals a registered enum code; any other pair returns null.
        return FILTER_MAP.get(qryType + '_' + tabType);
    }

}
