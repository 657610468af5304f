/*
 * Turns a rule formula into an AbstractExpr tree in two passes. rpn converts the text to reverse
 * Polish order with an operator stack, and tree folds that list back into BinaryExpr nodes on an
 * operand stack. parse splits the formula at its first '=' and builds each side separately; a
 * formula with no '=' yields just the expression tree. Call parse before getExpr, which returns
 * null until then. Malformed input ends in a ParseException.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ConstExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberRefExpr;

/**
 * Parses a rule formula "left = expression" into a tree (through reverse Polish order): operands
 * are member keys written {@code MBR:[key]}, {@code [key]} or bare (a function's operand
 * {@code MBR:[F`Name`key]} by its key, a call {@code @Name(...)} as a whole); numbers, + - * / and
 * parentheses combine them. The result is a '=' node with the left operand and the expression.
 */
public class Parse2RPN {

    private final String formula;

    private AbstractExpr expr;

    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    public AbstractExpr getExpr() {
        return expr;
    }

    public void parse() {
        if (formula == null) {
            throw new ParseException("no formula");
        }
        // Only the first '=' splits the formula; a later '=' stays in the right-hand text, where
        // rpn keeps it inside a bare member key.
        int eq = formula.indexOf('=');
        if (eq < 0) {
            expr = tree(formula);
            return;
        }
        expr = new BinaryExpr('=', tree(formula.substring(0, eq)), tree(formula.substring(eq + 1)));
    }

    private static AbstractExpr tree(String text) {
        Deque<AbstractExpr> stack = new ArrayDeque<>(8);
        for (Object t : rpn(text)) {
            if (t instanceof Character) {
                // The right operand is popped first, so for A-B the node gets A as left and B as
                // right. An operator with fewer than two operands below it makes pop throw
                // NoSuchElementException rather than ParseException.
                AbstractExpr b = stack.pop();
                AbstractExpr a = stack.pop();
                stack.push(new BinaryExpr((Character) t, a, b));
            } else {
                stack.push((AbstractExpr) t);
            }
        }
        // Two operands with no operator between them, as in "A B", leave two trees; empty text
        // leaves none.
        if (stack.size() != 1) {
            throw new ParseException("not a formula: " + text);
        }
        return stack.pop();
    }

    private static List<Object> rpn(String text) {
        List<Object> out = new ArrayList<>(16);
        Deque<Character> ops = new ArrayDeque<>(8);
        int i = 0;
        // True at the start, after '(' and after an operator; this is how a leading '-' is told
        // apart from subtraction.
        boolean expectOperand = true;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                ops.push(c);
                i++;
                expectOperand = true;
            } else if (c == ')') {
                // Moves the operators back to the matching '(' into the output, then drops the '('
                // itself.
                while (!ops.isEmpty() && ops.peek() != '(') {
                    out.add(ops.pop());
                }
                if (ops.isEmpty()) {
                    throw new ParseException("unbalanced ')' in " + text);
                }
                ops.pop();
                i++;
                expectOperand = false;
            } else if ("+-*/".indexOf(c) >= 0) {
                if (expectOperand && c == '-') {
                    // After * or /, writing 0-x would bind wrongly: B*-A would read as (B*0)-A.
                    // Instead -1 is emitted and a '*' pushed without popping, so B*-A gives B -1 A
                    // * *, i.e. B*(-1*A).
                    if (!ops.isEmpty() && prec(ops.peek()) == 2) {
                        // a negated operand after '*' or '/' binds as (-1 * operand)
                        out.add(new ConstExpr(BigDecimal.ONE.negate()));
                        ops.push('*');
                        i++;
                        continue;
                    }
                    // Elsewhere a unary minus becomes subtraction from zero: -A+C gives 0 A - C +,
                    // i.e. (0-A)+C.
                    out.add(new ConstExpr(BigDecimal.ZERO));
                }
                // Pops operators of equal or higher precedence first, which makes operators of one
                // level left-associative: A-B-C becomes A B - C -.
                while (!ops.isEmpty() && ops.peek() != '(' && prec(ops.peek()) >= prec(c)) {
                    out.add(ops.pop());
                }
                ops.push(c);
                i++;
                expectOperand = true;
            } else if (Character.isDigit(c) || c == '.') {
                int j = i;
                // Takes digits and dots greedily, so text such as 1.2.3 reaches the BigDecimal
                // constructor whole, and that constructor throws NumberFormatException.
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                out.add(new ConstExpr(new BigDecimal(text.substring(i, j))));
                i = j;
                expectOperand = false;
            } else {
                int j;
                String token;
                if (c == '@') {
                    // a function call "@Name(...)" stands as one operand
                    j = text.indexOf('(', i);
                    if (j < 0) {
                        throw new ParseException("function without '(' in " + text);
                    }
                    int depth = 0;
                    for (; j < text.length(); j++) {
                        if (text.charAt(j) == '(') {
                            depth++;
                        } else if (text.charAt(j) == ')' && --depth == 0) {
                            break;
                        }
                    }
                    // A nonzero depth means the loop ran off the end of the text without finding
                    // the closing ')'.
                    if (depth != 0) {
                        throw new ParseException("unbalanced '(' in " + text);
                    }
                    // Keeps the name and parentheses, and MemberRefExpr shows keys starting with
                    // '@' as they are.
                    token = text.substring(i, j + 1).trim();
                    j++;
                } else if (text.startsWith("MBR:[", i) || c == '[') {
                    // For "MBR:[" the '[' found is the one in that prefix; the key runs to the
                    // next ']', so a key cannot contain ']'.
                    int start = text.indexOf('[', i) + 1;
                    j = text.indexOf(']', start);
                    if (j < 0) {
                        throw new ParseException("unclosed '[' in " + text);
                    }
                    token = text.substring(start, j).trim();
                    // a function's operand "F`Name`key" reads the member of its key
                    if (token.startsWith("F`") && token.lastIndexOf('`') > 1) {
                        // F`Sum`A1 becomes A1, cut after the last backquote; the check "> 1"
                        // requires a backquote beyond the one at index 1.
                        token = token.substring(token.lastIndexOf('`') + 1);
                    }
                    j++;
                } else {
                    j = i;
                    // A bare key ends only at an operator, a parenthesis or a space; tabs, '=' and
                    // other characters stay in the key.
                    while (j < text.length() && "+-*/() ".indexOf(text.charAt(j)) < 0) {
                        j++;
                    }
                    token = text.substring(i, j).trim();
                }
                out.add(new MemberRefExpr(token));
                i = j;
                expectOperand = false;
            }
        }
        while (!ops.isEmpty()) {
            char op = ops.pop();
            // A '(' still on the stack at the end was never closed.
            if (op == '(') {
                throw new ParseException("unbalanced '(' in " + text);
            }
            out.add(op);
        }
        return out;
    }

    private static int prec(char op) {
        // A '(' on the stack scores 1 here, so a minus just after '(' takes the 0-x path rather
        // than the -1* path.
        return op == '*' || op == '/' ? 2 : 1;
    }
}
