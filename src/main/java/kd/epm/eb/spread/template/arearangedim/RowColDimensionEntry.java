/*
 * Serializable implementation of IRowColDimensionEntry: a dimension, its member list and three
 * settings, each with a getter and setter. FixTemplateModel reads the dimension number and the
 * members of such entries from floating partitions. The member list starts empty and is returned
 * live.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class RowColDimensionEntry implements IRowColDimensionEntry, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; FixTemplateModel calls getDimension().getNumber() on partition entries
     * without a check, so entries read there need a dimension.
     */
    private IDimension dimension;

    private List<IDimensionMember> members = new ArrayList<>(8);

    /**
     * Named floatFlag because float is a Java keyword; it is exposed as isFloat and setFloat.
     */
    private boolean floatFlag;

    private boolean quickAddNew;

    /**
     * The parent's number as text, whereas RowColDimMember holds the default parent as a member
     * object.
     */
    private String defaultParentNum;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }

    @Override
    public boolean isFloat() {
        return floatFlag;
    }

    public void setFloat(boolean floatFlag) {
        this.floatFlag = floatFlag;
    }

    @Override
    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    public String getDefaultParentNum() {
        return defaultParentNum;
    }

    public void setDefaultParentNum(String defaultParentNum) {
        this.defaultParentNum = defaultParentNum;
    }
}
