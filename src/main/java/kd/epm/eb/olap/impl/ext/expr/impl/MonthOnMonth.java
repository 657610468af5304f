/*
 * Finds the period just before a period number by stepping its sub-period back one, wrapping to
 * the last sub-period of the year before. Kinds M, Q and H wrap at 12, 4 and 2. Any shape it
 * cannot read gives null, and then the base class gives no rate.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

/**
 * Period-on-period rate: the period just before is the lead, e.g. FY2024.M03 against FY2024.M02,
 * FY2024.M01 against FY2023.M12, FY2024.Q1 against FY2023.Q4, FY2024 against FY2023.
 */
public class MonthOnMonth extends PeriodRateExpr {

    public static final String NAME = "MonthOnMonth";

    @Override
    protected String lead(String period) {
        Object[] parts = split(period);
        if (parts == null) {
            return null;
        }
        int year = (Integer) parts[0];
        String sub = (String) parts[1];
        if (sub == null) {
            return join(year - 1, null);
        }
        // A sub-period needs its kind letter plus at least one digit, so "M" alone gives null.
        if (sub.length() < 2) {
            return null;
        }
        char kind = sub.charAt(0);
        int count;
        if (kind == 'M') {
            count = 12;
        } else if (kind == 'Q') {
            count = 4;
        } else if (kind == 'H') {
            count = 2;
        } else {
            return null;
        }
        String digits = sub.substring(1);
        int no;
        try {
            no = Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return null;
        }
        // A number of 1 or less wraps to the year before: FY2024.Q1 gives year 2023 and number 4,
        // which is FY2023.Q4.
        if (no <= 1) {
            year--;
            no = count;
        } else {
            no--;
        }
        String text = String.valueOf(no);
        // Pads back to the width the input had, so "M10" becomes "M09" and not "M9", while "Q2"
        // becomes "Q1".
        while (text.length() < digits.length()) {
            text = "0" + text;
        }
        return join(year, kind + text);
    }
}
