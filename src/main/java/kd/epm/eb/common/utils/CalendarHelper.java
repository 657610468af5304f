package kd.epm.eb.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Calendar values of now or of a date.
 */
public class CalendarHelper {

    /**
     * The no-argument helper keeps the moment it was made, not a live now.
     */
    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper() {
    }

    public CalendarHelper(Date date) {
        calendar.setTime(date);
    }

    public int getCurrentlyYear() {
        return calendar.get(Calendar.YEAR);
    }

    /** The year of the date. */
    public int getCurrentlyYear(Date date) {
        // This overload ignores the helper's own date.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public int getCurrentlyMonth() {
        // Calendar.MONTH counts from 0, so January becomes 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /** The half year of the date: 1 or 2. */
    public int getCurrentlyHalfYear() {
        return getCurrentlyMonth() <= 6 ? 1 : 2;
    }

    /** The quarter of the date: 1 to 4. */
    public int getCurrentlyQuarter() {
        // Month 7 gives (7-1)/3+1 = 3.
        return (getCurrentlyMonth() - 1) / 3 + 1;
    }

    public Date getTime() {
        return calendar.getTime();
    }

    public void setTime(Date date) {
        calendar.setTime(date);
    }

    /** The date of "yyyy-MM-dd" text (the month and day may have one digit). */
    public Date parseDate(String text) throws ParseException {
        // A new format per call because SimpleDateFormat is not thread-safe. Non-lenient parsing
        // rejects "2023-02-30", but text after the date is ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(text);
    }
}
