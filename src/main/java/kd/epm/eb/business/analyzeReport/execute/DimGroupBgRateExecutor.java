/*
 * Computes a budget execution rate for one dimension group by reading two cells from the dataset's
 * OLAP data. The first cell uses the group's member key with the data type slot set to Actual, and
 * the second uses the same key set to Budget. The rate is actual divided by budget. It is returned
 * in percentage format, with the digit count taken from the group's format, or 2 when none is set.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * 预算执行率维度组：同一成员组合下实际数（数据类型 Actual）除以预算数（数据类型 Budget），按百分比显示；
 * 预算数为 0 或无数据时为空。
 */
public class DimGroupBgRateExecutor extends DimGroupExecutor {

    private static final String ACTUAL = "Actual";

    private static final String BUDGET = "Budget";

    /**
     * Position of the data type dimension inside the member key's keys array.
     */
    private final Integer dataTypeIndex;

    public DimGroupBgRateExecutor(Integer dataTypeIndex) {
        this.dataTypeIndex = dataTypeIndex;
    }

    public Integer getDataTypeIndex() {
        return dataTypeIndex;
    }

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        BigDecimal rate = null;
        if (dataTypeIndex != null && getMembersKey() != null) {
            // When updateMemberKey reports a change, the cached hash is recomputed so map lookups
            // see the new members.
            if (updateMemberKey(context)) {
                getMembersKey().initHashCode();
            }
            BigDecimal actual = DimGroupPeriodDivExecutor.toDecimal(getDataWithDataType(context, ACTUAL));
            BigDecimal budget = DimGroupPeriodDivExecutor.toDecimal(getDataWithDataType(context, BUDGET));
            if (budget != null && budget.signum() != 0) {
                // A missing actual counts as zero. For example, a budget of 200 gives 0 with no
                // actual and 0.75 with an actual of 150, kept to 10 decimal places.
                rate = (actual == null ? BigDecimal.ZERO : actual).divide(budget, 10, RoundingMode.HALF_UP);
            }
        }
        int digit = getDimGroupDataFormat() == null ? 2 : getDimGroupDataFormat().getDigit();
        return new DimGroupResult(rate, false, DimGroupTypeEnum.NUMBER,
                new DimGroupDataFormat(DataFormatTypeEnum.PERCENTAGE, digit));
    }

    private Object getDataWithDataType(DimGroupExecContext context, String dataType) {
        Map<MembersKey, Object> olapData = context.getOlapData() == null ? null : context.getOlapData().get(getDatasetId());
        if (olapData == null) {
            return null;
        }
        MembersKey membersKey = getMembersKey();
        Object[] keys = membersKey.getKeys();
        // The key array is patched in place, then restored in finally, and rehashed both times.
        // The shared key is therefore unchanged after the lookup, even if get throws.
        Object old = keys[dataTypeIndex];
        keys[dataTypeIndex] = dataType;
        membersKey.initHashCode();
        try {
            return olapData.get(membersKey);
        } finally {
            keys[dataTypeIndex] = old;
            membersKey.initHashCode();
        }
    }
}
