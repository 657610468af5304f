/*
 * Parses IF(A,B,C) formula text into a ConditionExpr whose condition, left and right parts are
 * parsed by ScriptParseUtils. get trims the text and returns null when it is blank or does not
 * start with IF( and end with ). check just reports whether get produced an expression. parse
 * walks the inner text and cuts it at commas that sit outside parentheses. The first piece becomes
 * the condition, the second the lefts and the last the rights. Any shape other than three
 * comma-separated parts raises a parse error.
 */
package kd.epm.eb.business.expr.exprproxy;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;

/**
 * 条件语句代理
 *   IF(A,B,C)  ---->A?B:C
 * 
 */
public class ConditionExpr2Proxy extends AbstractProxy{
	
	public static final String CONDITION_KEY = "^(?i)IF\\(.*?\\)$";	
    
	
    public static boolean check(String formulaStr)throws ParseException{
    	ConditionExpr expr = get(formulaStr);
		return expr!=null;
	}

    
    public static ConditionExpr get(String formulaStr)throws ParseException {
       if(formulaStr == null || formulaStr.trim().length() == 0)
    	   return null;
       formulaStr = formulaStr.trim();
	   if(!formulaStr.matches(CONDITION_KEY)){
		   return  null;
	   }
	   return parse(formulaStr);
	}
	
	//条件语句解析
	private static ConditionExpr parse(String formulaStr) throws ParseException {
		if(formulaStr == null)  return null;
		//去掉if和最后的括号
		formulaStr = formulaStr.substring(3,formulaStr.length()-1);
		ConditionExpr conexpr = new ConditionExpr();
		int bracket = 0,brace = 0;
		int n = formulaStr.length();
		StringBuilder conditionStr = new StringBuilder();
		ScriptParseUtils parse = new ScriptParseUtils();
		int i = 0;
		for (int p = 0; p < n; p++) {
			char ch = formulaStr.charAt(p);
			if(ch == '('){
	    		bracket++;
	    	}
	    	if(ch == ')'){
	    		bracket--;
	    	}
	    	if(bracket<0){
		    	throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
	    	}
			if(bracket == 0 && ch == ','){
				//单独提取条件语句内容，解析出具体语句的表达式信息
				if(conditionStr.length()>0){
	    			List<IExpress> list = parse.prase(conditionStr.toString().trim());
	    			// Piece 0 keeps only the first parsed expression as the condition, and an
	    			// empty parse result leaves it unset. Piece 1 keeps the whole parsed list as
	    			// the lefts.
	    			if(i == 0){
	    				//条件语句
	    				if(list != null && !list.isEmpty())
	    					conexpr.setCondition(list.get(0));
	    			}else{
	    				// With a non-empty piece before a third top-level comma, i is already 2.
	    				// For example IF(a,b,c,d) fails here, before the final count check.
	    				if(i != 1)
	    					throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
	    				if(list == null || list.isEmpty())
		    				throw new ParseException("error left express : "+conditionStr);
	    				//条件为真执行语句
	    				conexpr.setLefts(list);
	    			}
				}
				i++;
				conditionStr.setLength(0);
				continue;
			}
			conditionStr.append(ch);
		}
		// Exactly two top-level commas must have been seen. The remaining text is the false
		// branch; if it is blank, the rights stay unset without an error.
		if(i!=2){
			throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(ResManager.loadKDString("业务规则表达式解析错误，请检查。", "ConditionProxy_0", "epm-eb-olap", new Object[0]));
		}
		if(conditionStr.length()>0){
			List<IExpress> list = parse.prase(conditionStr.toString().trim());
			if(list == null || list.isEmpty())
				throw new ParseException("error right express : "+conditionStr);
			conexpr.setRights(list);
		}
		return conexpr;
	}

}
