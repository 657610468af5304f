// Stand-in for the host platform's type kd.bos.formula.FormulaEngine.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.formula.excel.FunctionExpr;
import kd.bos.formula.excel.Literal;

/**
 * Reads and works out Excel-style formulas: numbers, "text", TRUE/FALSE, names (variables),
 * function calls, + - * / ^ &amp;, comparisons and brackets; a leading "=" is allowed.
 */
public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        if (formula == null) {
            throw new FormulaException("no formula");
        }
        String s = formula.trim();
        if (s.startsWith("=")) {
            s = s.substring(1);
        }
        Parser p = new Parser(s);
        Expr e = p.comparison();
        p.skip();
        if (p.pos < s.length()) {
            throw new FormulaException("cannot read formula at '" + s.substring(p.pos) + "'");
        }
        return e;
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        return expr.eval(variables);
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean take(String op) {
            skip();
            if (s.startsWith(op, pos)) {
                pos += op.length();
                return true;
            }
            return false;
        }

        Expr comparison() {
            Expr e = concat();
            while (true) {
                String op = null;
                for (String o : new String[]{"<=", ">=", "<>", "=", "<", ">"}) {
                    if (take(o)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    return e;
                }
                e = new BinaryExpr(op, e, concat());
            }
        }

        Expr concat() {
            Expr e = additive();
            while (take("&")) {
                e = new BinaryExpr("&", e, additive());
            }
            return e;
        }

        Expr additive() {
            Expr e = term();
            while (true) {
                if (take("+")) {
                    e = new BinaryExpr("+", e, term());
                } else if (take("-")) {
                    e = new BinaryExpr("-", e, term());
                } else {
                    return e;
                }
            }
        }

        Expr term() {
            Expr e = power();
            while (true) {
                if (take("*")) {
                    e = new BinaryExpr("*", e, power());
                } else if (take("/")) {
                    e = new BinaryExpr("/", e, power());
                } else {
                    return e;
                }
            }
        }

        Expr power() {
            Expr e = unary();
            while (take("^")) {
                e = new BinaryExpr("^", e, unary());
            }
            return e;
        }

        Expr unary() {
            if (take("-")) {
                List<Expr> args = new ArrayList<>();
                args.add(unary());
                return new FunctionExpr("NEG", args);
            }
            if (take("+")) {
                return unary();
            }
            return primary();
        }

        Expr primary() {
            skip();
            if (pos >= s.length()) {
                throw new FormulaException("formula ends early: " + s);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Expr e = comparison();
                if (!take(")")) {
                    throw new FormulaException("missing ) in " + s);
                }
                return e;
            }
            if (c == '"') {
                int end = s.indexOf('"', pos + 1);
                if (end < 0) {
                    throw new FormulaException("unclosed text in " + s);
                }
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return new Literal(text);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                return new Literal(new BigDecimal(s.substring(start, pos)));
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'
                        || s.charAt(pos) == '.' || s.charAt(pos) == '$')) {
                    pos++;
                }
                String name = s.substring(start, pos);
                if (take("(")) {
                    List<Expr> args = new ArrayList<>();
                    if (!take(")")) {
                        do {
                            args.add(comparison());
                        } while (take(","));
                        if (!take(")")) {
                            throw new FormulaException("missing ) after arguments of " + name);
                        }
                    }
                    return new FunctionExpr(name, args);
                }
                if ("TRUE".equalsIgnoreCase(name)) {
                    return new Literal(Boolean.TRUE);
                }
                if ("FALSE".equalsIgnoreCase(name)) {
                    return new Literal(Boolean.FALSE);
                }
                return new CompoundId(name);
            }
            throw new FormulaException("cannot read formula at '" + s.substring(pos) + "'");
        }
    }
}
