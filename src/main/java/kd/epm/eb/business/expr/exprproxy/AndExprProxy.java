/*
 * Parses a two-argument AND call in formula text into a FunctionExpr named AND with the parsed
 * arguments as its params. check and get both go through get, which trims the text and returns
 * null when it is blank or does not match CONDITION_KEY. Otherwise parse splits the inner text at
 * commas outside parentheses and runs each piece through ScriptParseUtils.prase, keeping only the
 * first expression it yields. An unmatched closing parenthesis, or any top-level comma count other
 * than one, raises a localized parse error rather than returning null.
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
 * AND(A,B)
 *
 */
public class AndExprProxy {

    /**
     * Case-insensitive match of the whole trimmed text, which must start with AND( and end with ).
     * So "and(a,b)" passes, while "AND (a,b)" with a space does not.
     */
    public static final String CONDITION_KEY = "^(?i)AND\\(.*?\\)$";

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

    //And解析
    private static FunctionExpr parse(String formulaStr) throws ParseException {
        if (formulaStr == null) return null;
        // Drops the four characters of AND( and the final ), whatever their case, so
        // "AND(x>1,y<2)" becomes "x>1,y<2".
        formulaStr = formulaStr.substring(4, formulaStr.length() - 1);
        FunctionExpr expr = new FunctionExpr();
        expr.setFunctionName("AND");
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
            // A ) with no matching ( is rejected here. For example "AND(a)OR(b)" matches the
            // pattern but leaves "a)OR(b", which drives the depth below zero.
            if (bracket < 0) {
                throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
            }
            // Only commas at depth zero separate arguments, so in "AND(MAX(a,b),c)" the inner
            // comma stays in the first piece. An empty piece adds no parameter but still counts as
            // a separator.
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
        // Exactly one top-level comma is required, so both AND(a) and AND(a,b,c) fail. The text
        // after that comma is the second argument, parsed only once this check passes.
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
