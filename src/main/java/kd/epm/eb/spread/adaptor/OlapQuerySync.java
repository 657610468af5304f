/*
 * Links a report on screen to its cube queries. ViewArea is a fixed value holding visible row and
 * column bounds. getUnitSettings pairs each metric referenced by the template with whether it is
 * of currency datatype and the divisor of the template's data unit. The divisor helper maps the
 * unit code to that divisor. filterTopItems removes parentless members from the floating
 * dimensions' member sets, changing the caller's sets in place.
 */
package kd.epm.eb.spread.adaptor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Helpers between a report on screen and the cube queries behind it.
 */
public final class OlapQuerySync {

    /**
     * The visible part of a sheet: first and last row, first and last column.
     */
    public static class ViewArea implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int startrow;

        private final int endrow;

        private final int startcol;

        private final int endcol;

        public ViewArea(int startrow, int endrow, int startcol, int endcol) {
            this.startrow = startrow;
            this.endrow = endrow;
            this.startcol = startcol;
            this.endcol = endcol;
        }

        public int getStartrow() {
            return startrow;
        }

        public int getEndrow() {
            return endrow;
        }

        public int getStartcol() {
            return startcol;
        }

        public int getEndcol() {
            return endcol;
        }
    }

    private OlapQuerySync() {
    }

    /**
     * Per metric of the template: whether its values are shown in the template's data unit (only
     * amount metrics are) and the divisor of that unit (1, 1000, 10000, 1000000, 100000000 for
     * units 0 to 4).
     */
    public static Map<String, Pair<Boolean, BigDecimal>> getUnitSettings(ITemplateModel templateModel) {
        Map<String, Pair<Boolean, BigDecimal>> result = new LinkedHashMap<>(8);
        // A template without a model yields an empty map.
        if (templateModel.getModelId() == null) {
            return result;
        }
        // Missing base information leaves the unit null, which gives a divisor of 1.
        String unit = templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getDataunit();
        BigDecimal divisor = divisor(unit);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Collection<String> metrics = templateModel.retrieveQuoteMembers().get(SysDimensionEnum.Metric.getNumber());
        if (metrics == null) {
            return result;
        }
        for (String number : metrics) {
            // Metrics are looked up without a view. A number the cache does not know gets false,
            // so its values are not scaled.
            Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, number);
            boolean amount = metric != null && DataTypeEnum.CURRENCY.getIndex().equals(metric.getDatatype());
            // Every metric gets the same divisor. Only the boolean tells the caller whether to
            // apply it.
            result.put(number, Pair.onePair(amount, divisor));
        }
        return result;
    }

    static BigDecimal divisor(String unit) {
        int u;
        try {
            // Surrounding spaces are ignored, so " 2 " gives 10000. Text that is not a number, or
            // a code outside 1 to 4 such as "7", falls to 1.
            u = unit == null ? 0 : Integer.parseInt(unit.trim());
        } catch (NumberFormatException e) {
            u = 0;
        }
        switch (u) {
            case 1:
                return new BigDecimal(1000);
            case 2:
                return new BigDecimal(10000);
            case 3:
                return new BigDecimal(1000000);
            case 4:
                return new BigDecimal(100000000);
            default:
                return BigDecimal.ONE;
        }
    }

    /**
     * Takes the top members (those without a parent) of the floating dimensions out of their
     * member ranges.
     */
    public static void filterTopItems(IModelCacheHelper modelCache, List<String> floatDims, Map<String, Set<String>> memberInfo,
                                      Map<String, Long> dimViews) {
        if (floatDims == null || memberInfo == null) {
            return;
        }
        for (String dim : floatDims) {
            Set<String> members = memberInfo.get(dim);
            if (members == null) {
                continue;
            }
            // Members the cache cannot find are kept. Each dimension's view comes from dimViews,
            // and is null when that map is absent or has no entry.
            members.removeIf(number -> {
                Member m = modelCache.getMember(dim, dimViews == null ? null : dimViews.get(dim), number);
                return m != null && m.getParent() == null;
            });
        }
    }
}
