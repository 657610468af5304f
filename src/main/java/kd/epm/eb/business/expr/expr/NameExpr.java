/*
 * A bare name evaluates, shows and prints as its own text, is always typed String whatever the
 * text holds, and appears as a single Constant panel.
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
 * A bare name in a formula (a placeholder the caller replaces, or a word of text); it stands for
 * itself.
 */
public class NameExpr extends AbstractExpr {

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return name;
    }

    @Override
    public Type getReturnType() {
        // String even when the name reads like a number or a member, since calc returns the raw
        // text.
        return Type.String;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        return name;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        // Unlike NumberExpr and StringExpr, the panel gets only text and no value.
        return Collections.singletonList(new ExprPanel(ExprPanelTypeEnum.Constant, name));
    }

    @Override
    public String toString() {
        return name;
    }
}
