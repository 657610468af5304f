package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar values of now or of a date.
 */
public class CalendarHelper {

    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper() {
    }

    public CalendarHelper(Date date) {
        calendar.setTime(date);
    }

    public int getCurrentlyYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getCurrentlyMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    /** The half year of the date: 1 or 2. */
    public int getCurrentlyHalfYear() {
        return getCurrentlyMonth() <= 6 ? 1 : 2;
    }

    /** The quarter of the date: 1 to 4. */
    public int getCurrentlyQuarter() {
        return (getCurrentlyMonth() - 1) / 3 + 1;
    }

    public Date getTime() {
        return calendar.getTime();
    }

    public void setTime(Date date) {
        calendar.setTime(date);
    }

    public static Date parseDate(String text) {
        return ConvertUtils.from(text);
    }
}
