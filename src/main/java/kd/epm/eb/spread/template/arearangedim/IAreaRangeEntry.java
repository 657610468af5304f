package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

/**
 * The data area of a dynamic template: its row and column dimensions and headers, and whether
 * the metric runs along the rows.
 */
public interface IAreaRangeEntry {

    List<IDimension> getRowdimensions();

    List<IDimension> getColdimensions();

    List<IHeaderInfo> getRowHeaders();

    List<IHeaderInfo> getColHeaders();

    /**
     * The return type is Boolean, not boolean, so null is possible; compare with Boolean.TRUE
     * before unboxing.
     */
    Boolean isMetricInRow();
}
