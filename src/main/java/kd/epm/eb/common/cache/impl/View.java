/*
 * A dimension view holds its own tree of view members, built by the inherited buildTree from the
 * list that setMembers receives.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A view of a dimension: its own tree of view members.
 */
public class View extends AbstractTree {

    private static final long serialVersionUID = 1L;

    /** Dimensions whose members are never organised in views. */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "Account", "Year", "Period", "BudgetPeriod", "Currency", "Version", "DataType", "AuditTrail",
            "Metric", "Scenario", "Process")));

    /**
     * Transient, so a serialized view comes back without its dimension until it is set again.
     */
    private transient Dimension dimension;
    private String source;

    public View() {
    }

    public View(Long id, String number, String name) {
        super(id, number, name);
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Package-private, so the tree is filled from this package, as
     * ModelCacheLoader.loadViewMembers does.
     */
    void setMembers(Collection<ViewMember> members) {
        buildTree(members);
    }
}
