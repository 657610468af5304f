package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A viewpoint dimension of a template: fixed to one member.
 */
public interface IViewPointDimensionEntry {

    IDimension getDimension();

    /**
     * Can be null; FixSpreadManager skips entries without a member.
     */
    IDimensionMember getMember();
}
