package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Helpers of budget data.
 */
public final class BgDataUtils {

    private BgDataUtils() {
    }

    /**
     * The dimensions left out of a budget value's key: the change type it is booked on, the version, and
     * the periods (year, period, budget period), which the callers match on their own. The audit trail
     * stays in the key: budget occupation is found under it as BudgetOccupation.
     */
    public static Set<String> getIgnDimNumbers() {
        Set<String> set = new HashSet<>(8);
        set.add(SysDimensionEnum.ChangeType.getNumber());
        set.add(SysDimensionEnum.Version.getNumber());
        set.add(SysDimensionEnum.Year.getNumber());
        set.add(SysDimensionEnum.Period.getNumber());
        set.add(SysDimensionEnum.BudgetPeriod.getNumber());
        return Collections.unmodifiableSet(set);
    }
}
