/*
 * Serializable holder of the members picked for a row or column dimension, with getters and
 * setters. The two flags are stored as boxed Booleans but read back as primitives. isFloat and
 * isQuickAddNew return true only for Boolean.TRUE, so a null passed to a setter reads back as
 * false.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The members picked for a row or column dimension: whether rows float, whether users may add
 * members, and the parent new members go under.
 */
public class RowColDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<IDimensionMember> members = new ArrayList<>(8);

    /**
     * Kept as a member object, unlike RowColDimensionEntry, which holds only the parent's number.
     */
    private IDimensionMember defaultParent;

    private Boolean floatFlag = Boolean.FALSE;

    private Boolean quickAddNew = Boolean.FALSE;

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }

    public IDimensionMember getDefaultParent() {
        return defaultParent;
    }

    public void setDefaultParent(IDimensionMember defaultParent) {
        this.defaultParent = defaultParent;
    }

    public boolean isFloat() {
        // Boolean.TRUE.equals maps null to false rather than throwing on unboxing.
        return Boolean.TRUE.equals(floatFlag);
    }

    public void setFloat(Boolean floatFlag) {
        this.floatFlag = floatFlag;
    }

    public boolean isQuickAddNew() {
        return Boolean.TRUE.equals(quickAddNew);
    }

    public void setQuickAddNew(Boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }
}
