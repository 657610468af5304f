package kd.epm.eb.common.utils.base;

/**
 * Text formatting.
 */
public final class StrUtils {

    private StrUtils() {
    }

    /** The pattern with each "{}" replaced by the next argument, in order. */
    public static String format(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        // Replacement stops when the arguments run out. Leftover "{}" stay as they are, and extra
        // arguments are dropped. format("{}-{}", 1) gives "1-{}", and a null argument is written
        // as "null".
        while ((at = pattern.indexOf("{}", from)) >= 0 && arg < args.length) {
            sb.append(pattern, from, at).append(args[arg++]);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }
}
