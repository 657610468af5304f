// Stand-in for the host platform's type kd.bos.dataentity.resource.ResManager: returns the text it is given,
// with %1-style (and %1$s-style) arguments filled in. It looks nothing up and decodes nothing.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String module, Object... args) {
        return fill(text, args);
    }

    public static String loadResFormat(String text, String resId, String module, Object... args) {
        return fill(text, args);
    }

    /** The text as the current language's value of a LocaleString. */
    public static LocaleString getLocaleString(String text, String resId, String module) {
        return new LocaleString(text);
    }

    /** Replaces %N$s and %N (N counted from 1) by the N-th argument, and %s / %d by the next one. */
    static String fill(String text, Object[] args) {
        if (text == null || args == null || args.length == 0 || text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int i = 0;
        int n = text.length();
        int next = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < n && (text.charAt(i + 1) == 's' || text.charAt(i + 1) == 'd') && next < args.length) {
                sb.append(args[next++]);
                i += 2;
                continue;
            }
            if (c == '%' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                int j = i + 1;
                while (j < n && Character.isDigit(text.charAt(j))) {
                    j++;
                }
                int index = Integer.parseInt(text.substring(i + 1, j)) - 1;
                if (index >= 0 && index < args.length) {
                    int end = j;
                    if (end + 1 < n && text.charAt(end) == '$' && Character.isLetter(text.charAt(end + 1))) {
                        end += 2;
                    }
                    sb.append(args[index]);
                    i = end;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
