package kd.epm.eb.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates to and from "yyyy-MM-dd HH:mm:ss" text.
 */
public final class DateTimeUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateTimeUtils() {
    }

    public static String format(Date date) {
        // A new formatter on every call, as SimpleDateFormat is not thread-safe.
        return date == null ? null : new SimpleDateFormat(PATTERN).format(date);
    }

    /** The date with its milliseconds dropped. */
    public static Date parse(Date date) {
        // Integer division drops the milliseconds: 1700000000123 becomes 1700000000000.
        return date == null ? null : new Date(date.getTime() / 1000L * 1000L);
    }

    public static Date parseToDate(String text) {
        return ConvertUtils.from(text);
    }

    /** The text of a date given as text (either format, or Date.toString()), in the standard form. */
    public static String formatFromStr(String text) {
        Date d = ConvertUtils.from(text);
        if (d == null && text != null) {
            try {
                // The Date.toString() form, read with US names so day and month names parse under
                // any default locale.
                d = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US).parse(text);
            } catch (java.text.ParseException e) {
                // Text in neither form comes back unchanged; null text gives null.
                return text;
            }
        }
        return format(d);
    }
}
