package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Helpers of budget data.
 */
public final class BgDataUtils {

    /**
     * Unmodifiable because getIgnDimNumbers hands out this one shared instance; an add or remove
     * by a caller throws UnsupportedOperationException.
     */
    private static final Set<String> IGN_DIM_NUMBERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber())));

    private BgDataUtils() {
    }

    /**
     * The dimensions left out of a budget value's key: the change type it is booked on, the version, and
     * the periods (year, period, budget period), which the callers match on their own. The audit trail
     * stays in the key: budget occupation is found under it as BudgetOccupation.
     */
    public static Set<String> getIgnDimNumbers() {
        return IGN_DIM_NUMBERS;
    }
}
