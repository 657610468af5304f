/*
 * Holds one dimension and a list of member numbers. calc hands out a read-only view of that list,
 * so callers cannot change it through the value, though changes made through getMembers show in
 * the view. The show string and the panel both put the members, joined by commas, under the
 * dimension number.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * Several members of one dimension ("Dim|{A,B}"), the argument of member-set functions; its value
 * is the list of member numbers.
 */
public class MemberSetExpr extends AbstractExpr {

    private String dimNumber;
    private List<String> members = new ArrayList<>(4);

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return Collections.unmodifiableList(members);
    }

    @Override
    public Type getReturnType() {
        return Type.All;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // For example, dimension Entity with members A and B shows as Entity|{A,B}.
        return dimNumber + "|{" + String.join(",", members) + "}";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        ExprPanel panel = new ExprPanel(ExprPanelTypeEnum.Member, getShowString(null));
        Map<String, String> dims = new LinkedHashMap<>(2);
        // The whole set fills one entry, e.g. Entity -> "A,B", rather than one entry per member.
        dims.put(dimNumber, String.join(",", members));
        panel.setDimMemberInfo(dims);
        return Collections.singletonList(panel);
    }
}
