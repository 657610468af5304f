/*
 * Reads one cell by handing a one-element list holding itself, with its member key, to
 * MemberGroupExpr.readCell, and remembers the type of the value it read. Until first computed its
 * return type is All, which is what makes BinaryExpr and FunctionExpr compute it to pick an
 * overload. Panels come from MemberGroupExpr.memberPanel, given a single-entry map of dimension to
 * member.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * One member of one dimension ("Dim|Member"); computed, it reads the cell at the current
 * coordinate with this member put in its dimension.
 */
public class MemberExpr extends AbstractExpr {

    private String dimNumber;
    private String number;
    private String memberKey;
    /**
     * All before the first calc, then the type of the latest value read, which may change from one
     * calc to the next.
     */
    private Type lastType = Type.All;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        List<MemberExpr> self = new ArrayList<>(1);
        self.add(this);
        Object value = MemberGroupExpr.readCell(evaluator, self, null, memberKey);
        lastType = Type.of(value);
        return value;
    }

    @Override
    public Type getReturnType() {
        return lastType;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // Display text is the dimension and member numbers joined by "|"; a missing one shows as
        // "null".
        return dimNumber + "|" + number;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        Map<String, String> members = new LinkedHashMap<>(2);
        members.put(dimNumber, number);
        return Collections.singletonList(MemberGroupExpr.memberPanel(getShowString(null), memberKey, members, environment));
    }
}
