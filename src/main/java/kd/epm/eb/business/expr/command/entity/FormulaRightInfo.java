package kd.epm.eb.business.expr.command.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One operand of the right side of an account formula: the members that address its cell.
 */
public class FormulaRightInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list is stored as given, not copied, and is null after the no-arg constructor.
     */
    private List<FormulaMemberInfo> infos;

    public FormulaRightInfo() {
    }

    public FormulaRightInfo(List<FormulaMemberInfo> infos) {
        this.infos = infos;
    }

    public List<FormulaMemberInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<FormulaMemberInfo> infos) {
        this.infos = infos;
    }
}
