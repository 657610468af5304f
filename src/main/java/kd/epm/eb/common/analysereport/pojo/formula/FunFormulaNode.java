/*
 * A formula node that applies a function operation to a list of argument nodes, each of which may
 * head its own chain. The argument list starts empty and is returned live, not copied.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;

public class FunFormulaNode extends FormulaNode {
    private List<FormulaNode> funArgs = new ArrayList<>();
    private FunOperationEnum funOperation;

    public List<FormulaNode> getFunArgs() {
        return funArgs;
    }

    public void setFunArgs(List<FormulaNode> funArgs) {
        this.funArgs = funArgs;
    }

    public FunOperationEnum getFunOperation() {
        return funOperation;
    }

    public void setFunOperation(FunOperationEnum funOperation) {
        this.funOperation = funOperation;
    }

}
