/*
 * Checks integer cells during import. It parses the text as an exact integer and, for IntegerProp
 * fields, applies the field's range string. Export uses the base behavior and writes the value as
 * it is.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.IntegerProp;

import org.apache.commons.lang3.StringUtils;

/**
 * 整数列：导入时须为整数，字段设了数值范围（如“[0,100]”）时须在范围内。
 */
public class NumberCol extends ExcelCol {

    @Override
    public Object checkAndConverData(Object val) {
        Object result = super.checkAndConverData(val);
        // An Integer value is returned here, before the range check below.
        if (result == null || result instanceof Integer) {
            return result;
        }
        int value;
        try {
            BigDecimal decimal = new BigDecimal(result.toString().trim());
            // intValueExact accepts "12.0" as 12, but rejects "12.5" and values outside the int
            // range; both cases raise the format error.
            value = decimal.intValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            throwError(ResManager.loadKDString("格式错误", "ExcelCol_2", "epm-eb-business", new Object[0]));
            return null;
        }
        // The range is checked only when the field is an IntegerProp.
        if (getProp() instanceof IntegerProp && !inScope(((IntegerProp) getProp()).getDataScope(), value)) {
            throwError(ResManager.loadResFormat("输入值超出限定范围%1。", "NumberCol_1", "epm-eb-business",
                    new Object[]{((IntegerProp) getProp()).getDataScope()}));
        }
        return value;
    }

    /**
     * 数值范围形如 “[min,max]”，任一端可空；两端均含
     */
    private boolean inScope(String dataScope, int value) {
        if (StringUtils.isBlank(dataScope)) {
            return true;
        }
        // All bracket kinds are removed, so "(0,100)" and "[0,100]" both become "0,100" and are
        // treated the same way.
        String scope = dataScope.trim().replace("[", "").replace("]", "").replace("(", "").replace(")", "");
        // The limit of -1 keeps a trailing empty part, so "[0,]" gives {"0", ""}, meaning no upper
        // bound.
        String[] parts = scope.split(",", -1);
        // A range that does not split into exactly two parts is not enforced.
        if (parts.length != 2) {
            return true;
        }
        if (StringUtils.isNotBlank(parts[0]) && value < new BigDecimal(parts[0].trim()).doubleValue()) {
            return false;
        }
        // With "[0,100]", a value of 150 exceeds the upper bound and returns false; 100 returns
        // true.
        return !(StringUtils.isNotBlank(parts[1]) && value > new BigDecimal(parts[1].trim()).doubleValue());
    }
}
