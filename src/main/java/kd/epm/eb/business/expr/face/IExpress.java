package kd.epm.eb.business.expr.face;

import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * A node of a parsed formula.
 */
public interface IExpress {

    /**
     * Prepares the node (and its children) for computing with the evaluator's functions.
     */
    void init(Evaluator evaluator);

    /**
     * The node's value at the evaluator's current coordinate.
     */
    Object calc(Evaluator evaluator);

    /**
     * The type of the value calc gives. A member combination reports the type of its last computed
     * value, and All before any.
     */
    Type getReturnType();

    /**
     * The formula text of the node.
     */
    String getShowString(Evaluator evaluator);

    /**
     * The pieces the node is shown as beside a report.
     */
    List<ExprPanel> toPanel(PanelEnvironment environment);

    void setTop(boolean top);

    boolean isTop();
}
