/*
 * A recursive-descent parser turns formula text into an Iexpression tree: sum handles + and -,
 * product handles * and /, and factor reads numbers, names, parentheses and a unary minus, with
 * each level calling the next one for its operands. All three share the cursor pos over text,
 * which only moves forward, and parse makes a fresh parser for each call. Operators of one level
 * fold to the left, so a - b - c becomes ((a - b) - c).
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * Parses arithmetic formulas over row fields: numbers, field names, + - * / and parentheses, with the usual
 * precedence; a leading minus negates.
 */
public class ExpressionParseHelper {

    private final String text;
    private int pos;

    private ExpressionParseHelper(String text) {
        this.text = text;
    }

    /** The parsed formula; null for an empty one. Malformed text throws IllegalArgumentException. */
    public static Iexpression parse(Object formula) {
        if (formula == null || formula.toString().trim().isEmpty()) {
            return null;
        }
        ExpressionParseHelper p = new ExpressionParseHelper(formula.toString());
        Iexpression e = p.sum();
        // After the top-level sum, trailing blanks are skipped and any character still left is an
        // error, e.g. "a b" stops after a and reports 'b' at 2.
        p.skip();
        if (p.pos < p.text.length()) {
            throw new IllegalArgumentException("unexpected '" + p.text.charAt(p.pos) + "' at " + p.pos + " in " + p.text);
        }
        return e;
    }

    private Iexpression sum() {
        Iexpression left = product();
        while (true) {
            skip();
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                char op = text.charAt(pos++);
                left = new Iexpression.Operator(op, left, product());
            } else {
                return left;
            }
        }
    }

    private Iexpression product() {
        Iexpression left = factor();
        while (true) {
            skip();
            if (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                char op = text.charAt(pos++);
                left = new Iexpression.Operator(op, left, factor());
            } else {
                return left;
            }
        }
    }

    private Iexpression factor() {
        skip();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("formula ends early: " + text);
        }
        char c = text.charAt(pos);
        if (c == '-') {
            pos++;
            // Unary minus is built as 0 - operand and takes one factor only, so -a*b parses as (0
            // - a) * b and --a as 0 - (0 - a).
            return new Iexpression.Operator('-', new Iexpression.Number(BigDecimal.ZERO), factor());
        }
        if (c == '(') {
            pos++;
            Iexpression inner = sum();
            skip();
            if (pos >= text.length() || text.charAt(pos) != ')') {
                throw new IllegalArgumentException("missing ')' in " + text);
            }
            pos++;
            return inner;
        }
        int start = pos;
        // Digits and dots are taken greedily, so "1.2.3" or a lone "." passes this scan but makes
        // BigDecimal throw a NumberFormatException, which is also an IllegalArgumentException.
        if (Character.isDigit(c) || c == '.') {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new Iexpression.Number(new BigDecimal(text.substring(start, pos)));
        }
        // Names start with a letter or underscore and may go on with digits, e.g. "amt_2"; each
        // becomes a variable that is looked up in the row only when calculated.
        if (Character.isLetter(c) || c == '_') {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            return new VariateExpression(text.substring(start, pos));
        }
        throw new IllegalArgumentException("unexpected '" + c + "' at " + pos + " in " + text);
    }

    /**
     * Called before each look at the next character, so blanks may stand between any two tokens.
     */
    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
