/*
 * A formula node holding a numeric constant as a BigDecimal, so decimals keep their exact value;
 * it is null until set.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;

public class NumberFormulaNode extends FormulaNode {
    private BigDecimal numericalValue;

    public BigDecimal getNumericalValue() {
        return numericalValue;
    }

    public void setNumericalValue(BigDecimal numericalValue) {
        this.numericalValue = numericalValue;
    }

}
