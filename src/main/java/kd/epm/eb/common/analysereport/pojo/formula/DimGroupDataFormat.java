package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;

/**
 * How the value of a dimension combination is shown: divided by a unit (0 or 1 = none), as a number or a
 * percentage, with a number of decimal digits.
 */
public class DimGroupDataFormat {
    private int unit;
    private DataFormatTypeEnum dataFormatType;
    private int digit;

    public DimGroupDataFormat(DataFormatTypeEnum dataFormatType, int digit) {
        // With no unit given, values are never divided.
        this(0, dataFormatType, digit);
    }

    public DimGroupDataFormat(int unit, DataFormatTypeEnum dataFormatType, int digit) {
        this.unit = unit;
        // A null type falls back to NUMBER and a negative digit count to 0, so format never sees
        // either one.
        this.dataFormatType = dataFormatType == null ? DataFormatTypeEnum.NUMBER : dataFormatType;
        this.digit = Math.max(0, digit);
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public DataFormatTypeEnum getDataFormatType() {
        return dataFormatType;
    }

    public int getDigit() {
        return digit;
    }

    /** The value as shown; the unit applies only when the value carries one. */
    public String format(BigDecimal value, boolean withUnit) {
        if (value == null) {
            return "";
        }
        BigDecimal v = value;
        if (DataFormatTypeEnum.PERCENTAGE == dataFormatType) {
            // Percentages ignore the unit: 0.12345 with 2 digits gives "12.35%".
            return v.multiply(BigDecimal.valueOf(100)).setScale(digit, RoundingMode.HALF_UP).toPlainString() + "%";
        }
        if (withUnit && unit > 1) {
            // Divide with six spare decimals, then round once: 1234567 divided by 10000 with 2
            // digits is 123.4567, shown as "123.46".
            v = v.divide(BigDecimal.valueOf(unit), digit + 6, RoundingMode.HALF_UP);
        }
        // toPlainString keeps exponent notation out of the shown text.
        return v.setScale(digit, RoundingMode.HALF_UP).toPlainString();
    }
}
