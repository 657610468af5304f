package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;

import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;

/**
 * The value of a dimension combination: the text shown, and for numbers the value that takes part in
 * calculations.
 */
public class DimGroupResult {
    private String showResult;
    private BigDecimal toCalculateResult;
    private DimGroupTypeEnum dimGroupType;

    /** A number, shown with the given format (the unit applies when hasUnit). */
    public DimGroupResult(BigDecimal value, Boolean hasUnit, DimGroupTypeEnum dimGroupType, DimGroupDataFormat format) {
        this.toCalculateResult = value;
        this.dimGroupType = dimGroupType;
        // A null hasUnit counts as false.
        boolean withUnit = Boolean.TRUE.equals(hasUnit);
        // With no format, the plain value is shown. A null value shows as an empty string in
        // either case.
        this.showResult = format == null ? (value == null ? "" : value.toPlainString()) : format.format(value, withUnit);
    }

    /** A value that is not a number (text, date...): shown as it is, not calculated with. */
    public DimGroupResult(Object value) {
        // toCalculateResult and dimGroupType stay null, so a calculation gets no number from this
        // result.
        this.showResult = value == null ? "" : String.valueOf(value);
    }

    public String getShowResult() {
        return showResult;
    }

    public void setShowResult(String showResult) {
        this.showResult = showResult;
    }

    public BigDecimal getToCalculateResult() {
        return toCalculateResult;
    }

    public void setToCalculateResult(BigDecimal toCalculateResult) {
        this.toCalculateResult = toCalculateResult;
    }

    public DimGroupTypeEnum getDimGroupType() {
        return dimGroupType;
    }

    @Override
    public String toString() {
        return "DimGroupResult{show=" + showResult + ", value=" + toCalculateResult + "}";
    }
}
