package kd.epm.eb.common.resource;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Fills arguments into multi-language texts.
 */
public class ResUtils {

    private ResUtils() {
    }

    /**
     * A copy of the text with the arguments filled into every language: "%1", "%2"... take the argument of
     * that position, each "%s" takes the next argument in turn.
     */
    public static ILocaleString loadLocale(ILocaleString text, Object[] args) {
        if (text == null) {
            return null;
        }
        LocaleString result = new LocaleString();
        for (Map.Entry<String, String> e : text.entrySet()) {
            result.put(e.getKey(), fill(e.getValue(), args));
        }
        return result;
    }

    static String fill(String value, Object[] args) {
        // No arguments leaves the text unchanged.
        if (value == null || args == null || args.length == 0) {
            return value;
        }
        String s = value;
        // Highest position first, so "%1" does not eat the front of "%12": with twelve arguments,
        // "%12" is filled before "%1" is.
        for (int i = args.length; i >= 1; i--) {
            s = s.replace("%" + i, String.valueOf(args[i - 1]));
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        int next = 0;
        int from = 0;
        int at;
        while ((at = s.indexOf("%s", from)) >= 0) {
            sb.append(s, from, at);
            // A "%s" past the last argument is kept as written.
            sb.append(next < args.length ? String.valueOf(args[next++]) : "%s");
            from = at + 2;
        }
        sb.append(s.substring(from));
        return sb.toString();
    }
}
