package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * Two nodes joined by an operator: '=' (left side written from the right), '+', '-', '*', '/'.
 */
public class BinaryExpr extends AbstractExpr {

    private final char operator;

    private final AbstractExpr left;

    private final AbstractExpr right;

    public BinaryExpr(char operator, AbstractExpr left, AbstractExpr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public char getOperator() {
        return operator;
    }

    public AbstractExpr getLeft() {
        return left;
    }

    public AbstractExpr getRight() {
        return right;
    }

    /**
     * For a sum or difference, where either side has data; for a product or quotient, where the
     * left factor has data (a missing right factor still gives a value with * and makes / fail,
     * so only the left one limits).
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> scope, Evaluator evaluator) {
        Map<String, Set<String>> l = left.analyzeRange(scope, evaluator);
        // For * and / the right side is never analyzed, so its operands issue no read and add
        // nothing to the collected members. '=' goes on to the union below, like + and -.
        if (operator == '*' || operator == '/') {
            return l;
        }
        Map<String, Set<String>> r = right.analyzeRange(scope, evaluator);
        // A null side is a constant, so the other side decides; both null gives null.
        if (l == null || r == null) {
            return l == null ? r : l;
        }
        // A side with no data adds nothing.
        if (l.isEmpty()) {
            return r;
        }
        if (r.isEmpty()) {
            return l;
        }
        // Per-dimension union. Example: {Account:{A}} and {Account:{B}, Entity:{E}} give
        // {Account:{A,B}, Entity:{E}}.
        Map<String, Set<String>> union = new HashMap<>(l.size() * 2);
        for (Map.Entry<String, Set<String>> e : l.entrySet()) {
            Set<String> set = new HashSet<>(e.getValue());
            Set<String> other = r.get(e.getKey());
            if (other != null) {
                set.addAll(other);
            }
            union.put(e.getKey(), set);
        }
        for (Map.Entry<String, Set<String>> e : r.entrySet()) {
            union.putIfAbsent(e.getKey(), new HashSet<>(e.getValue()));
        }
        return union;
    }

    /**
     * The formula text; a side is put in parentheses where the operators would otherwise bind it
     * differently.
     */
    @Override
    public String getShowString() {
        return side(left, false) + operator + side(right, true);
    }

    private String side(AbstractExpr side, boolean isRight) {
        String text = side.getShowString();
        // Plain operands are never wrapped, and neither side of '=' is.
        if (!(side instanceof BinaryExpr) || operator == '=') {
            return text;
        }
        int inner = precedence(((BinaryExpr) side).operator);
        int outer = precedence(operator);
        // Example: a-(b-c) keeps its parentheses on the right, (a-b)-c prints as a-b-c, and
        // (a+b)*c keeps them because + binds looser.
        boolean wrap = inner < outer || (isRight && inner == outer && (operator == '-' || operator == '/'));
        return wrap ? "(" + text + ")" : text;
    }

    private static int precedence(char op) {
        // '=' is 0, + and - are 1, * and / are 2.
        return op == '*' || op == '/' ? 2 : op == '=' ? 0 : 1;
    }
}
