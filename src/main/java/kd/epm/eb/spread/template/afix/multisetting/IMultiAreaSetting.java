package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;

import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * One data area of a fixed template: its range ("B3:F20"), its row and column dimensions and
 * headers, its own viewpoint members, its cells, and its floating partitions (floating on rows
 * when getFloatOnWhere() is 0, on columns when 1).
 */
public interface IMultiAreaSetting {

    /**
     * Range text such as "B3:F20".
     */
    String getAreaRange();

    /**
     * The first cell of the area range ("B3"), which keys the area.
     */
    String getAreaRangeStart();

    ISheet getAreaSheet();

    List<IViewPointDimensionEntry> getAreaViewpointmembentry();

    List<IHeaderInfo> getRowHeaders();

    List<IHeaderInfo> getColHeaders();

    List<String> getRowdims();

    List<String> getColdims();

    List<MultiAreaSetting.FloatInfo> getFloatInfos();

    /**
     * Returns -1 when the area does not float, which is the default when none is set.
     */
    int getFloatOnWhere();
}
