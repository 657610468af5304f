package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Checks member combinations against a user's member permissions: each permission row allows, per
 * controlled dimension, a set of members (by id and number); a combination is allowed when one row
 * allows the member of every controlled dimension it holds.
 */
public class DimMemberPermChecker {

    private final boolean allPerm;
    private final List<Map<String, Set<Long>>> rows;
    /**
     * Member numbers per row, kept at the same index as rows, so check can pair each row with its
     * numbers.
     */
    private final List<Map<String, Set<String>>> rowNumbers = new ArrayList<>();

    /** A checker that allows everything (the user manages the model, or nothing is controlled). */
    public DimMemberPermChecker() {
        this.allPerm = true;
        // The rows stay empty because check returns true on allPerm before it reads them.
        this.rows = new ArrayList<>();
    }

    public DimMemberPermChecker(IModelCacheHelper cache, List<Map<String, Set<Long>>> rows) {
        this.allPerm = false;
        // rowNumbers is built here once from the rows, index for index.
        this.rows = rows;
        for (Map<String, Set<Long>> row : rows) {
            Map<String, Set<String>> numbers = new HashMap<>(row.size() * 2);
            for (Map.Entry<String, Set<Long>> e : row.entrySet()) {
                Set<String> set = new java.util.HashSet<>();
                for (Long id : e.getValue()) {
                    // Ids the cache cannot resolve are left out of the number set, but they still
                    // match by id.
                    Member m = cache.getMember(e.getKey(), 0L, id);
                    if (m != null) {
                        set.add(m.getNumber());
                    }
                }
                // Every dimension of the row gets a set, even an empty one, so allows always finds
                // numbers for a controlled dimension.
                numbers.put(e.getKey(), set);
            }
            rowNumbers.add(numbers);
        }
    }

    /**
     * True only for the no-argument checker, even when the rows would allow every member.
     */
    public boolean hasAllPerm() {
        return allPerm;
    }

    /** Whether the members (dimension number to member) are allowed together. */
    public boolean check(Map<String, MemberItem> members) {
        if (allPerm) {
            return true;
        }
        // One row that allows every member is enough; with no rows nothing is allowed.
        for (int i = 0; i < rows.size(); i++) {
            if (allows(rows.get(i), rowNumbers.get(i), members)) {
                return true;
            }
        }
        return false;
    }

    private boolean allows(Map<String, Set<Long>> ids, Map<String, Set<String>> numbers, Map<String, MemberItem> members) {
        for (Map.Entry<String, MemberItem> e : members.entrySet()) {
            // A dimension the row does not control puts no limit on the member.
            Set<Long> allowedIds = ids.get(e.getKey());
            if (allowedIds == null) {
                continue;
            }
            MemberItem item = e.getValue();
            boolean ok;
            // Number-first items, and items without an id, are matched by number instead of id.
            if (item.isNumberFirst() || item.getMemberId() == null) {
                ok = numbers.get(e.getKey()).contains(item.getMemberNum());
            } else {
                ok = allowedIds.contains(item.getMemberId());
            }
            if (!ok) {
                return false;
            }
        }
        // Every controlled dimension in the combination matched, or the combination held none of
        // them.
        return true;
    }
}
