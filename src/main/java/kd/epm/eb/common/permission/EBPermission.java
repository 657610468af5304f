package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Permission constants of the budgeting applications.
 */
public final class EBPermission {

    /** The apps of the workflow task centre, from whose pending / done lists bills are opened. */
    public static final Set<String> wfApps = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("wftask", "wf")));

    /**
     * Constants only. wfApps is unmodifiable, so adding or removing an app throws
     * UnsupportedOperationException.
     */
    private EBPermission() {
    }
}
