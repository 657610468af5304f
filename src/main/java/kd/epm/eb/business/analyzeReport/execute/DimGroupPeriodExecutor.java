/*
 * Shifts the period member of a dimension group's members key by a fixed offset, and lets
 * subclasses read a cell with one key position replaced. Both methods change the array returned by
 * getMembersKey().getKeys() in place. updateMemberKey leaves the shifted period in the key, while
 * getDataWithMember puts the replaced member back after the read.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 期间参数带偏移的维度组：取数前把界面选择的期间按偏移量移动，例如偏移 -1 取上一期。
 */
public class DimGroupPeriodExecutor extends DimGroupExecutor {

    private final Integer periodIndex;

    private final int periodOffset;

    public DimGroupPeriodExecutor(Integer periodIndex, int periodOffset) {
        this.periodIndex = periodIndex;
        this.periodOffset = periodOffset;
    }

    public Integer getPeriodIndex() {
        return periodIndex;
    }

    public int getPeriodOffset() {
        return periodOffset;
    }

    @Override
    protected boolean updateMemberKey(DimGroupExecContext context) {
        boolean updated = super.updateMemberKey(context);
        // The shift applies only when the offset is nonzero and periodIndex is among the values of
        // the parameter-dimension index map.
        if (periodOffset != 0 && periodIndex != null && getParamDimIndex() != null
                && getParamDimIndex().containsValue(periodIndex)) {
            Object[] keys = getMembersKey().getKeys();
            Object period = keys[periodIndex];
            if (period != null) {
                String offsetPeriod = TemplateVarCommonUtil.getOff(period.toString(), periodOffset, context.getModelId());
                // When getOff cannot resolve the offset and returns null or "error" (in any case),
                // the period position is set to null.
                keys[periodIndex] = offsetPeriod == null || "error".equalsIgnoreCase(offsetPeriod) ? null : offsetPeriod;
                updated = true;
            }
        }
        return updated;
    }

    /**
     * 把成员键上 index 位置换成 member 取数，取完恢复原成员
     */
    protected Object getDataWithMember(DimGroupExecContext context, int index, String member) {
        Map<MembersKey, Object> olapData = context.getOlapData() == null ? null : context.getOlapData().get(getDatasetId());
        MembersKey membersKey = getMembersKey();
        if (olapData == null || membersKey == null) {
            return null;
        }
        Object[] keys = membersKey.getKeys();
        Object old = keys[index];
        keys[index] = member;
        // initHashCode runs after every change of the keys, so the map lookup hashes the swapped
        // member. It runs again in finally, so the original key and its hash come back even if the
        // lookup throws.
        membersKey.initHashCode();
        try {
            return olapData.get(membersKey);
        } finally {
            keys[index] = old;
            membersKey.initHashCode();
        }
    }
}
