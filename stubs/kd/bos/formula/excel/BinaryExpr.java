// Stand-in for the host platform's type kd.bos.formula.excel.BinaryExpr.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

/** Two operands and an operator: + - * / ^ &amp; = &lt;&gt; &lt; &lt;= &gt; &gt;=. */
public class BinaryExpr implements Expr {

    private final String operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(String operator, Expr left, Expr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    static BigDecimal number(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new FormulaException("not a number: " + v);
        }
    }

    @Override
    public Object eval(Map<String, Object> variables) {
        Object a = left.eval(variables);
        Object b = right.eval(variables);
        switch (operator) {
            case "+":
                return number(a).add(number(b));
            case "-":
                return number(a).subtract(number(b));
            case "*":
                return number(a).multiply(number(b));
            case "/":
                if (number(b).signum() == 0) {
                    throw new ArithmeticException("division by zero");
                }
                return number(a).divide(number(b), MathContext.DECIMAL128);
            case "^":
                return BigDecimal.valueOf(Math.pow(number(a).doubleValue(), number(b).doubleValue()));
            case "&":
                return String.valueOf(a == null ? "" : a) + (b == null ? "" : b);
            default:
                return compare(a, b);
        }
    }

    private Boolean compare(Object a, Object b) {
        int c;
        if (a instanceof String || b instanceof String) {
            c = String.valueOf(a).compareTo(String.valueOf(b));
        } else {
            c = number(a).compareTo(number(b));
        }
        switch (operator) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new FormulaException("unknown operator " + operator);
        }
    }

    @Override
    public String toString() {
        return "(" + left + operator + right + ")";
    }
}
