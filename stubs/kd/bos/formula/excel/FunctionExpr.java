// Stand-in for the host platform's function call of a formula.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A function call: IF, SUM, AVERAGE, MAX, MIN, ABS, ROUND, AND, OR, NOT, or unary minus (NEG). */
public class FunctionExpr implements Expr {

    private final String name;
    private final List<Expr> args;

    public FunctionExpr(String name, List<Expr> args) {
        this.name = name.toUpperCase(Locale.ROOT);
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public List<Expr> getArgs() {
        return args;
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return BinaryExpr.number(v).signum() != 0;
    }

    private void need(int n) {
        if (args.size() < n) {
            throw new FormulaException(name + " needs " + n + " arguments");
        }
    }

    @Override
    public Object eval(Map<String, Object> variables) {
        switch (name) {
            case "NEG":
                need(1);
                return BinaryExpr.number(args.get(0).eval(variables)).negate();
            case "IF":
                need(2);
                if (truth(args.get(0).eval(variables))) {
                    return args.get(1).eval(variables);
                }
                return args.size() > 2 ? args.get(2).eval(variables) : Boolean.FALSE;
            case "SUM": {
                BigDecimal s = BigDecimal.ZERO;
                for (Expr e : args) {
                    s = s.add(BinaryExpr.number(e.eval(variables)));
                }
                return s;
            }
            case "AVERAGE": {
                need(1);
                BigDecimal s = BigDecimal.ZERO;
                for (Expr e : args) {
                    s = s.add(BinaryExpr.number(e.eval(variables)));
                }
                return s.divide(BigDecimal.valueOf(args.size()), MathContext.DECIMAL128);
            }
            case "MAX":
            case "MIN": {
                need(1);
                BigDecimal best = null;
                for (Expr e : args) {
                    BigDecimal v = BinaryExpr.number(e.eval(variables));
                    if (best == null || ("MAX".equals(name) ? v.compareTo(best) > 0 : v.compareTo(best) < 0)) {
                        best = v;
                    }
                }
                return best;
            }
            case "ABS":
                need(1);
                return BinaryExpr.number(args.get(0).eval(variables)).abs();
            case "ROUND":
                need(2);
                return BinaryExpr.number(args.get(0).eval(variables))
                        .setScale(BinaryExpr.number(args.get(1).eval(variables)).intValue(), RoundingMode.HALF_UP);
            case "AND":
                for (Expr e : args) {
                    if (!truth(e.eval(variables))) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            case "OR":
                for (Expr e : args) {
                    if (truth(e.eval(variables))) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            case "NOT":
                need(1);
                return !truth(args.get(0).eval(variables));
            default:
                throw new FormulaException("unknown function " + name);
        }
    }

    @Override
    public String toString() {
        return name + args;
    }
}
