package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for logs and messages.
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The full stack trace as text. */
    public static String printError(Throwable e) {
        // Null gives an empty string, not an exception.
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }

    /** The message of the exception, else of its deepest cause, else its class name. */
    public static String getMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable t = e;
        // Checks the outermost exception first, and the first one in the chain with a non-empty
        // message wins.
        while (t != null) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                return t.getMessage();
            }
            t = t.getCause();
        }
        // Reached only when no exception in the chain has a message.
        return e.getClass().getName();
    }

    public static String toString(Throwable e) {
        return printError(e);
    }
}
