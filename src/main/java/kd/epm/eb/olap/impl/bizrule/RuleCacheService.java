package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * The enabled rules of each business model, loaded once and kept until the model's rules change.
 */
public class RuleCacheService {

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    private final Map<Long, RuleCacheContext> cache = new ConcurrentHashMap<>(16);

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    /**
     * The enabled rules of a business model (an empty list when it has none).
     */
    public RuleCacheContext listRuleFromLocalCache(Long bizModelId) {
        // A null id is cached under 0, which always holds an empty list and never queries.
        long key = bizModelId == null ? 0L : bizModelId;
        // The get and put are not atomic, so two threads may both load; the later put wins, and
        // both see equal lists.
        RuleCacheContext ctx = cache.get(key);
        if (ctx == null) {
            List<RuleDto> enabled = new ArrayList<>(16);
            if (key != 0L) {
                // Only enabled rules are kept for the cache.
                for (RuleDto rule : RuleService.getInstance().listRule(key, false, null)) {
                    if (rule.getStatus()) {
                        enabled.add(rule);
                    }
                }
            }
            ctx = new RuleCacheContext();
            ctx.setBizModelId(key);
            ctx.setRuleDtoList(enabled);
            cache.put(key, ctx);
        }
        return ctx;
    }

    public void clearCache(Long bizModelId) {
        if (bizModelId != null) {
            cache.remove(bizModelId);
        }
        // The execution scopes are built from these rules, so they are dropped with them. A null
        // id clears nothing in either cache.
        RuleExecutionCacheService.getInstance().clearCache(bizModelId);
    }

    /**
     * Drops every cached business model whose rules belong to the model.
     */
    public void clearCacheByModel(Long modelId) {
        // the model's business models, also those cached while they had no rule yet
        Set<Long> bizModelIds = modelId == null ? new HashSet<>(8)
                : new HashSet<>(BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId));
        // An entry is dropped when its business model belongs to the model, or when any of its
        // cached rules names the model.
        cache.entrySet().removeIf(e -> bizModelIds.contains(e.getKey()) || e.getValue().getRuleDtoList().stream()
                .anyMatch(r -> modelId != null && modelId.equals(r.getModelId())));
        // The execution scopes are cleared for every business model, not only the model's own.
        RuleExecutionCacheService.getInstance().clearAll();
    }
}
