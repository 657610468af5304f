package kd.epm.eb.common.shrek.util;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.utils.LogStats;

/**
 * Trace codes that tie the cube commands of one run together.
 */
public final class ShrekIdCodeUtils {

    /**
     * Shared by all threads. The atomic counter gives each call its own number, counting from 1 in
     * each JVM.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    private ShrekIdCodeUtils() {
    }

    /** A new trace code: the thread, a running number and, when given, the run's log stats title. */
    public static String getDefaultIdCodes(LogStats stats) {
        // For example, the first call on thread "main" gives "main-1".
        String code = Thread.currentThread().getName() + "-" + SEQ.incrementAndGet();
        if (stats != null) {
            // The code is also written to the stats, so the log can be matched to the command.
            stats.add("trace " + code);
        }
        return code;
    }

    /** Puts the trace code on the command; nothing when there is none. */
    public static void setTraceInfo(CommandInfo command, String idCodes) {
        // Set under the property "traceId".
        if (command != null && idCodes != null) {
            command.getProperties().set("traceId", idCodes);
        }
    }
}
