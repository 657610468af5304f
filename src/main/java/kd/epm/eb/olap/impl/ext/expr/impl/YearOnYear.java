package kd.epm.eb.olap.impl.ext.expr.impl;

/**
 * Year-on-year rate: the same period of the year before is the lead, e.g. FY2024.M03 against
 * FY2023.M03.
 */
public class YearOnYear extends PeriodRateExpr {

    public static final String NAME = "YearOnYear";

    @Override
    protected String lead(String period) {
        Object[] parts = split(period);
        if (parts == null) {
            return null;
        }
        // The same sub-period a year earlier; "FY2024" gives "FY2023".
        return join((Integer) parts[0] - 1, (String) parts[1]);
    }
}
