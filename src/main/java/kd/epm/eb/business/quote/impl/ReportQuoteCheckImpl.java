/*
 * Finds which templates reference a set of entity members for a given model and org view, and
 * returns a map from org id to template ids. Two sources feed the same map. The first is the
 * template assignments of the schemes assigned to the model in that view, with each org range
 * expanded through the model cache and excluded members removed. The second is task process
 * records whose org is one of the requested members. Both sources add to one set per org, so a
 * template found twice is kept once.
 */
package kd.epm.eb.business.quote.impl;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.ICustomQuoteCheck;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.jetbrains.annotations.NotNull;

public class ReportQuoteCheckImpl implements ICustomQuoteCheck {

	/**
	 * The check parameters are not used; only the model, view and member ids from checkQuote drive
	 * the lookup.
	 */
	@Override
	public Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam){
    	//汇报方案 - 模板
    	return getResourceMap(checkQuote.getModelId(), checkQuote.getViewId(), checkQuote.getMemberIds());
   }
   
   /**
    * Scheme-based templates are collected first, then task process templates are added to the same
    * map; an empty map means no reference was found.
    */
   public Map<Long, Set<Long>> getResourceMap(Long modelId, Long viewId, Set<Long> memberIds) {
	   Map<Long, Set<Long>> memberMap = Maps.newHashMap();
	   
	   //获取模板协同方案
	   getSchemeResourceMap(modelId, viewId, memberIds, memberMap);
	   
	   //汇报任务实例 taskProcess
	   getTaskRptQuote(viewId, memberIds, memberMap);

       return memberMap;
   }
   
   private void getSchemeResourceMap(Long modelId, Long viewId, Set<Long> memeberIds, Map<Long, Set<Long>> memberMap) {
	   // With no model or no members there is nothing to match, so the map is left as it is.
	   if(IDUtils.isNull(modelId) || CollectionUtils.isEmpty(memeberIds)) {
		   return;
	   }
	   QFilter qFilter = new QFilter("model", "=", modelId);
	   qFilter.and("scheme.orgview.id", "=", viewId);
	   DynamicObject[] query = BusinessDataServiceHelper.load(
				"eb_schemeassign", "scheme.id as id",
				new QFilter[] { qFilter });
	   
	   if (query != null && query.length > 0) {
		   // Scheme ids are deduplicated before they are used to filter the template assignments.
		   Set<Long> schemeIds = Arrays.stream(query).map(x -> x.getLong("scheme.id")).collect(Collectors.toSet());
		   QFilter schemeFilter = new QFilter("scheme.id", "in", schemeIds);

		   DynamicObjectCollection templateOrgs = QueryServiceHelper.query("eb_templateorg",
				   "id,template.id,org.id,orgrange,templatetype,applytemplate.id", new QFilter[] { schemeFilter });
		   if (templateOrgs != null && templateOrgs.size() > 0) {
			   // The assignment record ids are used to fetch the entity members excluded from each
			   // record.
			   List<Object> recordIdList = (List) templateOrgs.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
			   //获取排除成员
			   Map<Long,Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);

			   IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
			   for (DynamicObject dynamicObject : templateOrgs) {
				   int rangetype = dynamicObject.getInt("orgrange");
				   long org = dynamicObject.getLong("org.id");
				   String templatetype = dynamicObject.getString("templatetype");
				   // Template type 0 uses template.id; any other type uses applytemplate.id.
				   Long templateId = "0".equals(templatetype) ? dynamicObject.getLong("template.id") : dynamicObject.getLong("applytemplate.id");
				   
				   // An assignment that covers only its own org matches when that org is one of
				   // the requested members.
				   if (rangetype == RangeEnum.ONLY.getIndex()) {
					   if (memeberIds.contains(org)) {
						   Set<Long> set = memberMap.computeIfAbsent(org, k -> new HashSet<>());
						   set.add(templateId);
					   }
					   continue;
				   }

				   // Other range types resolve the org to its entity member in this view and
				   // expand it by the range type; an org the cache cannot find is ignored.
				   Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId,Long.valueOf(org));
				   if(member != null) {
					   List<Member> entityMembers = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, member.getNumber(), rangetype);
					   Set<Long> memberIdSet = entityMembers.stream().map(x -> x.getId()).collect(Collectors.toSet());
					   //模板协同的排除成员	   
					   Set<Long> deleteSet = recordDeleteEntity.get(dynamicObject.getLong("id"));
					   if(CollectionUtils.isNotEmpty(deleteSet)) {
						   memberIdSet.removeAll(deleteSet);
					   }

					   // The key is the assigned org, not the matched member: for example, org 100
					   // whose range expands to 101 and 102, with requested members {102}, gives
					   // 100 -> {templateId}.
					   if(CollectionUtils.isNotEmpty(memberIdSet) && !Collections.disjoint(memeberIds, memberIdSet)){
						   Set<Long> set = memberMap.computeIfAbsent(org, k -> new HashSet<>());
						   set.add(templateId);
					   }
				   }
			   }
		   }

	   }
   }

   /**
    * Adds the template of each task process in this view whose org is among the members, keyed by
    * that org; unlike the scheme lookup, it does not depend on the model id.
    */
   private void getTaskRptQuote(Long viewId, Set<Long> memberIds, Map<Long, Set<Long>> memberMap){
	   // 非空判断
	   if (CollectionUtils.isEmpty(memberIds)) {
		   return;
	   }
		QFilter viewFilter = new QFilter("orgview", "=", viewId);
	   	QFilter orgFilter = new QFilter("org", "in", memberIds);
	   	DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_taskprocess",
	   		"org,template", new QFilter[]{viewFilter,orgFilter});
	   for(DynamicObject dynamicObject : dynamicObjects){
		   Set<Long> templateIds = memberMap.computeIfAbsent(dynamicObject.getLong("org"), v -> new HashSet<>(16));
		   templateIds.add(dynamicObject.getLong("template"));
	   }
   }
   
}
