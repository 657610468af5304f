package kd.epm.eb.common.cache.control;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which organisations to lock when budget is controlled on an org: the org and every non-leaf org
 * above it (whose budget its amounts add up to), as read at a time.
 */
public class BgLockMapping {

    /**
     * Set when the mapping is made, so it tells when the orgs were read.
     */
    private final Date time = new Date();
    private final Map<Long, Set<Long>> ancestors = new HashMap<>();

    /**
     * A repeated org id replaces its earlier ancestor set.
     */
    void put(Long orgId, Set<Long> nonLeafAncestors) {
        ancestors.put(orgId, nonLeafAncestors);
    }

    public Date getTime() {
        return time;
    }

    /** The orgs to lock for the given orgs: each with its non-leaf ancestors. */
    public Set<Long> getLockOrgIds(Set<Long> orgIds) {
        // Each org is followed by its ancestors and duplicates collapse. Null ids are skipped; an
        // org with no mapping is still locked on its own.
        Set<Long> ids = new LinkedHashSet<>();
        for (Long id : orgIds) {
            if (id == null) {
                continue;
            }
            ids.add(id);
            Set<Long> up = ancestors.get(id);
            if (up != null) {
                ids.addAll(up);
            }
        }
        return ids;
    }
}
