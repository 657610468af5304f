package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * A node of a parsed arithmetic formula. Operators hold a left and a right node; leaves are numbers and
 * variables ({@link VariateExpression}). The context gives the values of the variables.
 */
public abstract class Iexpression {
    private Iexpression leftExpr;
    private Iexpression rightExpr;
    private GlDataExpContext context;

    public Iexpression getLeftExpr() {
        return leftExpr;
    }

    public void setLeftExpr(Iexpression leftExpr) {
        this.leftExpr = leftExpr;
    }

    public Iexpression getRightExpr() {
        return rightExpr;
    }

    public void setRightExpr(Iexpression rightExpr) {
        this.rightExpr = rightExpr;
    }

    public GlDataExpContext getContext() {
        return context;
    }

    /** Sets the context of this node and of all nodes under it. */
    public void setContext(GlDataExpContext context) {
        // Call this on the root after the whole tree is built. A node attached later keeps its own
        // context, which is null unless set.
        this.context = context;
        if (leftExpr != null) {
            leftExpr.setContext(context);
        }
        if (rightExpr != null) {
            rightExpr.setContext(context);
        }
    }

    /** The value of the formula in the current context. */
    public abstract BigDecimal calculate();

    /** An operator node: + - * /. Division by zero gives zero. */
    public static class Operator extends Iexpression {
        private final char op;

        public Operator(char op, Iexpression left, Iexpression right) {
            this.op = op;
            setLeftExpr(left);
            setRightExpr(right);
        }

        @Override
        public BigDecimal calculate() {
            // A missing child counts as 0.
            BigDecimal l = getLeftExpr() == null ? BigDecimal.ZERO : getLeftExpr().calculate();
            BigDecimal r = getRightExpr() == null ? BigDecimal.ZERO : getRightExpr().calculate();
            switch (op) {
                case '+':
                    return l.add(r);
                case '-':
                    return l.subtract(r);
                case '*':
                    return l.multiply(r);
                default:
                    // Any operator other than + - * divides. Division by zero gives 0 instead of
                    // ArithmeticException. The quotient is rounded HALF_UP to 10 places and
                    // stripped: 10/4 = 2.5, 1/3 = 0.3333333333, and 100/1 becomes 1E+2.
                    return r.signum() == 0 ? BigDecimal.ZERO : l.divide(r, 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }

        @Override
        public String toString() {
            // Every operator is wrapped in parentheses, so a leading minus prints as "(0 - x)".
            return "(" + getLeftExpr() + " " + op + " " + getRightExpr() + ")";
        }
    }

    /** A number. */
    public static class Number extends Iexpression {
        private final BigDecimal value;

        public Number(BigDecimal value) {
            this.value = value;
        }

        @Override
        public BigDecimal calculate() {
            return value;
        }

        @Override
        public String toString() {
            // Plain text, so a value such as 1E+2 prints as 100.
            return value.toPlainString();
        }
    }
}
