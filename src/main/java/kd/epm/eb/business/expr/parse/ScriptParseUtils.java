/*
 * Splits a script into formulas at top-level semicolons and parses each non-blank one with its own
 * Parse2RPN, in script order; a ParseException from any formula ends the whole call without a
 * result.
 */
package kd.epm.eb.business.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.expr.face.IExpress;

/**
 * Parses a script of one or more formulas separated by ";" into their expressions, in order.
 */
public class ScriptParseUtils {

    public List<IExpress> prase(String script) {
        List<IExpress> result = new ArrayList<>(4);
        // A null script gives an empty list, and so does an empty or all-blank one, since blank
        // parts are skipped.
        if (script == null) {
            return result;
        }
        for (String formula : splitFormulas(script)) {
            if (!formula.trim().isEmpty()) {
                Parse2RPN parser = new Parse2RPN(formula);
                parser.parse();
                result.add(parser.getExpr());
            }
        }
        return result;
    }

    /**
     * Splits on ";" outside quotes and brackets.
     */
    private static List<String> splitFormulas(String script) {
        List<String> parts = new ArrayList<>(4);
        // Single and double quotes share one toggle, so either kind closes the other; a ';' splits
        // only outside quotes at bracket depth 0, e.g. "IF(a,1,2);'x;y'" gives two parts.
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char c : script.toCharArray()) {
            if (c == '\'' || c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            }
            if (c == ';' && !quoted && depth == 0) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last part is always added, even when a trailing ';' leaves it empty; prase then
        // skips it.
        parts.add(current.toString());
        return parts;
    }
}
