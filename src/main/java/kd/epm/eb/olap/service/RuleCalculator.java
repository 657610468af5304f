/*
 * Turns each business rule into a reverse Polish token list, reads the cube cells each right-hand
 * operand refers to, and evaluates the list once per left-side cell. calc loops over the rules.
 * calcRule narrows the request's scope to what the rule may write, reads every operand with its
 * fixed members put in, and maps each row back to the left cell it feeds. toRpn parses the formula
 * by operator precedence, and evaluate runs it on a stack. Nothing is saved and nothing is kept
 * between calls.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;

/**
 * Works out business rules over a scope. A rule's formula is {@code left = expression}; the
 * expression combines its operands with + - * / and parentheses, each operand written as its key
 * ({@code MBR:[key]}, {@code [key]} or the bare key). An operand reads the cells of the left cell
 * with the members it fixes put in place (an operand fixing Account A002 for a left cell on A001
 * reads the same cell on A002); a missing cell counts as zero.
 */
final class RuleCalculator {

    private static final Log log = LogFactory.getLog(RuleCalculator.class);

    private RuleCalculator() {
    }

    /**
     * The cells the rules of the request give, in the request's dataset; nothing is saved.
     */
    static List<BGCell> calc(AlgoCalcRequest request) {
        // A later rule that yields the same cell replaces the earlier value but keeps the earlier
        // position.
        Map<String, BGCell> result = new LinkedHashMap<>(64);
        if (request == null || request.getRules() == null) {
            return new ArrayList<>(0);
        }
        for (RuleDto rule : request.getRules()) {
            for (BGCell cell : calcRule(request, rule)) {
                result.put(cell.getMemberMap().toString(), cell);
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Returns the cells one rule gives for the request; the list is empty when the formula cannot
     * be parsed or the scopes do not meet.
     */
    private static List<BGCell> calcRule(AlgoCalcRequest request, RuleDto rule) {
        List<BGCell> cells = new ArrayList<>(16);
        List<Object> rpn = toRpn(rule);
        if (rpn == null) {
            log.info("rule " + rule.getNumber() + " has no formula that can be worked out: " + rule.getFormulaString());
            return cells;
        }
        OlapManager olap = OlapManager.getInstance();
        Long modelId = request.getModelId();
        // no dataset in the request (none, or an account without one): the rule's own dataset
        Long datasetId = request.getDatasetId() != null && request.getDatasetId() != 0L ? request.getDatasetId() : rule.getDataSetId();
        String[] dims = olap.getDimensionNums(modelId, datasetId);
        // A null left scope means the request and the rule's left side share no member in some
        // dimension, so the rule writes nothing here.
        Map<String, Set<String>> leftScope = leftScope(request.getMemberInfo(), rule.getLeftMembers(), dims);
        if (leftScope == null) {
            return cells;
        }
        Options options = request.getOptions();
        Map<String, Map<String, BigDecimal>> operandValues = new HashMap<>(8);
        // leftKeys collects, across all operands and in read order, the left cells at least one
        // operand has data for; only these are evaluated.
        Set<String> leftKeys = new java.util.LinkedHashSet<>(64);
        Map<String, String[]> leftMembersByKey = new HashMap<>(64);
        for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
            Map<String, Set<String>> fixed = item.getRefMemberMap() == null ? new HashMap<String, Set<String>>(0) : item.getRefMemberMap();
            // An operand may read another dataset, whose dimensions can differ from those of the
            // left side.
            Long operandDataset = item.getDataSetId() != null && item.getDataSetId() != 0L ? item.getDataSetId() : datasetId;
            String[] operandDims = olap.getDimensionNums(modelId, operandDataset);
            Map<String, Set<String>> readScope = new HashMap<>(operandDims.length * 2);
            for (String dim : operandDims) {
                // Fixed members take precedence over the left scope for that dimension.
                Set<String> members = fixed.containsKey(dim) ? fixed.get(dim) : leftScope.get(dim);
                if (members != null) {
                    readScope.put(dim, members);
                }
            }
            Map<String, BigDecimal> values = new HashMap<>(64);
            List<String> operandDimList = Arrays.asList(operandDims);
            // Each row holds the value at index 0, then one member per operand dimension in
            // operandDims order.
            for (Object[] row : olap.readDetail(modelId, operandDataset, operandDims, readScope, options)) {
                BigDecimal v = OlapManager.toDecimal(row[0]);
                if (v == null) {
                    continue;
                }
                String[] left = new String[dims.length];
                boolean inScope = true;
                for (int i = 0; i < dims.length; i++) {
                    Set<String> leftFixed = rule.getLeftMembers() == null ? null : rule.getLeftMembers().get(dims[i]);
                    int pos = operandDimList.indexOf(dims[i]);
                    String member = pos < 0 ? null : String.valueOf(row[pos + 1]);
                    // A fixed dimension, or one the operand dataset lacks, must map to a single
                    // left member. For example, with dims Entity and Account, an operand fixing
                    // Account A002 under left scope Account {A001} turns the row (5, E1, A002)
                    // into left cell E1!A001 with value 5. When neither the left scope nor the
                    // rule's left side names exactly one member, the row cannot be placed and is
                    // skipped.
                    if (fixed.containsKey(dims[i]) || member == null) {
                        Set<String> target = leftScope.get(dims[i]);
                        if (target == null || target.size() != 1) {
                            target = leftFixed;
                        }
                        if (target == null || target.size() != 1) {
                            inScope = false;
                            break;
                        }
                        member = target.iterator().next();
                    }
                    // Rows whose members fall outside the left scope are dropped, so the rule
                    // yields no cell outside what it may write.
                    Set<String> allowed = leftScope.get(dims[i]);
                    if (allowed != null && !allowed.contains(member)) {
                        inScope = false;
                        break;
                    }
                    left[i] = member;
                }
                if (!inScope) {
                    continue;
                }
                // The left members joined with "!" form a key shared by all operands, so rows of
                // different operands meet on the same left cell.
                String key = String.join("!", left);
                // Rows that map to the same left cell are summed: an operand fixing Account to
                // {A002, A003} gives 5 + 3 = 8 for left cell A001 when those rows hold 5 and 3.
                values.merge(key, v, BigDecimal::add);
                leftKeys.add(key);
                leftMembersByKey.put(key, left);
            }
            operandValues.put(item.getMemberKey(), values);
        }
        for (String key : leftKeys) {
            BigDecimal value = evaluate(rpn, operandValues, key);
            if (value == null) {
                continue;
            }
            String[] members = leftMembersByKey.get(key);
            Map<String, String> memberMap = new LinkedHashMap<>(dims.length * 2);
            for (int i = 0; i < dims.length; i++) {
                memberMap.put(dims[i], members[i]);
            }
            cells.add(new BGCell(memberMap, value));
        }
        return cells;
    }

    /**
     * The members the rule may write: the request's scope within the rule's left side; null when
     * they do not meet.
     */
    private static Map<String, Set<String>> leftScope(Map<String, Set<String>> requestScope, Map<String, Set<String>> ruleLeft, String[] dims) {
        // Where both sides name members the result is their intersection, and an empty
        // intersection gives null. Where only one side names members, that side's set is used as
        // is. Dimensions named by neither side stay out, which leaves any member allowed there.
        // For example, request {A001, A002} with rule left {A002, A003} gives {A002}, while rule
        // left {A003} gives null.
        Map<String, Set<String>> scope = new HashMap<>(dims.length * 2);
        for (String dim : dims) {
            Set<String> req = requestScope == null ? null : requestScope.get(dim);
            Set<String> left = ruleLeft == null ? null : ruleLeft.get(dim);
            Set<String> members;
            if (req != null && left != null) {
                members = new HashSet<>(req);
                members.retainAll(left);
                if (members.isEmpty()) {
                    return null;
                }
            } else {
                members = req != null ? req : left;
            }
            if (members != null) {
                scope.put(dim, members);
            }
        }
        return scope;
    }

    // ---------------------------------------------------------------- formula

    /**
     * The right side of the formula in reverse Polish order: BigDecimal numbers, operand keys
     * (String) and operators (Character); null when the formula is not one this calculator reads.
     */
    static List<Object> toRpn(RuleDto rule) {
        String formula = rule.getFormulaString();
        if (formula == null) {
            return null;
        }
        // Only the text after the first '=' is parsed; the left members come from the rule rather
        // than from the formula text.
        int eq = formula.indexOf('=');
        if (eq < 0) {
            return null;
        }
        // Operand tokens must be keys of the rule's right items; any other word makes the formula
        // unreadable.
        Set<String> keys = new HashSet<>(8);
        for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
            keys.add(item.getMemberKey());
        }
        String text = formula.substring(eq + 1);
        List<Object> out = new ArrayList<>(16);
        Deque<Character> ops = new ArrayDeque<>(8);
        int i = 0;
        // expectOperand is true at the start and after '(' or an operator; it tells a leading
        // minus apart from subtraction and rejects an operator where an operand belongs.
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
                while (!ops.isEmpty() && ops.peek() != '(') {
                    out.add(ops.pop());
                }
                if (ops.isEmpty()) {
                    return null;
                }
                ops.pop();
                i++;
                expectOperand = false;
            } else if ("+-*/".indexOf(c) >= 0) {
                // For example, a*-b gives a -1 b * *, that is a * (-1 * b), and -a+b gives -1 a *
                // b +; expectOperand stays true, so an operand must follow.
                if (expectOperand && c == '-') {
                    // a leading minus multiplies the operand after it by -1, leaving waiting operators in place
                    out.add(BigDecimal.ONE.negate());
                    ops.push('*');
                    i++;
                    continue;
                } else if (expectOperand) {
                    return null;
                }
                // Waiting operators of equal or higher precedence go out first, which makes
                // operators left-associative: a-b-c gives a b - c -, that is (a-b)-c.
                while (!ops.isEmpty() && ops.peek() != '(' && prec(ops.peek()) >= prec(c)) {
                    out.add(ops.pop());
                }
                ops.push(c);
                i++;
                expectOperand = true;
            } else if (Character.isDigit(c) || c == '.') {
                int j = i;
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                try {
                    out.add(new BigDecimal(text.substring(i, j)));
                } catch (NumberFormatException e) {
                    return null;
                }
                i = j;
                expectOperand = false;
            } else {
                int j;
                String token;
                // A bracketed key runs from the first '[' to the next ']' and is trimmed, so MBR:[
                // k ] and [k] both read as k.
                if (text.startsWith("MBR:[", i) || c == '[') {
                    int start = text.indexOf('[', i) + 1;
                    j = text.indexOf(']', start);
                    if (j < 0) {
                        return null;
                    }
                    token = text.substring(start, j).trim();
                    j++;
                } else {
                    j = i;
                    while (j < text.length() && "+-*/() ".indexOf(text.charAt(j)) < 0) {
                        j++;
                    }
                    token = text.substring(i, j).trim();
                }
                if (!keys.contains(token)) {
                    return null;
                }
                out.add(token);
                i = j;
                expectOperand = false;
            }
        }
        while (!ops.isEmpty()) {
            char op = ops.pop();
            if (op == '(') {
                return null;
            }
            out.add(op);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Multiplication and division bind tighter than addition and subtraction; '(' never reaches
     * this method.
     */
    private static int prec(char op) {
        return op == '*' || op == '/' ? 2 : 1;
    }

    /**
     * The value for one left cell; null when it divides by zero.
     */
    static BigDecimal evaluate(List<Object> rpn, Map<String, Map<String, BigDecimal>> operandValues, String key) {
        Deque<BigDecimal> stack = new ArrayDeque<>(8);
        for (Object t : rpn) {
            if (t instanceof BigDecimal) {
                stack.push((BigDecimal) t);
            } else if (t instanceof String) {
                Map<String, BigDecimal> values = operandValues.get(t);
                BigDecimal v = values == null ? null : values.get(key);
                // A left cell that only some operands have data for is still computed: a - b with
                // a = 5 and no value for b gives 5.
                stack.push(v == null ? BigDecimal.ZERO : v);
            } else {
                // The right operand is popped first, which keeps the order of a - b and a / b.
                BigDecimal b = stack.pop();
                BigDecimal a = stack.pop();
                switch ((Character) t) {
                    case '+':
                        stack.push(a.add(b));
                        break;
                    case '-':
                        stack.push(a.subtract(b));
                        break;
                    case '*':
                        stack.push(a.multiply(b));
                        break;
                    default:
                        if (b.signum() == 0) {
                            return null;
                        }
                        // The quotient is rounded half up to ten decimal places and then stripped
                        // of trailing zeros: 1/3 gives 0.3333333333 and 10/4 gives 2.5.
                        stack.push(a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros());
                        break;
                }
            }
        }
        return stack.isEmpty() ? null : stack.pop();
    }
}
