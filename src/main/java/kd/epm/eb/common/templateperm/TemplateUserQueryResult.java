package kd.epm.eb.common.templateperm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The templates a user may use, gathered from permission rows: each row grants (or, excluding, takes back)
 * the orgs of its range on one template; entity id 0 grants every org.
 */
public class TemplateUserQueryResult {
    private boolean hasAllPerm;
    private final Map<Long, Set<Long>> includedEntities = new HashMap<>(16);
    private final Map<Long, Set<Long>> excludedEntities = new HashMap<>(16);

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

    /**
     * Adds one row: the orgs come from refEntities, or from allEntities when the row names no org.
     */
    public void addTemplateEntityResult(Long templateId, long entityId, boolean exclude,
                                        Supplier<Set<Long>> refEntities, Supplier<Set<Long>> allEntities) {
        // Only the supplier this row needs is called, so the other is never evaluated.
        Set<Long> orgs = entityId == 0L ? allEntities.get() : refEntities.get();
        Map<Long, Set<Long>> target = exclude ? excludedEntities : includedEntities;
        // The template gets an entry even when the supplier returns null, but getTemplates still
        // leaves it out while its org set is empty.
        Set<Long> set = target.computeIfAbsent(templateId, k -> new HashSet<>(16));
        if (orgs != null) {
            set.addAll(orgs);
        }
    }

    /** The orgs of a template the user may use. */
    public Set<Long> getEntities(Long templateId) {
        // Works on a copy so removeAll leaves the stored sets intact. Exclusion wins whatever
        // order the rows came in: included {1,2,3} with excluded {2} gives {1,3}.
        Set<Long> orgs = new HashSet<>(includedEntities.getOrDefault(templateId, new HashSet<>(0)));
        Set<Long> excluded = excludedEntities.get(templateId);
        if (excluded != null) {
            orgs.removeAll(excluded);
        }
        return orgs;
    }

    /** The templates with at least one org the user may use. */
    public Set<Long> getTemplates() {
        Set<Long> templates = new LinkedHashSet<>(16);
        // Only templates with an including row are scanned, so a template named only in excluding
        // rows never appears.
        for (Long templateId : includedEntities.keySet()) {
            if (!getEntities(templateId).isEmpty()) {
                templates.add(templateId);
            }
        }
        return templates;
    }
}
