package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.epm.eb.common.utils.convert.Convert;

/**
 * Conversions of values (numbers, dates) as the module stores them.
 */
public final class ConvertUtils {

    /**
     * OLE-automation day 0 in milliseconds, UTC. Day numbers count from it.
     */
    private static final long OA_EPOCH = -2209161600000L;
    private static final long DAY = 24L * 3600L * 1000L;

    private ConvertUtils() {
    }

    public static Long toLong(Object v) {
        return Convert.toLong(v);
    }

    public static Long toLong(String v) {
        return Convert.toLong(v);
    }

    public static Long toLong(Long v) {
        // Null becomes 0 here.
        return v == null ? 0L : v;
    }

    /** The value as a decimal; null when it is null, blank or not a number. */
    public static BigDecimal toDecimal(Object v) {
        if (v instanceof Number) {
            return Convert.toBigDecimal(v);
        }
        return v == null ? null : toDecimal(v.toString());
    }

    public static BigDecimal toDecimal(String v) {
        try {
            return v == null || v.trim().isEmpty() ? null : new BigDecimal(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A date from a Date, a millisecond count, an OLE-automation day number or "yyyy-MM-dd[ HH:mm:ss]" text. */
    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // Values under a million are read as day numbers and larger ones as milliseconds. For
            // example, 1.5 gives OA_EPOCH plus 129600000 ms, so a millisecond count under a
            // million is taken as a day number.
            return d < 1000000d ? new Date(OA_EPOCH + Math.round(d * DAY)) : new Date(((Number) v).longValue());
        }
        return from(v.toString());
    }

    /** A date from "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text; null when it is neither. */
    public static Date from(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        // The date-time pattern goes first because parse ignores trailing text, so "yyyy-MM-dd"
        // would match a date-time and drop its time. Text with slashes is accepted too.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /** The OLE-automation (spreadsheet) day number of the date. */
    public static double convertToOADate(Date date) {
        return (date.getTime() - OA_EPOCH) / (double) DAY;
    }
}
