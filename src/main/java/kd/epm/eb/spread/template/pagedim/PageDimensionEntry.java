/*
 * Serializable IPageDimensionEntry pairing a page dimension with the members users may page
 * through. It is built empty and filled through setters, or all at once through the two-argument
 * constructor.
 */
package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class PageDimensionEntry implements IPageDimensionEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;

    /**
     * Starts empty when the no-argument constructor is used.
     */
    private List<IDimensionMember> members = new ArrayList<>(8);

    public PageDimensionEntry() {
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show in this entry;
     * a null list is kept as null.
     */
    public PageDimensionEntry(IDimension dimension, List<IDimensionMember> members) {
        this.dimension = dimension;
        this.members = members;
    }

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
}
