package kd.epm.eb.common.utils.datagather;

import java.util.Map;

/**
 * Values of the current data-gathering run shared along its thread.
 */
public final class GlobalVar {

    /** The general-ledger data already fetched for the run (none: the run fetches it itself). */
    public static final ThreadLocal<Map<String, Object>> fetch = new ThreadLocal<>();

    /**
     * The map is held per thread, so tasks moved to other threads see none.
     */
    private GlobalVar() {
    }
}
