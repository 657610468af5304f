package kd.epm.eb.common.utils.period;

import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Period offsets ("leads") of member references: "Y-1" the same period a year earlier, "P-1" (or
 * "-1") the period before, of the same kind.
 */
public final class PeriodLeadUtils {

    private PeriodLeadUtils() {
    }

    /**
     * An offset: by years or by periods, and how many (negative: earlier).
     */
    public static final class PeriodLead {

        private final boolean byYear;
        private final int offset;

        public PeriodLead(boolean byYear, int offset) {
            this.byYear = byYear;
            this.offset = offset;
        }

        public boolean isByYear() {
            return byYear;
        }

        public int getOffset() {
            return offset;
        }

        @Override
        public String toString() {
            return (byYear ? "Y" : "P") + offset;
        }
    }

    /** The offset of a text; null when it is none. */
    public static PeriodLead parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim().toUpperCase(java.util.Locale.ROOT);
        boolean byYear = t.charAt(0) == 'Y';
        if (Character.isLetter(t.charAt(0))) {
            t = t.substring(1);
        }
        try {
            return new PeriodLead(byYear, Integer.parseInt(t.startsWith("+") ? t.substring(1) : t));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the dimension holds periods. */
    public static boolean hasPeriodDim(String dimNumber) {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) || SysDimensionEnum.Period.getNumber().equals(dimNumber)
                || SysDimensionEnum.Year.getNumber().equals(dimNumber);
    }

    /** The period the offset leads to from the period (worked out once per period and offset in the cache). */
    public static String get(String periodNumber, PeriodLead lead, Map<String, String> cache) {
        String key = periodNumber + "|" + lead;
        if (cache != null && cache.containsKey(key)) {
            return cache.get(key);
        }
        String result = null;
        BgPeriodHelper.PeriodType t = BgPeriodHelper.parseEb(periodNumber);
        if (t != null) {
            int year = t.getYear();
            int period = t.getPeriod();
            if (lead.isByYear() || t.getType() == 1) {
                year += lead.getOffset();
            } else {
                int perYear = t.getType() == 2 ? 2 : (t.getType() == 3 ? 4 : 12);
                int index = year * perYear + (period - 1) + lead.getOffset();
                year = Math.floorDiv(index, perYear);
                period = Math.floorMod(index, perYear) + 1;
            }
            // A month numbered in the EB dotted form ("FY2024.01") leads to a month of that form.
            result = BgPeriodHelper.parse(periodNumber) == null ? String.format("FY%d.%02d", year, period)
                    : BgPeriodHelper.toPeriodNumber(BgPeriodHelper.PeriodType.of(t.getType(), year, period));
        }
        if (cache != null) {
            cache.put(key, result);
        }
        return result;
    }
}
