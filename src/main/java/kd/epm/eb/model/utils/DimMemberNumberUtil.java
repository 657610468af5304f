/*
 * Produces member numbers for a dimension from the platform code rule and validates hand-entered
 * numbers. getCodeNumber builds an unsaved member object carrying dimension, model, parent and
 * creator, so the code rule can draw on those values. It then either reads a number once or draws
 * new ones until one does not clash with the existing members. doCheck is independent and returns
 * an error message or null.
 */
package kd.epm.eb.model.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.pojo.NumberTipTypeEnum;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class DimMemberNumberUtil {

	/**
	 * 根据指定缓存模型和维度及父节点，获取成员编码
	 */
	public static String getCodeNumber(IModelCacheHelper modelCacheHelper,String dimnumber, DynamicObject parent, boolean onlyRead){
		Dimension dimension = modelCacheHelper.getDimension(dimnumber);
		// A missing dimension, or one without a member entity, yields null rather than a number.
		if(dimension == null){
			return null;
		}
		String entityId = dimension.getMemberModel();
		if(StringUtils.isEmpty(entityId)){
			return null;
		}
		DynamicObject memberDy = BusinessDataServiceHelper.newDynamicObject(entityId);
		DynamicObject dimensionDy = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
		dimensionDy.set("number", dimnumber);
		dimensionDy.set("name", dimension.getName());
		memberDy.set("dimension", dimensionDy);
		DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(modelCacheHelper.getModelobj().getId(), "epm_model");
		memberDy.set("model", modelDy);
		if(parent==null){
			memberDy.set("parent", 0);
		}else{
			// The parent is reloaded from the member entity by its primary key, so only its key
			// needs to be present on the passed object.
			parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),entityId);
			memberDy.set("parent", parent);
		}
		DynamicObject creatorDy = BusinessDataServiceHelper.loadSingleFromCache(UserUtils.getUserId(), "bos_user");
		memberDy.set("creator", creatorDy);
		String number = null;
		// 判断是否只是读取显示编码
		if(!onlyRead){
			QFBuilder builder = new QFBuilder();
			builder.add("model", "=", modelCacheHelper.getModelobj().getId());
			builder.add("dimension", "=", dimension.getId());
			DynamicObjectCollection members = QueryServiceHelper.query(entityId, "id,number", builder.toArray());
			int count = 0;
			// Existing numbers of this model and dimension are queried once before the loop, and
			// each drawn number is compared against them ignoring case, e.g. "A001" clashes with
			// "a001". A null from the code rule ends the call with null, and after 10000 draws the
			// loop stops and returns the last number as is.
			while (number== null || !checkNumberOnly(members,number)) {
				number = CodeRuleServiceHelper.getNumber(entityId, memberDy, null);
				if (number == null) {
					return number;
				}
				if (++count >= 10000) {
					break;
				}
			}
		} else {
			// When onlyRead is true the code rule is read once, with no uniqueness check against
			// existing members.
			number = CodeRuleServiceHelper.readNumber(entityId, memberDy, null);
		}
		return number;
	}
	
	private static boolean checkNumberOnly(DynamicObjectCollection members,String newNumber) {
		boolean isOnly = true;
		for (DynamicObject dy : members) {
			if (newNumber.equalsIgnoreCase(dy.getString("number"))) {
				isOnly = false;
				break;
			}
		}
		return isOnly;
	}
	
	/**
	 * 校验编码合理性，不通过返回提示消息
	 */
	public static String doCheck(String newnumber){
		// 编码合理性校验：须通过编码规则校验，且不能与以下保留字相同（不区分大小写）：OTHER、ALL、NONE、NULL
		if (!NumberCheckUtils.checkNumber(newnumber) || newnumber.equalsIgnoreCase("other") || newnumber.equalsIgnoreCase("all") 
				|| newnumber.equalsIgnoreCase("none") || newnumber.equalsIgnoreCase("null")) {
			// The message is the rejected number, a colon, then the code-rule hint text; a null
			// return means the number passed.
			StringBuilder msgSb = new StringBuilder();
			msgSb.append(newnumber);
			msgSb.append(":");
			msgSb.append(NumberCheckUtils.getNumberTipString(NumberTipTypeEnum.CODE, false, false));
			return msgSb.toString();
		}
		return null;
	}
}
