/*
 * Picks the analysis expression for a data row by matching its whole expression text against one
 * function-call pattern, then choosing YearOnYear or MonthOnMonth by the call's name. When the
 * text is null, does not match, or names another function, an EmptyExpr is used instead. Whichever
 * expression results then gets the comma-split parameters (none for EmptyExpr), the model cache,
 * the row map and the shared member map, so every result comes back set up.
 */
package kd.epm.eb.olap.impl.ext.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.MonthOnMonth;
import kd.epm.eb.olap.impl.ext.expr.impl.YearOnYear;

/**
 * Reads an analysis function from a row's expression: {@code YearOnYear(A12)} or
 * {@code MonthOnMonth(A12)} (also written 同比 / 环比). Any other text gives an {@link EmptyExpr}.
 */
public final class AnalyseExprParse {

    /**
     * Group 1 is a name of word characters or CJK ideographs, and group 2 is everything between
     * the first '(' and the last ')', nested parentheses included.
     */
    private static final Pattern FUNCTION = Pattern.compile("^\\s*([\\w\\u4e00-\\u9fa5]+)\\s*\\((.*)\\)\\s*$");

    private AnalyseExprParse() {
    }

    public static IAnalyseExpr parse(IDataRow dataRow, IModelCacheHelper modelCacheHelper,
                                     Map<String, IDataRow> dataRowMap, Map<String, String> commMemberMap) {
        IAnalyseExpr expr = null;
        List<String> params = new ArrayList<>(2);
        String text = dataRow == null ? null : dataRow.getExpression();
        if (text != null) {
            Matcher m = FUNCTION.matcher(text);
            if (m.matches()) {
                String name = m.group(1);
                // The NAME constants match ignoring case; the Chinese names must match exactly.
                if (YearOnYear.NAME.equalsIgnoreCase(name) || "同比".equals(name)) {
                    expr = new YearOnYear();
                } else if (MonthOnMonth.NAME.equalsIgnoreCase(name) || "环比".equals(name)) {
                    expr = new MonthOnMonth();
                }
                if (expr != null) {
                    // Splits on every comma regardless of nesting and drops blank parts:
                    // "YearOnYear(A12, ,B3)" gives [A12, B3].
                    for (String p : m.group(2).split(",")) {
                        if (!p.trim().isEmpty()) {
                            params.add(p.trim());
                        }
                    }
                }
            }
        }
        if (expr == null) {
            expr = new EmptyExpr();
        }
        // All four setters run for every result, EmptyExpr included, so callers never get a
        // half-configured expression.
        expr.setParams(params);
        expr.setModelCacheHelper(modelCacheHelper);
        expr.setDataRowMap(dataRowMap);
        expr.setCommMemberMap(commMemberMap);
        return expr;
    }
}
