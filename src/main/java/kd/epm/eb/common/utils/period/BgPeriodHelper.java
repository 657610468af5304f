/*
 * Parses budget-period numbers into a type, a year and a period within the year by trying anchored
 * patterns in turn. It can also print a parsed period back in the standard form, or turn a number
 * into the first day of its period. Only parseEb tries the dotted EB month form, and
 * periodNumberToDate picks one of the two parsers by its flag.
 */
package kd.epm.eb.common.utils.period;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Budget-period numbers: "FY2024" (year), "FY2024.HF1" or "FY2024.H1" (half year), "FY2024.Q1"
 * (quarter), "FY2024.M01" (month); EB models may also number months "FY2024.01".
 */
public final class BgPeriodHelper {

    private static final Pattern YEAR = Pattern.compile("^FY(\\d{4})$");
    private static final Pattern HALF = Pattern.compile("^FY(\\d{4})\\.(?:HF|H)(\\d)$");
    private static final Pattern QUARTER = Pattern.compile("^FY(\\d{4})\\.Q(\\d)$");
    private static final Pattern MONTH = Pattern.compile("^FY(\\d{4})\\.M(\\d{1,2})$");
    private static final Pattern EB_MONTH = Pattern.compile("^FY(\\d{4})\\.(\\d{1,2})$");

    private BgPeriodHelper() {
    }

    /**
     * A parsed period: type 1 year, 2 half year, 3 quarter, 4 month; the year and the period within it.
     */
    public static final class PeriodType {

        private final int type;
        private final int year;
        private final int period;

        private PeriodType(int type, int year, int period) {
            this.type = type;
            this.year = year;
            this.period = period;
        }

        public static PeriodType of(int type, int year, int period) {
            return new PeriodType(type, year, period);
        }

        public int getType() {
            return type;
        }

        public int getYear() {
            return year;
        }

        public int getPeriod() {
            return period;
        }
    }

    private static PeriodType match(Pattern p, int type, String number) {
        Matcher m = p.matcher(number);
        if (!m.matches()) {
            return null;
        }
        int year = Integer.parseInt(m.group(1));
        // YEAR has a single group, so a year gets period 0, and every other pattern captures its
        // period in group 2.
        int period = m.groupCount() > 1 ? Integer.parseInt(m.group(2)) : 0;
        return PeriodType.of(type, year, period);
    }

    /** The period of a number; null when it is no budget-period number. */
    public static PeriodType parse(String number) {
        if (number == null) {
            return null;
        }
        // Surrounding blanks are dropped before matching, so " FY2024 " parses, because every
        // pattern is anchored at both ends.
        String n = number.trim();
        PeriodType t = match(YEAR, 1, n);
        if (t == null) {
            t = match(HALF, 2, n);
        }
        if (t == null) {
            t = match(QUARTER, 3, n);
        }
        if (t == null) {
            t = match(MONTH, 4, n);
        }
        return t;
    }

    /** As parse, also taking months numbered "FY2024.01". */
    public static PeriodType parseEb(String number) {
        PeriodType t = parse(number);
        // The EB month form is tried only after every standard form has failed and when the number
        // is not null, so "FY2024.M01" and "FY2024.01" both give type 4, year 2024 and period 1.
        return t != null || number == null ? t : match(EB_MONTH, 4, number.trim());
    }

    public static String toPeriodNumber(PeriodType t) {
        switch (t.getType()) {
            case 1:
                return "FY" + t.getYear();
            case 2:
                // A half year is always printed in the HF form, so a number parsed from
                // "FY2024.H1" comes back as "FY2024.HF1".
                return "FY" + t.getYear() + ".HF" + t.getPeriod();
            case 3:
                return "FY" + t.getYear() + ".Q" + t.getPeriod();
            default:
                // Months, and any type other than 1 to 3, get a two-digit period, so period 3 of
                // 2024 prints as "FY2024.M03" and never in the EB form.
                return String.format("FY%d.M%02d", t.getYear(), t.getPeriod());
        }
    }

    /** The first day of the period; null when the number is no budget-period number. */
    public static Date periodNumberToDate(String number, boolean isEb) {
        PeriodType t = isEb ? parseEb(number) : parse(number);
        if (t == null) {
            return null;
        }
        int month;
        switch (t.getType()) {
            case 1:
                month = 1;
                break;
            case 2:
                // For example, half year 2 gives (2-1)*6+1 = month 7, and quarter 3 gives
                // (3-1)*3+1 = month 7.
                month = (t.getPeriod() - 1) * 6 + 1;
                break;
            case 3:
                month = (t.getPeriod() - 1) * 3 + 1;
                break;
            default:
                month = t.getPeriod();
                break;
        }
        Calendar c = Calendar.getInstance();
        // Clearing first resets the time-of-day fields, so the date is midnight in the default
        // time zone rather than the current time.
        c.clear();
        // Calendar months count from zero, hence month - 1.
        c.set(t.getYear(), month - 1, 1);
        return c.getTime();
    }
}
