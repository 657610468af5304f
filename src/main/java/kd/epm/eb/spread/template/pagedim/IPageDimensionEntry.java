package kd.epm.eb.spread.template.pagedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A page dimension of a template and the members users may page through.
 */
public interface IPageDimensionEntry {

    IDimension getDimension();

    /**
     * buildReportManager starts on the first of these members and skips entries that have none.
     */
    List<IDimensionMember> getMembers();
}
