/*
 * Builds a BgLockMapping for a model's entity members from the model cache, mapping each org id to
 * the ids of the orgs above it in the chosen entity tree.
 */
package kd.epm.eb.common.cache.control;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * The org lock mappings of models.
 */
public final class BgLockCacheServiceHelper {

    private BgLockCacheServiceHelper() {
    }

    /** The lock mapping of the model's orgs, in the entity view the business model uses (else the base tree). */
    public static BgLockMapping getNoLeafLockMember(Long modelId, Long busModelId, LogStats stats) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // A business model that IDUtils treats as null skips the view lookup and leaves the view
        // null.
        Long viewId = IDUtils.isNull(busModelId) ? null
                : cache.getViewByBusModelAndDimNumber(busModelId, SysDimensionEnum.Entity.getNumber());
        BgLockMapping mapping = new BgLockMapping();
        for (Member m : cache.getMembers(viewId, SysDimensionEnum.Entity.getNumber())) {
            Set<Long> up = new LinkedHashSet<>();
            // The walk starts at the parent, so each set holds the ancestors nearest first and
            // never the org itself. A root gets an empty set.
            for (Member p = m.getParent(); p != null; p = p.getParent()) {
                up.add(p.getId());
            }
            mapping.put(m.getId(), up);
        }
        // Stats are optional; a null stats object just skips the log line.
        if (stats != null) {
            stats.add("load lock mapping of model " + modelId);
        }
        return mapping;
    }
}
