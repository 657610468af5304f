/*
 * Pairs a dimension with the one member it is fixed to, set through the two-argument constructor
 * or through the setters after the no-argument one.
 */
package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class ViewPointDimensionEntry implements IViewPointDimensionEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;

    /**
     * May be null; EbSpreadManager and FixSpreadManager skip entries whose member is null.
     */
    private IDimensionMember member;

    public ViewPointDimensionEntry() {
    }

    public ViewPointDimensionEntry(IDimension dimension, IDimensionMember member) {
        this.dimension = dimension;
        this.member = member;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public IDimensionMember getMember() {
        return member;
    }

    public void setMember(IDimensionMember member) {
        this.member = member;
    }
}
