/*
 * Builds member-reference records for version-copy records and saves them all in one batch through
 * the inherited saveQuote. For each record it reads the model, the business model, the source and
 * target versions, the per-dimension member selections stored as JSON, and two audit-trail entry
 * collections. Each of these becomes a MemberQuoteDao tagged with the VersionCopy resource and the
 * record's id. The model cache and dimension map are shared across loop iterations and reloaded
 * only when the model changes.
 */
package kd.epm.eb.business.quote.utils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

public class VersionCopyQuoteUtils extends BaseQuoteUtils
{
	public VersionCopyQuoteUtils() {
		super();
	}

	/**
	 * Returns a new instance on each call, so no state is shared between callers.
	 */
	public static VersionCopyQuoteUtils get(){
		return new VersionCopyQuoteUtils();
	}


	/**
	 * 保存
	 * @param objects
	 */
	public void saveMemberQuote(DynamicObject[] objects){

		// Null or empty input returns before any save, so saveQuote is never reached with nothing
		// collected.
		if(objects == null || objects.length == 0){
			return;
		}

		List<MemberQuoteDao> quotes = new LinkedList<>();

		Set<Long> memberIds = new LinkedHashSet<>();

		IModelCacheHelper modelCache = null;

		Long resourceId;

		Map<String, Dimension> dimensionMap = null;

		for (DynamicObject versionCopy : objects) {

			resourceId = versionCopy.getLong("id");

			// 模型
			Long modelId = versionCopy.getLong("model_id");
			// Records without a model are skipped entirely, and no references are built for them.
			if(IDUtils.isNull(modelId)){
				continue;
			}
			// Compares against the cached model's id, so for records with model ids 10, 10, 20 the
			// cache is loaded twice rather than three times.
			if(modelCache == null || modelId.compareTo(modelCache.getModelobj().getId()) != 0){
				modelCache = ModelCacheContext.getOrCreate(modelId);
				dimensionMap = modelCache.getDimensionMap();
			}
			// 业务模型
			DynamicObject object = versionCopy.getDynamicObject("businessmodel");
			Long busModelId = object != null ? object.getLong("id") : null;

			if(IDUtils.isNotNull(busModelId)){
				// The business model is recorded as the referenced member itself, with zero for
				// both business model and dimension ids.
				quotes.add(new MemberQuoteDao(modelId, 0L, 0L, busModelId, MemberTypeEnum.BUSINESS_MODEL, MemberQuoteResourceEnum.VersionCopy, resourceId));
			}

			// 源版本
			object = versionCopy.getDynamicObject("srcversion");
			if(object != null){
				Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
				if(dimension != null){
					quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), object.getLong("id"), MemberQuoteResourceEnum.VersionCopy, resourceId));
				}
			}

			// 目标版本
			object = versionCopy.getDynamicObject("tarversion");
			if(object != null){
				Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
				if(dimension != null){
					// Source and target versions both reference the Version dimension, so a copy
					// within one version yields two records with the same member.
					quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), object.getLong("id"), MemberQuoteResourceEnum.VersionCopy, resourceId));
				}
			}

			// 维度成员选择
			String dimmemberjson = versionCopy.getString("dimmemberjson");
			if(StringUtils.isNotEmpty(dimmemberjson)){
				List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
				if(CollectionUtils.isNotEmpty(versionCopyConditionDtos)){
					for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
						// Selections whose dimension number is not in the current model's
						// dimension map are dropped without error.
						Dimension dimension = dimensionMap.get(versionCopyConditionDto.getDimNumber());
						if(dimension != null){
							List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
							// Each condition id is converted to Long, and all selected members of
							// one dimension go into a single record.
							List<Long> collect = conditions.stream().map(x -> IDUtils.toLong(x.getId())).collect(Collectors.toList());
							quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), collect, MemberQuoteResourceEnum.VersionCopy, resourceId));
						}
					}
				}
			}

			DynamicObjectCollection entries = versionCopy.getDynamicObjectCollection("ent_srctrial");
			if(entries != null && !entries.isEmpty()){
				// The set is reused across records and both entry collections, so it is cleared
				// before each fill; LinkedHashSet drops repeated ids and keeps entry order.
				memberIds.clear();
				for (DynamicObject sat : entries) {
					memberIds.add(sat.getLong("id"));
				}
				Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
				if(dimension != null){
					quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), memberIds, MemberQuoteResourceEnum.VersionCopy, resourceId));
				}
			}

			// Target-side audit-trail entries follow the same path as the source-side ones.
			entries = versionCopy.getDynamicObjectCollection("ent_tartrial");
			if(entries != null && !entries.isEmpty()){
				memberIds.clear();
				for (DynamicObject dat : entries) {
					memberIds.add(dat.getLong("id"));
				}
				Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
				if(dimension != null){
					quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), memberIds, MemberQuoteResourceEnum.VersionCopy, resourceId));
				}
			}
		}

		// A single save covers the references collected from every input object.
		this.saveQuote(quotes);
	}

}
