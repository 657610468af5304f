package kd.epm.eb.common.execanalyse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the execution analysis.
 */
public final class ExecAnalyseConstant {
    /** page dimensions that stay in the query even without chosen members (the query fills their default) */
    public static final Set<String> NOT_REMOVE_PAGE_DIMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "Version", "DataType", "AuditTrail", "Currency")));

    /**
     * No instances. The set above is read-only, so adding to it throws
     * UnsupportedOperationException.
     */
    private ExecAnalyseConstant() {
    }
}
