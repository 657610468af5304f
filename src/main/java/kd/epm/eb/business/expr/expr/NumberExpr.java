/*
 * Wraps a BigDecimal that calc returns unchanged; the show string normalises it, and the Constant
 * panel uses that normalised text for both its text and its value.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * A number constant.
 */
public class NumberExpr extends AbstractExpr {

    private final BigDecimal value;

    public NumberExpr(BigDecimal value) {
        this.value = value;
    }

    /**
     * Throws NumberFormatException for text BigDecimal cannot read, such as "1.2.3"; Parse2RPN
     * turns that into a ParseException.
     */
    public NumberExpr(String text) {
        this(new BigDecimal(text));
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return value;
    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // Trailing zeros are stripped and no exponent is written, e.g. 1.500 shows as 1.5 and 1E+3
        // as 1000; a null value shows as empty text.
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        ExprPanel panel = new ExprPanel(ExprPanelTypeEnum.Constant, getShowString(null));
        // The panel value is the normalised text, not the BigDecimal.
        panel.setValue(panel.getText());
        return Collections.singletonList(panel);
    }
}
