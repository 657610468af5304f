// Stand-in for the host platform's type kd.bos.util.ExceptionUtils: stack traces as text.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /** The exception's message followed by its stack trace. */
    public static String getExceptionStackTraceMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        return t.getMessage() + System.lineSeparator() + getStackTrace(t);
    }
}
