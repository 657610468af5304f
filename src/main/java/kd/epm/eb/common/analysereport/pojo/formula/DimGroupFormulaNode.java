/*
 * A formula operand that refers to a dimension combination by id and name. The id is a primitive
 * long, so an unset node reads as 0 rather than null.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

public class DimGroupFormulaNode extends FormulaNode {
    private long dimCombinationId;
    private String dimCombinationName;

    public long getDimCombinationId() {
        return dimCombinationId;
    }

    public void setDimCombinationId(long dimCombinationId) {
        this.dimCombinationId = dimCombinationId;
    }

    public String getDimCombinationName() {
        return dimCombinationName;
    }

    public void setDimCombinationName(String dimCombinationName) {
        this.dimCombinationName = dimCombinationName;
    }

}
