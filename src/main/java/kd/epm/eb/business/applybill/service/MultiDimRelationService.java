/*
 * Builds, for an apply bill's entry templates, the multi-dimension linkage schemes referenced by
 * its relation-dimension columns. getMultiDimRelationList walks every entry's columns and loads
 * each referenced scheme definition from the cache. It resolves each scheme dimension to a column
 * key with getDimensionColumnKey, then reads the scheme's active member combinations with
 * getMultiDimRelationColumns and groups them into items. The service keeps no per-call state;
 * everything found is gathered into the domain object it returns.
 */
package kd.epm.eb.business.applybill.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationColumn;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;

/**
 * @className: MultiDimRelationService
 * @description:维度联动方案算法
 */
public class MultiDimRelationService {
	private MultiDimRelationService() {
	}

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to obtain the
	 * service, and it returns this same object every time.
	 */
	private static final MultiDimRelationService INSTANCE = new MultiDimRelationService();

	public static MultiDimRelationService getInstance() {
		return INSTANCE;
	}

	/**
	 * 获取多维联动方案列表
	 * @param bgApplyENtryInfo 申报单数据信息dto
	 * @param modelId 模型id
	 * @return 多维维度联动方案列表
	 */
	public BillAllMultiRelationDomain getMultiDimRelationList(BgApplyENtryInfo bgApplyENtryInfo, Long modelId) {
		BillAllMultiRelationDomain billAllMultiRelation = new BillAllMultiRelationDomain();
		// A null bill yields the newly constructed domain, returned before the scheme list, key
		// lists and scheme map are attached to it.
		if (bgApplyENtryInfo == null) {
			return billAllMultiRelation;
		}
		Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
		// Columns are indexed by entry key so that an entry whose key starts with "biz" can look
		// up the columns of its paired entry, whose key is the same string with "biz" removed (for
		// example "bizentry" reads from "entry").
		Map<String, List<BaseColumn>> entryconfiginfo = new HashMap<>(16);
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			entryconfiginfo.put(entry.getKey(), entry.getValue().getEntryColumns());
		}
		List<MultiDimRelationScheme> schemeList = new ArrayList<>(16);
		List<String> mainRelationColumnKeyList = new ArrayList<>(16);
		List<String> relationColumnKeyList = new ArrayList<>(16);
		Map<String, MultiDimRelationScheme> schemeMap = new HashMap<>(16);
		// The model cache supplies, per entry, the dimension view ids of the entry's dataset, and
		// the members used below to decide leaf status.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		billAllMultiRelation.setBillAllMultiDimMainColumnRelation(schemeList);
		billAllMultiRelation.setMainRelationColumnKeyList(mainRelationColumnKeyList);
		billAllMultiRelation.setRelationColumnKeyList(relationColumnKeyList);
		billAllMultiRelation.setSchemeMap(schemeMap);
		for (Map.Entry<String, List<BaseColumn>> next : entryconfiginfo.entrySet()) {
			String mapKey = next.getKey();
			List<BaseColumn> list = next.getValue();
			EntryTemplateConfig templateConfig = entryTemplateConfig.get(mapKey);
			Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
			for (BaseColumn column : list) {
				ColumnEnum type = column.getType();
				// Type value 4 is what permits the cast to RelationDimensionColumn below; of those
				// columns, only ones whose relation type is the multi-dimension scheme entity are
				// handled.
				int value = type.getValue();
				//只处理维度关联列
				if (value != 4) {
					continue;
				}
				RelationDimensionColumn column4 = (RelationDimensionColumn) column;
				String dimensionrelationidtype = column4.getDimensionrelationidtype();
				if (!StringUtils.equals(dimensionrelationidtype, "epm_multidimrelation")) {
					continue;
				}
				//多维维度关联方案id
				long dimensionBussSchemeId = column4.getDimensionBussSchemeId();
				//从缓存中获取多维方案数据
				DynamicObject multiDimRelationSchemeObj = getMultiDimRelationScheme(dimensionBussSchemeId);
				// A scheme id that the cache cannot resolve is skipped without error.
				if (multiDimRelationSchemeObj == null) {
					continue;
				}
				//方案关联维度
				DynamicObjectCollection schemeDimCollection = multiDimRelationSchemeObj.getDynamicObjectCollection("entryentity");
				// Stays empty if no scheme dimension is flagged as main, so every member with a
				// non-empty dimension number is then filed as a relation member.
				String mainDim = "";
				Map<String, Long> dimNumberIdMap = new HashMap<>(16);
				Map<String, String> dimKeyMap = new HashMap<>(16);
				for (DynamicObject dynamicObject : schemeDimCollection) {
					String dimNumber = dynamicObject.getDynamicObject("dimension").getString("number");
					String isMainDim = dynamicObject.getString("ismaindim");
					long dimensionId = dynamicObject.getLong("dimension_id");
					dimNumberIdMap.put(dimNumber, dimensionId);
					// The key is first searched in this entry's own columns. For the main
					// dimension that result is kept, while other dimensions of a "biz" entry are
					// searched again in the paired entry's columns.
					String relationDimKey = getDimensionColumnKey(list, dimensionId);
					if (StringUtils.equals("1", isMainDim)) {
						mainDim = dimNumber;
					} else if (mapKey.startsWith("biz")) {
						List<BaseColumn> bizList = entryconfiginfo.get(mapKey.replace("biz", ""));
						relationDimKey = getDimensionColumnKey(bizList, dimensionId);
					}
					// Every scheme dimension must map to a column; otherwise the whole call fails
					// with a business exception naming the dimension number.
					if (StringUtils.isEmpty(relationDimKey)) {
						throw new KDBizException(ResManager.loadResFormat("“%1”维度在此申报单找不到对应的列。", "MultiDimRelationService_0"
								, "epm-eb-formplugin", dimNumber));
					}
					dimKeyMap.put(dimNumber, relationDimKey);
				}
				// Each returned row is one dimension member of one relation record, and rows
				// sharing the same id belong to the same record.
				List<MultiDimRelationColumn> multiDimRelationColumns = getMultiDimRelationColumns(modelId, dimensionBussSchemeId);
				// One scheme object per relation column; the entry key maps to the latest one.
				MultiDimRelationScheme multiDimRelationScheme = new MultiDimRelationScheme();
				schemeMap.put(mapKey, multiDimRelationScheme);
				List<MultiDimRelationItem> dimRelationItems = new ArrayList<>(16);
				multiDimRelationScheme.setMultiDimRelationSchemeId(dimensionBussSchemeId);
				multiDimRelationScheme.setDimNumberIdMap(dimNumberIdMap);
				// Rows are grouped by record id into one item each. For example, rows (7, main
				// dim, M1), (7, other dim, A1), (8, main dim, M2), (8, other dim, A2) give two
				// items: 7 with main member M1 and relation member A1, and 8 with M2 and A2.
				Map<Long, MultiDimRelationItem> relationItemMap = new HashMap<>(1024);
				for (MultiDimRelationColumn multiDimRelationColumn : multiDimRelationColumns) {
					Long id = multiDimRelationColumn.getId();
					MultiDimRelationItem multiDimRelationItem = relationItemMap.computeIfAbsent(id, k -> new MultiDimRelationItem());
					String dimNumber = multiDimRelationColumn.getDimensionNumber();
					Long dimensionId = dimNumberIdMap.get(dimNumber);
					Long memberId = multiDimRelationColumn.getDimensionMemberId();
					String dimensionMemberNumber = multiDimRelationColumn.getDimensionMemberNumber();
					// The member is looked up under the view that the entry's dataset uses for
					// that dimension; a member missing from the cache is treated as a leaf.
					Member memberOnCache = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberId);
					String relationDimKey = dimKeyMap.get(dimNumber);
					MultiDimRelationMember relationDimMember = new MultiDimRelationMember();
					relationDimMember.setDimId(dimensionId);
					relationDimMember.setDimNumber(dimNumber);
					relationDimMember.setDimColumnKey(relationDimKey);
					relationDimMember.setDimMemberId(memberId);
					relationDimMember.setDimMemberNumber(dimensionMemberNumber);
					relationDimMember.setLeaf(memberOnCache == null ? true : memberOnCache.isLeaf());
					// Column keys enter the shared key lists only once each, so several schemes or
					// items using the same column contribute a single key.
					if (StringUtils.equals(mainDim, dimNumber)) {
						multiDimRelationScheme.setMainDimColumnKey(relationDimKey);
						if (!mainRelationColumnKeyList.contains(relationDimKey)) {
							mainRelationColumnKeyList.add(relationDimKey);
						}
						multiDimRelationItem.setMainDimMember(relationDimMember);
					} else {
						if (!relationColumnKeyList.contains(relationDimKey)) {
							relationColumnKeyList.add(relationDimKey);
						}
						multiDimRelationItem.addRelationDimMember(relationDimMember);
					}
				}
				// Items follow the HashMap's iteration order of record ids, not the order of the
				// query rows.
				dimRelationItems.addAll(relationItemMap.values());
				multiDimRelationScheme.setDimRelationItems(dimRelationItems);
				schemeList.add(multiDimRelationScheme);
			}
		}
		return billAllMultiRelation;
	}

	/**
	 * 根据多维方案id从缓存中获取数据
	 * @param pkId 方案id
	 * @return 动态明细
	 */
	private DynamicObject getMultiDimRelationScheme(Long pkId) {
		// Reads the scheme from the platform's business-data cache by primary key and entity name.
		return BusinessDataServiceHelper.loadSingleFromCache(pkId, "epm_multidimrelation");
	}

	/**
	 * 获取多维维度联动方案数据
	 * @param modelId 模型id
	 * @param schemeId 方案id
	 * @return 多维维度联动方案列表
	 */
	private List<MultiDimRelationColumn> getMultiDimRelationColumns(Long modelId, Long schemeId) {
		List<MultiDimRelationColumn> relationDtos = new ArrayList<>(16);
		// Joins each relation header to its member detail rows, keeping only headers of the given
		// scheme and model whose status is '1'. The scheme id and model id are bound as the two
		// parameters in that order.
		String sql = "select a.fid id, a.frelationid as relationid, b.FDIMENSION dimensionnumber, b.fmembernum membernum, b.fmemberid memberid from " +
				"t_eb_multidimmemrelation a, t_eb_multidimmemrel_d b where a.fid = b.fid and a.FRELATIONID = ? and a.FMODELID= ? and a.fstatus= '1'";
		Object[] params = new Object[]{schemeId, modelId};
		// try-with-resources closes the DataSet even if reading a row fails; a null DataSet yields
		// an empty list.
		try (DataSet ds = DB.queryDataSet("queryMultiDimRelation", DBRoute.of("epm"), sql, params)) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				MultiDimRelationColumn multiDimRelationColumn = new MultiDimRelationColumn();
				Long id = row.getLong("id");
				String dimensionnumber = row.getString("dimensionnumber");
				String membernum = row.getString("membernum");
				Long memberid = row.getLong("memberid");
				Long relationid = row.getLong("relationid");
				multiDimRelationColumn.setId(id);
				multiDimRelationColumn.setDimensionMemberId(memberid);
				multiDimRelationColumn.setDimensionMemberNumber(membernum);
				multiDimRelationColumn.setDimensionNumber(dimensionnumber);
				multiDimRelationColumn.setRelationId(relationid);
				relationDtos.add(multiDimRelationColumn);
			}
		}
		return relationDtos;
	}

	/**
	 * 获取多维联动方案维度列编码
	 * @param list 列字段列表
	 * @param relationDimensionId 联动方案维度id
	 * @return 维度列编码
	 */
	private String getDimensionColumnKey(List<BaseColumn> list, long relationDimensionId) {
		// Returns the key of the first column, in list order, whose dimension id matches. Only
		// type values 1, 4 and 11 are checked, cast to DimensionColumn, RelationDimensionColumn
		// and RowDimensionColumn respectively; all other column types are ignored.
		for (BaseColumn column : list) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			int value = type.getValue();
			switch (value) {
				case 1:
					DimensionColumn column1 = (DimensionColumn) column;
					long dimensionId = column1.getDimensionId();
					if (relationDimensionId == dimensionId) {
						return key;
					}
					break;
				case 4:
					RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
					long relationDimensionColumnDimensionId = relationDimensionColumn.getDimensionId();
					if (relationDimensionId == relationDimensionColumnDimensionId) {
						return key;
					}
					break;
				case 11:
					RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) column;
					long rowDimensionColumnId = rowDimensionColumn.getDimensionId();
					if (relationDimensionId == rowDimensionColumnId) {
						return key;
					}
					break;
				default:
			}
		}
		// An empty string means no column matched, which the caller turns into a business
		// exception.
		return "";
	}
}
