package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Turns the member conditions of a range into member numbers.
 */
public final class AnalyzeRangeUtils {

    private AnalyzeRangeUtils() {
    }

    /**
     * The numbers of the members the conditions of the dimension select: each member condition gives
     * the members in its range (in its view, else the view given for the dimension), each property
     * condition the members having that value; property conditions are joined with "and" when the
     * relation is "and" (or "1"), else with "or"; members of removing conditions are taken out last.
     * With onlyLeaf only leaf members are kept.
     */
    public static Set<String> analyzeMemberConditionToMember2(String dimNumber, List<MemberCondition> conditions,
            String propRelation, IModelCacheHelper cache, MemberPropCache propCache, Map<String, Long> viewMap, boolean onlyLeaf) {
        Set<String> members = new LinkedHashSet<>();
        Set<String> removed = new LinkedHashSet<>();
        Set<String> propMembers = null;
        // "and" in any case, or "1", means and; any other value, including null, means or.
        boolean propAnd = "and".equalsIgnoreCase(propRelation) || "1".equals(propRelation);
        Long defaultView = viewMap == null ? null : viewMap.get(dimNumber);
        // Null conditions give an empty set.
        if (conditions == null) {
            return members;
        }
        for (MemberCondition c : conditions) {
            // A blank view id falls back to the dimension's view from viewMap, which may itself be
            // null.
            Long viewId = c.getViewId() == null || c.getViewId().trim().isEmpty() ? defaultView : c.getViewIdLong();
            Set<String> found = new LinkedHashSet<>();
            if (c.isProp()) {
                // Without a property cache, or when the value is unknown, the condition finds no
                // members.
                CustomPropertyValue value = propCache == null ? null : MemberPropCache.getCustomPropertyValue(propCache, dimNumber, c.getLongnumber());
                if (value != null) {
                    for (Member m : MemberPropCache.getMembersByPropValues(cache, propCache, viewId, value)) {
                        if (!onlyLeaf || m.isLeaf()) {
                            found.add(m.getNumber());
                        }
                    }
                }
                // Non-removing property conditions are combined among themselves and added after
                // the loop. With A={a,b} and B={b,c}, and gives {b} while or gives {a,b,c}.
                if (!Boolean.TRUE.equals(c.getRemoveBoolean())) {
                    if (propMembers == null) {
                        // The first set is taken as is; it is a fresh set for this condition, so
                        // narrowing it later affects nothing else.
                        propMembers = found;
                    } else if (propAnd) {
                        propMembers.retainAll(found);
                    } else {
                        propMembers.addAll(found);
                    }
                    continue;
                }
            } else {
                // A blank range means ONLY. A non-numeric range throws NumberFormatException.
                int range = c.getRange() == null || c.getRange().trim().isEmpty() ? RangeEnum.ONLY.getIndex()
                        : Integer.parseInt(c.getRange().trim());
                for (Member m : cache.getMember(dimNumber, viewId, c.getNumber(), range)) {
                    if (!onlyLeaf || m.isLeaf()) {
                        found.add(m.getNumber());
                    }
                }
            }
            // Removing conditions of both kinds land here, property ones included.
            if (Boolean.TRUE.equals(c.getRemoveBoolean())) {
                removed.addAll(found);
            } else {
                members.addAll(found);
            }
        }
        if (propMembers != null) {
            members.addAll(propMembers);
        }
        // Removal runs after every set has been added, so a removing condition wins whatever its
        // place in the list.
        members.removeAll(removed);
        return members;
    }
}
