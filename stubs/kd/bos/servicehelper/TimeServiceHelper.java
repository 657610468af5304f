// Stand-in for the host platform's type kd.bos.servicehelper.TimeServiceHelper: the server's time.
package kd.bos.servicehelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {
    protected TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    /** Today at midnight. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") as a time of the user's zone (the server's zone here). */
    public static Date parseUserTime(String text, long userId) throws ParseException {
        if (text == null) {
            throw new ParseException("no time given", 0);
        }
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).parse(text.trim());
    }
}
