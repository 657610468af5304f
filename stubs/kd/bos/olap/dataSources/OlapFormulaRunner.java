// Stand-in for the host platform's formula calculation in the multidimensional store.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the formulas of a computing command. A formula reads cells named by
 * {@code v('Dim.member,Dim2.member')} (or {@code Dim@member}) and combines them with + - * / and
 * brackets; its left side names the cell written the same way. The formula runs once for every
 * combination of the other dimensions' members found in the filtered area.
 */
final class OlapFormulaRunner {


    static int run(OlapCube cube, ComputingCommandInfo command) {
        String measure = command.getMainMeaName();
        if (measure == null || measure.isEmpty()) {
            throw new OlapServerRuntimeException("computing command without measure");
        }
        int n = 0;
        for (AbstractLambdaExpressionItem item : command.getExpressions()) {
            if (item instanceof AggregationExpressionItem) {
                n += aggregate(cube, command.getFilter(), measure, (AggregationExpressionItem) item);
            } else {
                n += runOne(cube, command.getFilter(), measure, item);
            }
        }
        return n;
    }

    private static int aggregate(OlapCube cube, List<DimensionFilterItem> filter, String measure,
                                 AggregationExpressionItem item) {
        String dim = OlapCube.lower(item.getDimension());
        List<DimensionFilterItem> contextFilter = new ArrayList<>();
        for (DimensionFilterItem f : filter) {
            if (!dim.equals(OlapCube.lower(f.getName()))) {
                contextFilter.add(f);
            }
        }
        Set<Map<String, String>> contexts = new LinkedHashSet<>();
        for (Map<String, String> cell : cube.cellMembers(contextFilter)) {
            Map<String, String> ctx = new LinkedHashMap<>(cell);
            ctx.remove(dim);
            contexts.add(ctx);
        }
        int n = 0;
        for (Map<String, String> ctx : contexts) {
            BigDecimal total = null;
            for (AggPair pair : item.getMembers()) {
                if (pair.isSkip()) {
                    continue;
                }
                Map<String, String> at = new LinkedHashMap<>(ctx);
                at.put(dim, pair.getMember());
                BigDecimal v = OlapCube.toDecimal(cube.value(at, measure));
                if (v != null) {
                    total = (total == null ? BigDecimal.ZERO : total).add(pair.isSubtract() ? v.negate() : v);
                }
            }
            if (total != null) {
                Map<String, String> at = new LinkedHashMap<>(ctx);
                at.put(dim, item.getTarget());
                cube.save(at, measure, total, false);
                n++;
            }
        }
        return n;
    }

    private static int runOne(OlapCube cube, List<DimensionFilterItem> filter, String measure,
                              AbstractLambdaExpressionItem item) {
        String right = item.getExpression() == null ? "" : item.getExpression().trim();
        String left = item.getExpressLeft() == null ? "" : item.getExpressLeft().trim();
        int eq = right.indexOf('=');
        if (left.isEmpty() && eq > 0 && right.charAt(eq + 1) != '=') {
            left = right.substring(0, eq);
            right = right.substring(eq + 1);
        }
        if (right.startsWith("=")) {
            right = right.substring(1);
        }
        Map<String, String> target = refMembers(stripRef(left));
        if (target.isEmpty()) {
            throw new OlapServerRuntimeException("formula without target: " + item);
        }
        List<Map<String, String>> refs = new ArrayList<>();
        String tokens = extractRefs(right, refs);
        Set<String> usedDims = new HashSet<>();
        usedDims.addAll(target.keySet());
        for (Map<String, String> r : refs) {
            usedDims.addAll(r.keySet());
        }
        List<DimensionFilterItem> contextFilter = new ArrayList<>();
        for (DimensionFilterItem f : filter) {
            if (!usedDims.contains(OlapCube.lower(f.getName()))) {
                contextFilter.add(f);
            }
        }
        Set<Map<String, String>> contexts = new LinkedHashSet<>();
        for (Map<String, String> cell : cube.cellMembers(contextFilter)) {
            Map<String, String> ctx = new LinkedHashMap<>(cell);
            ctx.keySet().removeAll(usedDims);
            contexts.add(ctx);
        }
        int n = 0;
        for (Map<String, String> ctx : contexts) {
            BigDecimal[] values = new BigDecimal[refs.size()];
            boolean any = false;
            for (int i = 0; i < refs.size(); i++) {
                Map<String, String> at = new LinkedHashMap<>(ctx);
                at.putAll(refs.get(i));
                values[i] = OlapCube.toDecimal(cube.value(at, measure));
                any |= values[i] != null;
            }
            if (!any && !refs.isEmpty()) {
                continue;
            }
            BigDecimal result = new Parser(tokens, values).parse();
            Map<String, String> at = new LinkedHashMap<>(ctx);
            at.putAll(target);
            cube.save(at, measure, result, false);
            n++;
        }
        return n;
    }

