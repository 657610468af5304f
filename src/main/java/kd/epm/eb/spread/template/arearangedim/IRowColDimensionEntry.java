package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A row or column dimension of a data area and its members; a floating one grows rows from data.
 */
public interface IRowColDimensionEntry {

    IDimension getDimension();

    List<IDimensionMember> getMembers();

    boolean isFloat();

    boolean isQuickAddNew();

    /**
     * Number of the parent member that quick-added members go under; see isQuickAddNew.
     */
    String getDefaultParentNum();
}
