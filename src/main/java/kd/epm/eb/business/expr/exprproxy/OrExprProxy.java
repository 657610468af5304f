/*
 * Parses a two-argument OR call in formula text into a FunctionExpr named OR, with one param for
 * each argument. get trims the input and returns null for blank text or text not shaped like
 * OR(...); check reduces that result to a boolean. parse strips the wrapper and cuts the rest at
 * commas outside parentheses, keeping the first expression ScriptParseUtils.prase returns for each
 * piece. A stray closing parenthesis, or a comma count other than one, throws a localized parse
 * error.
 */
package kd.epm.eb.business.expr.exprproxy;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;

/**
 * OR(A,B)
 *
 */
public class OrExprProxy {

    /**
     * Must match the full trimmed text, ignoring case: "or(a,b)" passes, while "OR(a,b) " passes
     * only because get trims first.
     */
    public static final String CONDITION_KEY = "^(?i)OR\\(.*?\\)$";

    public static boolean check(String formulaStr)throws ParseException{
        FunctionExpr expr = get(formulaStr);
        return expr!=null;
    }


    public static FunctionExpr get(String formulaStr)throws ParseException {
        if(formulaStr == null || formulaStr.trim().length() == 0)
            return null;
        formulaStr = formulaStr.trim();
        if(!formulaStr.matches(CONDITION_KEY)){
            return  null;
        }
        return parse(formulaStr);
    }

    //OR解析
    private static FunctionExpr parse(String formulaStr) throws ParseException {
        if (formulaStr == null) return null;
        // Removes "OR(" (three characters) and the trailing ")", so "OR(a=1,b=2)" leaves
        // "a=1,b=2".
        formulaStr = formulaStr.substring(3, formulaStr.length() - 1);
        FunctionExpr expr = new FunctionExpr();
        expr.setFunctionName("OR");
        expr.setParams(Lists.newArrayListWithExpectedSize(2));
        int bracket = 0, brace = 0;
        int n = formulaStr.length();
        StringBuilder paramStr = new StringBuilder();
        ScriptParseUtils parse = new ScriptParseUtils();
        int i = 0;
        for (int p = 0; p < n; p++) {
            char ch = formulaStr.charAt(p);
            if (ch == '(') {
                bracket++;
            }
            if (ch == ')') {
                bracket--;
            }
            if (bracket < 0) {
                throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
            }
            // Nested calls keep their commas, because a separator counts only at depth zero.
            // "OR(AND(a,b),c)" splits into "AND(a,b)" and "c".
            if (bracket == 0 && ch == ',') {
                //单独提取条件语句内容，解析出具体语句的表达式信息
                if (paramStr.length() > 0) {
                    List<IExpress> list = parse.prase(paramStr.toString().trim());
                    expr.getParams().add(list.get(0));
                }
                i++;
                paramStr.setLength(0);
                continue;
            }
            paramStr.append(ch);
        }
        // OR(a) has no top-level comma and OR(a,b,c) has two, so both are rejected; only then is
        // the trailing piece parsed as the second param.
        if (i != 1) {
            throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
        }
        if (paramStr.length() > 0) {
            List<IExpress> list = parse.prase(paramStr.toString().trim());
            expr.getParams().add(list.get(0));
        }
        return expr;
    }
}
