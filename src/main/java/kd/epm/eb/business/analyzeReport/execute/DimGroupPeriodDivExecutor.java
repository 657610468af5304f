/*
 * Computes a period comparison for a dimension group. It takes the period member at periodIndex in
 * the current members key and derives the comparison period with calcPeriod. It then reads that
 * period's value through getDataWithMember, which swaps the member in only for the lookup. With
 * isGrowth the current value is compared with it as a rate; otherwise the comparison value itself
 * is returned, or zero when it is missing.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 同比、环比维度组。比较期为上年同期（同比）或上一期（环比）。
 * 增长率（isGrowth）为（本期 - 比较期）/ |比较期|，按百分比显示，比较期为 0 或无数据时为空；
 * 否则取比较期的值。
 */
public class DimGroupPeriodDivExecutor extends DimGroupPeriodExecutor {

    private static final int RATE_SCALE = 10;

    private final boolean isGrowth;

    private final boolean isRing;

    public DimGroupPeriodDivExecutor(Integer periodIndex, boolean isGrowth, boolean isRing, int periodOffset) {
        super(periodIndex, periodOffset);
        this.isGrowth = isGrowth;
        this.isRing = isRing;
    }

    public boolean isGrowth() {
        return isGrowth;
    }

    public boolean isRing() {
        return isRing;
    }

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        Object current = getData(context);
        Integer periodIndex = getPeriodIndex();
        // Without a period index or a members key there is no comparison period, so refValue stays
        // null.
        Object period = periodIndex == null || getMembersKey() == null ? null : getMembersKey().getKeys()[periodIndex];
        BigDecimal refValue = null;
        if (period != null) {
            String refPeriod = AnalyseReportUtil.getInstance().calcPeriod(period.toString(), isRing);
            refValue = toDecimal(getDataWithMember(context, periodIndex, refPeriod));
        }
        if (!isGrowth) {
            boolean hasUnit = MetricDataTypeEnum.CURRENCY == getMetricDataType();
            return new DimGroupResult(refValue == null ? BigDecimal.ZERO : refValue, hasUnit, DimGroupTypeEnum.NUMBER,
                    getDimGroupDataFormat());
        }
        BigDecimal curValue = toDecimal(current);
        BigDecimal rate = null;
        // A missing current value counts as zero: against a comparison value of 100 it gives (0 -
        // 100) / 100 = -1.
        if (refValue != null && refValue.signum() != 0) {
            BigDecimal cur = curValue == null ? BigDecimal.ZERO : curValue;
            // Dividing by the absolute value keeps the sign meaningful: -25 against -50 gives (-25
            // - (-50)) / 50 = 0.5, a rise, and 120 against 100 gives 0.2.
            rate = cur.subtract(refValue).divide(refValue.abs(), RATE_SCALE, RoundingMode.HALF_UP);
        }
        // Only the digit count comes from the configured format, defaulting to 2; the display type
        // is always percentage.
        int digit = getDimGroupDataFormat() == null ? 2 : getDimGroupDataFormat().getDigit();
        return new DimGroupResult(rate, false, DimGroupTypeEnum.NUMBER,
                new DimGroupDataFormat(DataFormatTypeEnum.PERCENTAGE, digit));
    }

    /**
     * Numbers are converted through toString, so a Double 0.1 becomes exactly 0.1; other objects
     * are trimmed and parsed, and text such as "abc" gives null.
     */
    static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value != null) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
