/*
 * Reads a formula text into an expression tree with a hand-written recursive scanner.
 * parseExpression holds operands and operators on two stacks and reduces them by priority, while
 * parseOperand handles unary minus, brackets, text, numbers, member combinations, names and calls.
 * All Parser methods share one position cursor, and each reader leaves it just after what it
 * consumed. parse must run before getExpr, which returns null until then; malformed input,
 * including leftover text, raises ParseException.
 */
package kd.epm.eb.business.expr.parse;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.expr.StringExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.face.IParse;
import kd.epm.eb.business.expr.oper.Oper;

/**
 * Parses a formula by turning it into reverse Polish order (operators after their operands) and
 * building the expression from that. It knows numbers, 'text', member combinations
 * "@MGE(Dim|Member,Dim|Member)", names, function calls NAME(a,b,...) (IF(c,a,b) becomes a
 * condition), brackets, the operators + - * / and the comparisons = <> != > >= < <=. A minus at the
 * start of an operand negates it.
 */
public class Parse2RPN implements IParse {

    private static final String MEMBER_GROUP = "@MGE";

    /**
     * Set by the constructor or by parse(String); parse() needs it set.
     */
    private String script;
    private IExpress expr;

    public Parse2RPN() {
    }

    public Parse2RPN(String script) {
        this.script = script;
    }

    @Override
    public void parse(String script) {
        this.script = script;
        parse();
    }

    public void parse() {
        // Blank text is rejected first; after parsing, the whole text must be consumed, e.g.
        // "1+2)" fails at the ')' because the top-level expression stops there.
        if (script == null || script.trim().isEmpty()) {
            throw new ParseException("empty formula");
        }
        // A fresh Parser on each parse, so no cursor position carries over between calls.
        Parser parser = new Parser(script);
        expr = parser.parseExpression();
        parser.skipSpaces();
        if (!parser.atEnd()) {
            throw new ParseException("unexpected text at " + parser.pos + ": " + script);
        }
    }

    @Override
    public IExpress getExpr() {
        return expr;
    }

    /**
     * Recursive reading of the operands, with the operators ordered by the shunting-yard method.
     */
    private static final class Parser {

        private final String text;
        /**
         * Cursor into text; every reader advances it, and error messages report it.
         */
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Stops at the first character that is not an operator, such as ',' or ')', and leaves it
         * for the caller: the argument list, the bracket or parse's end check.
         */
        IExpress parseExpression() {
            Deque<IExpress> operands = new ArrayDeque<>();
            Deque<Oper> operators = new ArrayDeque<>();
            operands.push(parseOperand());
            while (true) {
                skipSpaces();
                Oper oper = readOperator();
                if (oper == null) {
                    break;
                }
                // Pending operators of equal or higher priority are reduced first, which makes
                // operators left-associative: in 8-3-2 the first '-' becomes (8-3) when the second
                // arrives, giving (8-3)-2; in 1+2*3 the '+' waits because '*' is higher, giving
                // 1+(2*3).
                while (!operators.isEmpty() && operators.peek().getPriority() >= oper.getPriority()) {
                    reduce(operands, operators.pop());
                }
                operators.push(oper);
                operands.push(parseOperand());
            }
            // Leftover operators are reduced from the top of the stack, so the last pushed,
            // highest-priority ones bind first.
            while (!operators.isEmpty()) {
                reduce(operands, operators.pop());
            }
            return operands.pop();
        }

        private static void reduce(Deque<IExpress> operands, Oper oper) {
            // The right operand was pushed last, so it is popped first.
            IExpress right = operands.pop();
            IExpress left = operands.pop();
            operands.push(new BinaryExpr(oper, left, right));
        }

        private Oper readOperator() {
            if (atEnd()) {
                return null;
            }
            // Two-character symbols are tried first so that ">=" is not read as ">" followed by
            // "=".
            String two = pos + 2 <= text.length() ? text.substring(pos, pos + 2) : "";
            for (String symbol : new String[]{"<>", "!=", ">=", "<=", "=="}) {
                if (symbol.equals(two)) {
                    pos += 2;
                    return Oper.of(symbol);
                }
            }
            char c = text.charAt(pos);
            // A single '=' is the equal operator; '!' alone is none, so "a ! b" stops here and the
            // end check in parse reports the leftover text.
            if ("+-*/=<>".indexOf(c) >= 0) {
                pos++;
                return Oper.of(String.valueOf(c));
            }
            return null;
        }