    private static String stripRef(String text) {
        String s = text.trim();
        if (s.endsWith("=")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if ((s.startsWith("v(") || s.startsWith("V(")) && s.endsWith(")")) {
            s = s.substring(2, s.length() - 1).trim();
        }
        if (s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"')) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** "Dim.member,Dim2@member2" to dimension (lower-cased) to member. */
    private static Map<String, String> refMembers(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : text.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int i = p.indexOf('@');
            if (i < 0) {
                i = p.indexOf('.');
            }
            if (i <= 0) {
                throw new OlapServerRuntimeException("cell reference without dimension: " + p);
            }
            out.put(OlapCube.lower(p.substring(0, i)), p.substring(i + 1).trim());
        }
        return out;
    }

    /** Replaces each v('...') by #index and collects the references. */
    private static String extractRefs(String expr, List<Map<String, String>> refs) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if ((c == 'v' || c == 'V') && i + 1 < expr.length() && expr.charAt(i + 1) == '(') {
                int close = expr.indexOf(')', i);
                if (close < 0) {
                    throw new OlapServerRuntimeException("unclosed reference in " + expr);
                }
                refs.add(refMembers(stripRef(expr.substring(i, close + 1))));
                sb.append('#').append(refs.size() - 1).append(' ');
                i = close + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** Arithmetic over numbers and #n references; a missing cell counts as zero. */
    private static final class Parser {
        private final String s;
        private final BigDecimal[] values;
        private int pos;

        Parser(String s, BigDecimal[] values) {
            this.s = s;
            this.values = values;
        }

        BigDecimal parse() {
            BigDecimal v = expr();
            skip();
            if (pos < s.length()) {
                throw new OlapServerRuntimeException("cannot read formula at '" + s.substring(pos) + "'");
            }
            return v;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private BigDecimal expr() {
            BigDecimal v = term();
            while (true) {
                skip();
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    char op = s.charAt(pos++);
                    BigDecimal r = term();
                    v = op == '+' ? v.add(r) : v.subtract(r);
                } else {
                    return v;
                }
            }
        }

        private BigDecimal term() {
            BigDecimal v = factor();
            while (true) {
                skip();
                if (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
                    char op = s.charAt(pos++);
                    BigDecimal r = factor();
                    if (op == '*') {
                        v = v.multiply(r);
                    } else {
                        v = r.signum() == 0 ? BigDecimal.ZERO : v.divide(r, MathContext.DECIMAL128);
                    }
                } else {
                    return v;
                }
            }
        }

        private BigDecimal factor() {
            skip();
            if (pos >= s.length()) {
                throw new OlapServerRuntimeException("formula ends early: " + s);
            }
            char c = s.charAt(pos);
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '+') {
                pos++;
                return factor();
            }
            if (c == '(') {
                pos++;
                BigDecimal v = expr();
                skip();
                if (pos >= s.length() || s.charAt(pos) != ')') {
                    throw new OlapServerRuntimeException("missing ) in formula: " + s);
                }
                pos++;
                return v;
            }
            if (c == '#') {
                pos++;
                int start = pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
                BigDecimal v = values[Integer.parseInt(s.substring(start, pos))];
                return v == null ? BigDecimal.ZERO : v;
            }
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new OlapServerRuntimeException("cannot read formula at '" + s.substring(pos) + "'");
            }
            return new BigDecimal(s.substring(start, pos));
        }
    }
}
