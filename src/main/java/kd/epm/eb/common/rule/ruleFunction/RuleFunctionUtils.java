package kd.epm.eb.common.rule.ruleFunction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Helpers of business rule functions.
 */
public class RuleFunctionUtils {

    private static final String BUDGET_PERIOD = "BudgetPeriod";
    private static final String CHANGE_TYPE = "ChangeType";
    /** change type members that budget control writes itself */
    private static final Set<String> CONTROL_CHANGE_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("Occupation", "BudgetOccupation")));

    private RuleFunctionUtils() {
    }

    /**
     * The budget period members of the years of the given periods (a year-value function reads the whole year
     * of each period): every member under each period's year, the year included.
     */
    public static Set<String> getYearValueBpNumberSet(IModelCacheHelper cache, Map<String, Object> allValues, Set<String> periodNumbers) {
        // The linked set keeps first-seen order and holds members once when several periods share
        // a year.
        Set<String> result = new LinkedHashSet<>(16);
        // A null cache or null periods give an empty set.
        if (cache == null || periodNumbers == null) {
            return result;
        }
        for (String number : periodNumbers) {
            // Period numbers not found in the cache are skipped.
            Member member = cache.getMember(BUDGET_PERIOD, null, number);
            if (member == null) {
                continue;
            }
            // the ancestors come root first; the one right under the root is the year
            List<Member> parents = cache.getParentsByOrder(null, member, false);
            // With ancestors [root, Y1, Q1], the year is Y1. A period with fewer than two
            // ancestors counts as its own year.
            Member year = parents != null && parents.size() >= 2 ? parents.get(1) : member;
            List<Member> yearMembers = cache.getMember(BUDGET_PERIOD, null, year.getNumber(), RangeEnum.ALL.getIndex());
            if (yearMembers != null) {
                for (Member m : yearMembers) {
                    result.add(m.getNumber());
                }
            }
        }
        return result;
    }

    /** Takes the change type members written by budget control out of a rule's change type members. */
    public static void removeCtControlMem(String dimNumber, Set<String> members) {
        // Only change type members are filtered, and the given set is changed in place.
        if (members != null && CHANGE_TYPE.equals(dimNumber)) {
            members.removeAll(CONTROL_CHANGE_TYPES);
        }
    }
}
