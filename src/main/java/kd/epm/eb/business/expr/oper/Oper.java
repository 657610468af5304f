/*
 * Describes a binary operator by its symbol and priority; a higher priority binds tighter:
 * comparisons take 1, + and - take 2, * and / take 3. of maps each parser symbol to an operator
 * and folds synonyms into one form.
 */
package kd.epm.eb.business.expr.oper;

/**
 * An operator of a binary expression: its symbol and binding strength.
 */
public class Oper {

    private final String oper;
    private final int priority;

    public Oper(String oper, int priority) {
        this.oper = oper;
        this.priority = priority;
    }

    public String getOper() {
        return oper;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Priority 1 is used only by comparisons, so this test holds while no other operator takes
     * that priority.
     */
    public boolean isCompare() {
        return priority == 1;
    }

    /**
     * The operator of a symbol; null when the symbol is none.
     */
    public static Oper of(String symbol) {
        // symbol must not be null, since a switch on a null String throws NullPointerException.
        switch (symbol) {
            case "+":
            case "-":
                return new Oper(symbol, 2);
            case "*":
            case "/":
                return new Oper(symbol, 3);
            case "<>":
            // Both forms become NotEqualOper, whose symbol is "<>", so "!=" shows as "<>".
            case "!=":
                return new NotEqualOper();
            case "=":
            // Both forms are normalised to "=".
            case "==":
                return new Oper("=", 1);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return new Oper(symbol, 1);
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return oper;
    }
}
