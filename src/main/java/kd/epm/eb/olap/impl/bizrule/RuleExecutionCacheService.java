/*
 * Builds and keeps, per business model id, a copy of the left scope of each enabled rule, keyed by
 * rule id. listRuleScopeFromLocalCache takes the rule list from RuleCacheService, which loads it
 * if it is not cached yet. It copies each rule's left member sets into new maps and stores the
 * result under the same key. RuleCacheService calls clearCache when it drops one business model
 * and clearAll when it drops a whole model, so both caches are refreshed together.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Per business model, the left scope each rule writes (by rule id), kept with the rule cache.
 */
public class RuleExecutionCacheService {

    /**
     * The left scopes of the rules of one business model.
     */
    public static class RuleExecutionCacheContext {

        /**
         * Rule id to its left scope, as a map from dimension number to member numbers.
         */
        private final Map<Long, Map<String, Set<String>>> ruleExecutionLeftMap = new HashMap<>(16);

        public Map<Long, Map<String, Set<String>>> getRuleExecutionLeftMap() {
            return ruleExecutionLeftMap;
        }
    }

    private static final RuleExecutionCacheService INSTANCE = new RuleExecutionCacheService();

    private final Map<Long, RuleExecutionCacheContext> cache = new ConcurrentHashMap<>(16);

    public static RuleExecutionCacheService getInstance() {
        return INSTANCE;
    }

    public RuleExecutionCacheContext listRuleScopeFromLocalCache(Long bizModelId) {
        // A null id maps to key 0, which RuleCacheService also maps to an empty rule list, so a
        // null id yields a context whose map is empty.
        long key = bizModelId == null ? 0L : bizModelId;
        RuleExecutionCacheContext ctx = cache.get(key);
        if (ctx == null) {
            ctx = new RuleExecutionCacheContext();
            for (RuleDto rule : RuleCacheService.getInstance().listRuleFromLocalCache(key).getRuleDtoList()) {
                Map<String, Set<String>> left = new HashMap<>(8);
                // A rule with no left members still gets an entry, holding an empty map.
                if (rule.getLeftMembers() != null) {
                    for (Map.Entry<String, Set<String>> e : rule.getLeftMembers().entrySet()) {
                        // Each set is a new HashSet, so editing the cached scope leaves the rule's
                        // own left members untouched.
                        left.put(e.getKey(), new HashSet<>(e.getValue()));
                    }
                }
                // Two rules with the same id would share one entry, and the later one wins.
                ctx.getRuleExecutionLeftMap().put(rule.getId(), left);
            }
            cache.put(key, ctx);
        }
        return ctx;
    }

    public void clearCache(Long bizModelId) {
        // A null id removes nothing, so the entry cached under key 0 stays until clearAll.
        if (bizModelId != null) {
            cache.remove(bizModelId);
        }
    }

    public void clearAll() {
        cache.clear();
    }
}
