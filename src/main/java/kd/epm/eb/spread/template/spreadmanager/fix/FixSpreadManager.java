/*
 * Runs the parent's layout first, then rebuilds one MultiAreaManager per area setting, in the
 * model's area order. Each carries the area's range, row and column dimensions, headers, a start
 * point and its own viewpoint members.
 */
package kd.epm.eb.spread.template.spreadmanager.fix;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Lays a fixed template out: page members as a dynamic one, and one area manager per data area
 * with its range, dimensions, headers and its own viewpoint members.
 */
public class FixSpreadManager extends EbSpreadManager {

    private static final long serialVersionUID = 1L;

    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        super.buildReportManager(templateModel);
        // Clearing before adding keeps a repeated build from stacking the managers of an earlier
        // one.
        getMultiAreaManager().clear();
        for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
            MultiAreaManager manager = new MultiAreaManager();
            // Without a range in the setting, no range is set on the manager.
            if (area.getAreaRange() != null) {
                manager.setAreaRange(new CellArea(area.getAreaRange()));
            }
            manager.setRowpartitionDims(area.getRowdims());
            manager.setColpartitionDims(area.getColdims());
            manager.setRowHeaders(area.getRowHeaders());
            manager.setColHeaders(area.getColHeaders());
            // The start point is "row dimension count:column dimension count"; two row dimensions
            // and one column dimension give "2:1".
            manager.setStartpoint(area.getRowdims().size() + ":" + area.getColdims().size());
            // A missing entry list adds no area viewpoint members, and entries without a member
            // are skipped.
            if (area.getAreaViewpointmembentry() != null) {
                for (IViewPointDimensionEntry e : area.getAreaViewpointmembentry()) {
                    if (e.getMember() != null) {
                        manager.getAreaPageViewDims().put(e.getDimension().getNumber(), new PageViewDimMember(e.getMember().getNumber(), false));
                    }
                }
            }
            getMultiAreaManager().add(manager);
        }
    }
}
