package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * Checks on data sources.
 */
public final class DataSourceUtils {

    private DataSourceUtils() {
    }

    /** Whether the data source belongs to the current account (data center). */
    public static boolean verifyAccount(Long dataSourceId, String accountId) {
        String current = RequestContext.get().getAccountId();
        // A null account id never matches, even when the request has no account either.
        return accountId != null && accountId.equals(current);
    }
}
