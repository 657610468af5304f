package kd.epm.eb.common.utils;

import java.math.BigDecimal;

import kd.epm.eb.common.enums.DataUnitEnum;

/**
 * Metric units.
 */
public final class MetricUtils {

    private MetricUtils() {
    }

    /** The factor of a unit given as "unit" followed by its index (e.g. "unit2": ten thousand); 1 when unknown. */
    public static BigDecimal unitStr2BigDecimal(String unit) {
        if (unit == null) {
            return BigDecimal.ONE;
        }
        // Both "unit2" and "2" are accepted, and blanks around the index are trimmed. A
        // non-numeric or unknown index gives 1, so amounts stay unscaled.
        String index = unit.startsWith("unit") ? unit.substring(4) : unit;
        try {
            DataUnitEnum e = DataUnitEnum.getEnumByIndex(Integer.parseInt(index.trim()));
            return e == null ? BigDecimal.ONE : e.getUnit();
        } catch (NumberFormatException e) {
            return BigDecimal.ONE;
        }
    }
}
