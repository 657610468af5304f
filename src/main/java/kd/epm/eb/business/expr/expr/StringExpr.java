/*
 * A text constant: calc returns the raw text without quotes, the show string puts single quotes
 * back, and the Constant panel shows the quoted form while its value is the raw text.
 */
package kd.epm.eb.business.expr.expr;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * A text constant, written between single quotes.
 */
public class StringExpr extends AbstractExpr {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return value;
    }

    @Override
    public Type getReturnType() {
        return Type.String;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // A null value shows as two quotes with nothing between; the text is placed between the
        // quotes as it is, with no escaping.
        return "'" + (value == null ? "" : value) + "'";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        ExprPanel panel = new ExprPanel(ExprPanelTypeEnum.Constant, getShowString(null));
        panel.setValue(value);
        return Collections.singletonList(panel);
    }
}
