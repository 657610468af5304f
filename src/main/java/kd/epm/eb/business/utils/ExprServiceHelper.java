/*
 * Builds an AccountExpr whose formulas come from the enabled business-rule records, each record's
 * content being split on semicolons into separate formula scripts. The first overload finds rules
 * through a report template's catalogs and orders them by catalog execution sequence, then by rule
 * execution sequence. The second overload takes rule ids directly. Both strip all whitespace with
 * replaceBlank before splitting, skip empty parts and parts starting with "agg(", and return null
 * when no formula remains.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.common.dao.formula.UserCreateFelExpress;
import kd.epm.eb.common.dao.formula.service.FelExpress;
import kd.epm.eb.common.enums.status.BizRuleStatusEnum;

public final class ExprServiceHelper {
	
	/**
	   * 根据报表模板查询自定义取数公式解析对象
	   * 
	   * @param templateId 报表模板id
	   * @param calcParams 计算成员
	   * @param otherQfilter 额外的公式体系过滤条件
	   * @return 公式解析对象,没有可用公式时返回null
	   */
	  public static AccountExpr loadFromReportAccExpr( Long templateId,
	      Map<String, Set<String>> calcParams, QFilter otherQfilter) {
	    AccountExpr expr = null;
	    // A template id of 0 or an empty member map returns null before any query runs.
	    if (templateId == null || templateId == 0 || calcParams == null || calcParams.isEmpty()) {
	      return expr;
	    }

	    // 查询公式体系
	    QFilter q1 = new QFilter("template", "=", templateId);
	    // The execseq ordering of this query fixes the catalog order that the nested loop below
	    // uses for the final formula order.
	    DynamicObjectCollection catalog = QueryServiceHelper.query("eb_brallocateentity",
	        "id,catalog.name,catalog.id catalogId", new QFilter[] { q1 ,otherQfilter}, "execseq");
	    // 没有设置公式,直接返回
	    if (catalog == null || catalog.size() < 1) {
	      return expr;
	    }
	    List<Long> catalogIds = new ArrayList<>( 16 );
	    for ( DynamicObject doj : catalog ){
	      catalogIds.add( doj.getLong( "catalogId" ) );
	    }
	    QFilter statusQfilter1 = new QFilter( "status","=","1");
	    QFilter catalogQfilter = new QFilter( "catalog", "in" , catalogIds );
	    //查询取数规则
	    DynamicObjectCollection result = QueryServiceHelper.query( "eb_bizruleentity",
	        "id,name,catalog.id catalogId ,generate,executeseq" , new QFilter[] { statusQfilter1, catalogQfilter }, "catalog.id,executeseq" );

	    LinkedList<String> ids = new LinkedList<>();
	    List<Long> userCreateIds = new ArrayList<>( 16 );

	    /*
	     * 获取公式和取数规则中id 根据catalogIds的执行顺序排序
	     * eg:
	     *         规则: A B  都有3个id   
	     *       体系: A B             
	     *      最终执行: A1 A2 A3 B1 B2 B3
	     */

	    for ( Long catalogId : catalogIds ){
	      // The outer loop follows catalog order and the inner loop follows the rule query's
	      // executeseq order, so ids lists rules catalog by catalog.
	      for ( DynamicObject doj : result ){

	        //属于同一个子体系
	        if ( catalogId.equals( doj.getLong( "catalogId" ) ) ) {
	          Long id = doj.getLong( "id" );
	          // Rules whose generate value equals this index are still added to ids but never get
	          // an expression, so the output loop drops them.
	          if(!BizRuleStatusEnum.ACCOUNT_RULE_FORMULA.index.equals(doj.getString("generate"))){
	            //取数规则
	            userCreateIds.add( id );
	          }
	          ids.add( String.valueOf( id ) );
	        }
	      }
	    }

	    DynamicObjectCollection bizRules = null;

	    QFilter statusQfilter = new QFilter("status","=","1");

	    if ( userCreateIds.size() > 0 ){
	      QFilter userCreateIdQfilter = new QFilter( "id", "in", userCreateIds );
	      bizRules = QueryServiceHelper.query( "eb_bizruleentity",
	          "id, name, number, model.id,model.number,content", new QFilter[] { userCreateIdQfilter ,statusQfilter} );
	    }

	    //存储所有取数规则
	    Map<String, FelExpress> expresz = new HashMap<>( 16 );

	    if ( bizRules != null ){
	      for ( DynamicObject bizRule : bizRules ){
	        //处理取数规则content 分号 分成多个公式
	        String script = bizRule.getString("content");
	        script = replaceBlank( script );
	        String [] formulas = script.split(";");
	        Long id = bizRule.getLong( "id" );
	        String name = bizRule.getString("name");
	        // The position is looked up by string id, because ids holds strings and later receives
	        // the "_p" suffixed entries.
	        int index = ids.indexOf( id.toString() );
	        int m = 1;
	        for ( int i = 0, len = formulas.length;i < len; i++ ){
	          script = formulas [ i ];
	          script = script.trim();
	          // Content such as "a=1;" splits into just ["a=1"], because split drops trailing
	          // empty strings. It therefore counts as a single formula and keeps the plain rule
	          // id.
	          if ( script.length() >= 1 && !script.startsWith( "agg(" )){
	            String idNew;
	            if ( formulas.length < 2 ){
	              //公式只有一个,那么不用新建
	              idNew = String.valueOf( id );
	            } else {
	              // For example, if rule 42 sits at index 3 with content "a=1;b=2", then "42_p1"
	              // is inserted at 4 and "42_p2" at 5. After the original entry is removed, the
	              // parts occupy the rule's former slot in order. m advances only for kept parts,
	              // so skipped agg parts leave no gaps.
	              idNew = String.valueOf( id ) + "_p" + m;
	              ids.add( index + m , idNew );
	              m++;
	            }
	            expresz.put( idNew, new UserCreateFelExpress(idNew, name,  true, bizRule.getLong("model.id") ,  bizRule.getString("model.number") , script ,true));
	          }
	        }
	        // Removing the original id after the inserts leaves the parts where the rule was. If
	        // every part was skipped, the rule vanishes from the order.
	        if ( formulas.length > 1){
	          ids.remove( index );
	        }
	      }
	    }
	    LinkedList<FelExpress> felExpresses = new LinkedList<>();

	    // Iterating ids rather than the map keeps the catalog and rule execution order in the
	    // resulting list.
	    for ( String s : ids ){
	      if ( expresz.get( s ) != null )
	        felExpresses.add( expresz.get( s ) );
	    }
	    if (felExpresses.size() < 1) {
	      return expr;
	    }

	    expr = new AccountExpr();
	    expr.addMembers(calcParams);
	    expr.setFormulas(felExpresses);
	    return expr;
	  }
	  private static String replaceBlank(String str) {

	    String dest = "";
	    if (str != null) {
	      // "\s*" also matches empty runs, but replaceAll still removes every whitespace
	      // character, including spaces inside formulas. Null input yields an empty string, which
	      // splits into one empty part that is then skipped.
	      Pattern p = Pattern.compile("\\s*|\t|\r|\n");
	      Matcher m = p.matcher(str);
	      dest = m.replaceAll("");
	    }
	    return dest;
	  }

	  /**
	   * Formula order follows the query result rather than the order of the given list. Every part
	   * of a rule reuses the rule's own id, and the expressions are built with false as the last
	   * argument.
	   */
	  public static AccountExpr loadFromReportAccExpr( List<Long> bizRuleId,
	      Map<String, Set<String>> calcParams) {
	    AccountExpr expr = null;
	    if (bizRuleId == null || bizRuleId.isEmpty()) {
	      return expr;
	    }

	    QFilter q1 = new QFilter("id", "in", bizRuleId);

	    QFilter statusQfilter = new QFilter("status","=","1");
	    //只查询启用的取数规则
	    DynamicObjectCollection bizRules = QueryServiceHelper.query( "eb_bizruleentity",
	        "id, name, number, model.id,model.number,content", new QFilter[] { q1 ,statusQfilter} );

	    LinkedList<FelExpress> felExpresses = new LinkedList<>();

	    if ( bizRules != null ){
	      for ( DynamicObject bizRule : bizRules ){
	        String script = bizRule.getString("content");
	        script = replaceBlank( script );
	        String [] formulas = script.split(";");
	        String name = bizRule.getString("name");
	        String id = bizRule.getString("id");
	        for ( int i = 0, len = formulas.length;i < len; i++ ){
	          script = formulas [ i ];
	          script = script.trim();
	          if ( script.length() >= 1  && !script.startsWith( "agg(" ) ) {
	            UserCreateFelExpress userCreateFelExpress = new UserCreateFelExpress(id , name,  true, bizRule.getLong("model.id") ,  bizRule.getString("model.number") , script ,false);

	            felExpresses.add(userCreateFelExpress);
	          }
	        }
	      }
	    }
	    // Null is returned when every rule was disabled or contained only empty or agg parts.
	    if ( felExpresses.size() < 1 ) {
	      return expr;
	    }
	    expr = new AccountExpr();
	    expr.addMembers( calcParams );
	    expr.setFormulas( felExpresses );
	    return expr;
	  }	
}
