/*
 * Stores which dimensions of a model are under permission control, as one "!"-separated string of
 * dimension numbers in a single record per model, and registers member references for them.
 * savePermControlDim updates or creates that record and saves it. updateQuote then resolves each
 * number through the model cache and sends one quote per matched dimension to the
 * MemberQuoteService through a dispatched call. prePermControlDim seeds the Entity dimension as
 * the default.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.StringUtils;

public class PermControlDimUtil {


	/**
	 * Separator between dimension numbers in the stored string; as a split pattern, "!" matches
	 * literally.
	 */
	private static final String SIGN_01 = "!";

	public static List<Dimension> getPermControlDim(Long modelId){
		return DimMembPermUtil.getPermControlDim(modelId);
	}


	public static void savePermControlDim(Long modelId,String permControlDimNums){
		DynamicObject permControlDim = BusinessDataServiceHelper.loadSingle("eb_permcontroldim",
				"permcontroldim", new QFilter("model","=",modelId).toArray());
		// No record for the model yet, so a new one is created with a generated global id.
		if (permControlDim == null) {
			permControlDim= getNewDynamicObject("eb_permcontroldim");
			permControlDim.set("id", DB.genGlobalLongId());
			permControlDim.set("model", modelId);
		}
		permControlDim.set("permcontroldim", permControlDimNums);
		SaveServiceHelper.save(new DynamicObject[]{permControlDim});
		// The record id becomes the resource id of each quote, tying the references to this
		// setting.
		updateQuote(modelId,permControlDim.getLong("id"),permControlDimNums);
	}

	private static void updateQuote(Long modelId,Long id,String permControlDimNums) {
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		// An empty string is still saved, but no quotes are sent.
		if(StringUtils.isEmpty(permControlDimNums)){
			return;
		}
		// E.g. "Entity!Account" gives two numbers; numbers not found in the model cache are
		// skipped.
		String[] dimNumbers = permControlDimNums.split(SIGN_01);
		if(dimNumbers.length < 1){
			return;
		}
		List<Dimension> dimensions = new ArrayList<>(10);
		for(String dimNumber : dimNumbers){
			Dimension dimension = orCreate.getDimension(dimNumber);
			if(dimension != null){
				dimensions.add(dimension);
			}
		}
		List<MemberQuoteDao> quotes = getQuotes(dimensions, modelId, id);
		if(quotes.size() > 0){
			// The remote save is made only when at least one quote was built.
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
		}
	}

	private static List<MemberQuoteDao> getQuotes(List<Dimension> dimensions,
												  Long modelId, Long resourceId) {
		List<MemberQuoteDao> quotes = new ArrayList<>(16);
		for(Dimension dimension : dimensions){
			Long dimensionId = dimension.getId();
			// Dimensions whose lookup of a member by the dimension's own number returns null get
			// no quote.
			Member member = dimension.getMember(0L, dimension.getNumber());
			if(member == null){
				continue;
			}
			quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId, member.getId(),
					MemberQuoteResourceEnum.PermControlDim, resourceId));
		}
		return quotes;
	}


	/**
	 * 权限管控维度默认实体维
	 * @param modelId
	 */
	public static void prePermControlDim(Long modelId) {
		savePermControlDim(modelId,SysDimensionEnum.Entity.getNumber());
	}



	private static DynamicObject getNewDynamicObject(String entity){
		return BusinessDataServiceHelper.newDynamicObject(entity);
	}
}
