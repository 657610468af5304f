package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * An operand of a rule formula, by its member key (a function call "@Name(...)" is kept whole).
 */
public class MemberRefExpr extends AbstractExpr {

    private final String memberKey;

    public MemberRefExpr(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> scope, Evaluator evaluator) {
        // Each reference triggers a data read in the evaluator.
        return evaluator.rangeOf(memberKey, scope);
    }

    @Override
    public String getShowString() {
        // Keys starting with '@' print as written; any other key, for example "k1", prints as
        // "MBR:[k1]".
        return memberKey.startsWith("@") ? memberKey : "MBR:[" + memberKey + "]";
    }
}