        private IExpress parseOperand() {
            skipSpaces();
            if (atEnd()) {
                throw new ParseException("operand missing at end of: " + text);
            }
            char c = text.charAt(pos);
            // Unary minus recurses, so "--2" gives 2; a number is negated directly, and anything
            // else becomes 0 - operand. It binds only the next operand: "-2*3" is (-2)*3 and
            // "-a*b" is (0-a)*b.
            if (c == '-') {
                pos++;
                IExpress operand = parseOperand();
                if (operand instanceof NumberExpr) {
                    return new NumberExpr(((NumberExpr) operand).getValue().negate());
                }
                return new BinaryExpr(Oper.of("-"), new NumberExpr(BigDecimal.ZERO), operand);
            }
            // A bracket starts a new parseExpression with its own stacks, so priorities inside
            // never mix with the outer operators.
            if (c == '(') {
                pos++;
                IExpress inner = parseExpression();
                expect(')');
                return inner;
            }
            if (c == '\'') {
                // Text runs to the next single quote; there is no escape, so text cannot hold a
                // single quote.
                int end = text.indexOf('\'', pos + 1);
                if (end < 0) {
                    throw new ParseException("unclosed text in: " + text);
                }
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return new StringExpr(value);
            }
            // Digits and dots are gathered greedily and BigDecimal judges the result, e.g. "1.2.3"
            // or a lone "." give a bad number error; no sign or exponent is read here.
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    return new NumberExpr(new BigDecimal(text.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw new ParseException("bad number: " + text.substring(start, pos));
                }
            }
            // Checked before names because '@' also starts a name; the content ends at the first
            // ')', so no member inside can contain ')'.
            if (text.startsWith(MEMBER_GROUP + "(", pos)) {
                pos += MEMBER_GROUP.length() + 1;
                int end = text.indexOf(')', pos);
                if (end < 0) {
                    throw new ParseException("unclosed member combination in: " + text);
                }
                String content = text.substring(pos, end);
                pos = end + 1;
                return memberGroup(content);
            }
            // A name followed, after optional spaces, by '(' becomes a call; otherwise it stays a
            // NameExpr.
            if (Character.isLetter(c) || c == '_' || c == '#' || c == '@') {
                int start = pos;
                while (pos < text.length() && isNamePart(text.charAt(pos))) {
                    pos++;
                }
                String name = text.substring(start, pos);
                skipSpaces();
                if (!atEnd() && text.charAt(pos) == '(') {
                    pos++;
                    return call(name, parseArguments());
                }
                return new NameExpr(name);
            }
            throw new ParseException("unexpected '" + c + "' at " + pos + " in: " + text);
        }

        private static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@' || c == '.' || c == '$';
        }

        /**
         * An immediately closing ')' gives an empty list; otherwise each argument is a full
         * expression, so "f(1+2, g(3))" gives two arguments, the second a nested call.
         */
        private List<IExpress> parseArguments() {
            List<IExpress> args = new ArrayList<>(4);
            skipSpaces();
            if (!atEnd() && text.charAt(pos) == ')') {
                pos++;
                return args;
            }
            while (true) {
                args.add(parseExpression());
                skipSpaces();
                if (atEnd()) {
                    throw new ParseException("unclosed call in: " + text);
                }
                // Consumes the separator: ')' ends the list, ',' starts the next argument,
                // anything else is an error.
                char c = text.charAt(pos++);
                if (c == ')') {
                    return args;
                }
                if (c != ',') {
                    throw new ParseException("',' or ')' expected at " + (pos - 1) + " in: " + text);
                }
            }
        }

        private static IExpress call(String name, List<IExpress> args) {
            // IF is matched in any letter case; with two arguments the else list stays empty, e.g.
            // IF(a>b, 1) has lefts [1] and rights [].
            if ("IF".equalsIgnoreCase(name)) {
                if (args.size() < 2 || args.size() > 3) {
                    throw new ParseException("IF takes a condition and two values");
                }
                ConditionExpr condition = new ConditionExpr();
                condition.setCondition(args.get(0));
                List<IExpress> lefts = new ArrayList<>(1);
                lefts.add(args.get(1));
                condition.setLefts(lefts);
                List<IExpress> rights = new ArrayList<>(1);
                if (args.size() == 3) {
                    rights.add(args.get(2));
                }
                condition.setRights(rights);
                return condition;
            }
            // Any other name is kept in the case it was written and is not checked against known
            // functions here.
            FunctionExpr function = new FunctionExpr();
            function.setFunctionName(name);
            function.setParams(args);
            return function;
        }

        /**
         * Splits on commas and at the first '|' of each item; empty items, as in "A|x,,B|y", are
         * skipped, a missing or leading '|' is an error, and "A|x|y" gives dimension A with member
         * "x|y".
         */
        private static MemberGroupExpr memberGroup(String content) {
            MemberGroupExpr group = new MemberGroupExpr();
            for (String part : content.split(",")) {
                String item = part.trim();
                if (item.isEmpty()) {
                    continue;
                }
                int split = item.indexOf('|');
                if (split <= 0) {
                    throw new ParseException("member must be written Dimension|Member: " + item);
                }
                MemberExpr member = new MemberExpr();
                member.setDimNumber(item.substring(0, split).trim());
                member.setNumber(item.substring(split + 1).trim());
                group.addMember(member);
            }
            return group;
        }

        /**
         * Skips spaces before checking, so "( 1 + 2 )" is accepted.
         */
        private void expect(char c) {
            skipSpaces();
            if (atEnd() || text.charAt(pos) != c) {
                throw new ParseException("'" + c + "' expected at " + pos + " in: " + text);
            }
            pos++;
        }
    }
}
