// Stand-in for the maker's other module's type kd.epm.epbs.business.log.trace.OlapTraceServiceHelper.
package kd.epm.epbs.business.log.trace;

/**
 * The operation a thread's writes to the multidimensional store belong to (a bill number, a
 * scheme number...), kept per thread for the data trace.
 */
public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> OP_INFO = new ThreadLocal<>();

    public static void setTraceOpInfo(String opInfo) {
        if (opInfo == null) {
            OP_INFO.remove();
        } else {
            OP_INFO.set(opInfo);
        }
    }

    public static String getTraceOpInfo() {
        return OP_INFO.get();
    }

    public static void clearTraceOpInfo() {
        OP_INFO.remove();
    }
}
