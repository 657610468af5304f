/*
 * Holds one static check, used by report plugins, that a fixed template places every dimension of
 * its dataset. Page and viewpoint dimensions count for all data areas. Each area must cover the
 * rest with its row and column dimensions or its own viewpoint. The first area that falls short
 * raises a business exception listing what it lacks.
 */
package kd.epm.eb.spread.baseplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Checks shared by the report plugins.
 */
public abstract class AbstractReportPlugin {

    /**
     * Fails unless every dimension of the template's dataset is placed on the template: as a page
     * or viewpoint dimension, or as a row or column dimension of each data area (or its own
     * viewpoint).
     */
    public static void checkDimensionisAll(FixTemplateModel templateModel) {
        // Without base information or a model the check is skipped and nothing is thrown.
        if (templateModel.getTemplateBaseInfo() == null || templateModel.getModelId() == null) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(templateModel.getModelId());
        List<Dimension> dims = modelCache.getDimensionList(templateModel.getTemplateBaseInfo().getDatasetID());
        // Dimensions placed as page or viewpoint entries count for every area.
        Set<String> common = new HashSet<>(16);
        for (IPageDimensionEntry e : templateModel.getPagemembentry()) {
            common.add(e.getDimension().getNumber());
        }
        for (IViewPointDimensionEntry e : templateModel.getViewpointmembentry()) {
            common.add(e.getDimension().getNumber());
        }
        for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
            // A fresh copy per area keeps one area's row and column dimensions from counting for
            // another.
            Set<String> placed = new HashSet<>(common);
            placed.addAll(area.getRowdims());
            placed.addAll(area.getColdims());
            if (area.getAreaViewpointmembentry() != null) {
                for (IViewPointDimensionEntry e : area.getAreaViewpointmembentry()) {
                    placed.add(e.getDimension().getNumber());
                }
            }
            List<String> missing = new ArrayList<>(4);
            for (Dimension d : dims) {
                if (!placed.contains(d.getNumber())) {
                    // The message shows the dimension name, or its number when it has no name.
                    missing.add(d.getName() == null ? d.getNumber() : d.getName());
                }
            }
            // Stops at the first failing area, so later areas are not reported in the same
            // message.
            if (!missing.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("数据区域%1缺少维度：%2。", "AbstractReportPlugin_0", "epm-eb-spread",
                        area.getAreaRange(), String.join(",", missing)));
            }
        }
    }
}
