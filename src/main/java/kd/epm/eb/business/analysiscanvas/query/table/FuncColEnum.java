/*
 * Lists the eight function column types as combinations of three flags: actual comparison, rate
 * versus difference, and year-on-year versus month-on-month. It also converts between a type and
 * the member code that ColAppendDataService inserts into table meta.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 表格的函数列：同比、环比（差额或增长率），可按实际数比较。
 * 函数列的成员编码为“本期@比较期@类型”，例如 “FY2024.M03@FY2023.M03@y2y”。
 */
public enum FuncColEnum {

    Y2Y("y2y", false, false, true),
    Y2Y_RATE("y2yRate", false, true, true),
    M2M("m2m", false, false, false),
    M2M_RATE("m2mRate", false, true, false),
    Y2Y_ACTUAL("y2yActual", true, false, true),
    Y2Y_ACTUAL_RATE("y2yActualRate", true, true, true),
    M2M_ACTUAL("m2mActual", true, false, false),
    M2M_ACTUAL_RATE("m2mActualRate", true, true, false);

    public static final String SEPARATOR = "@";

    private final String number;

    private final boolean actual;

    private final boolean rate;

    private final boolean yearOnYear;

    FuncColEnum(String number, boolean actual, boolean rate, boolean yearOnYear) {
        this.number = number;
        this.actual = actual;
        this.rate = rate;
        this.yearOnYear = yearOnYear;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 比较期取实际数（实际数据类型、实际版本）。
     */
    public boolean isActual() {
        return actual;
    }

    /**
     * 结果为增长率，否则为差额。
     */
    public boolean isRate() {
        return rate;
    }

    /**
     * 同比（与上年同期比较），否则为环比（与上一期比较）。
     */
    public boolean isYearOnYear() {
        return yearOnYear;
    }

    public static FuncColEnum find(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        for (FuncColEnum value : values()) {
            // Matching ignores case and accepts either the short code or the constant name, so
            // both y2yRate and Y2Y_RATE find the same type.
            if (value.number.equalsIgnoreCase(number) || value.name().equalsIgnoreCase(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 组成函数列成员编码。
     */
    public String buildFuncColNumber(String period, String comparePeriod) {
        return period + SEPARATOR + comparePeriod + SEPARATOR + number;
    }

    /**
     * 拆分函数列成员编码为（本期，比较期，类型）；不是函数列编码时返回 null。
     */
    public static Triple<String, String, FuncColEnum> splitFuncColNumber(String funcColNumber) {
        if (funcColNumber == null) {
            return null;
        }
        // split drops trailing empty strings, so a code ending in @ yields fewer than three parts
        // and returns null. A period number that itself contains @ yields more than three parts
        // and is also rejected.
        String[] parts = funcColNumber.split(SEPARATOR);
        if (parts.length != 3 || StringUtils.isEmpty(parts[0]) || StringUtils.isEmpty(parts[1])) {
            return null;
        }
        FuncColEnum funcColEnum = find(parts[2]);
        if (funcColEnum == null) {
            return null;
        }
        return Triple.of(parts[0], parts[1], funcColEnum);
    }
}
