package kd.epm.eb.business.applybill.util;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.ConvertUtils;

public class BgApplyBillUtils {

	private static final Log log = LogFactory.getLog(BgApplyBillUtils.class);



	/**
	 * 非明细数据：按每行的维度成员查询模型数，返回每行聚合列的数据
	 *
	 * @param templateConfig 模板配置
	 * @param noDetailMembers 行号 -> (baseDataKey -> 维度成员编码)
	 * @param allAggColumnKeys 聚合列的key
	 * @return 行号 -> (聚合列key -> 数据)
	 */
	public Map<Integer, Map<String, BigDecimal>> getOlapDataForNoDetail(EntryTemplateConfig templateConfig, Map<Integer, Map<String, String>> noDetailMembers, Set<String> allAggColumnKeys) {
		// A null or empty row map returns an empty mutable map, so callers can add to the result
		// without a null check.
		if (noDetailMembers == null || noDetailMembers.isEmpty()) {
			return Maps.newHashMap();
		}

		//找到维度与列的映射
		Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
		Map<String, String> columnDimNumMap = templateConfig.selectColumnMapDimNum();
		List<String> baseDataKeySeq = templateConfig.getDimKeysList();
		//baseDataKey-->维度成员
		for (Map.Entry<Integer, Map<String, String>> entry : noDetailMembers.entrySet()) {
			Integer rowIndex = entry.getKey();
			Map<String, String> dimMemRow = entry.getValue();
			Map<String, String> rowMemMap = new HashMap<>(16);
			// The loop follows the template's dimension key order; a key with no entry in the row
			// yields a null member number under its dimension code, and a key with no dimension
			// mapping is stored under a null key.
			for (String baseDataKey : baseDataKeySeq) {
				String dimNum = columnDimNumMap.get(baseDataKey);
				String memNum = dimMemRow.get(baseDataKey);
				rowMemMap.put(dimNum, memNum);
			}
			allRowDimMembers.put(rowIndex, rowMemMap);
		}

		List<BaseColumn> measureCols = new ArrayList<>(16);
		List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
		// Columns whose key ends in "_text" are display companions and are left out, so they never
		// produce a query combination of their own.
		List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (BaseColumn column : columns) {
			if (column.getType() == ColumnEnum.Measure
					|| column.getType() == ColumnEnum.DimensionData
					|| column.getType() == ColumnEnum.Cal) {
				measureCols.add(column);
			}
		}
		Long modelId = templateConfig.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		Map<String, Map<String, String>> allColDimMembers = getAllColDimMembers(measureCols, templateConfig.getDatasetId(), modelCacheHelper, true);

		Map<String, String> hideDimMembers = getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);

		Map<String, Set<String>> dimMembers = new HashMap<>(16);
		// All hidden, row and column members are merged into one set per dimension so a single
		// OLAP query covers every row; each cell is then picked out of the result by its exact
		// member combination.
		getInstance().mergeMap(hideDimMembers, dimMembers);
		allRowDimMembers.values().forEach(e -> getInstance().mergeMap(e, dimMembers));
		allColDimMembers.values().forEach(e -> getInstance().mergeMap(e, dimMembers));

		Map<Integer, Map<String, BigDecimal>> rowAggColumnDataMap = new HashMap<>(16); //里面是聚合列的数据
		for (Integer rowIndex : noDetailMembers.keySet()) {
			Map<String, BigDecimal> aggColumnDataMap = new HashMap<>(16);
			for (String aggColumnKey : allAggColumnKeys) {
				// Every aggregate column starts at zero so a row with no matching cell still
				// reports 0 rather than leaving the key absent.
				aggColumnDataMap.put(aggColumnKey, new BigDecimal(0));
			}
			rowAggColumnDataMap.put(rowIndex, aggColumnDataMap);
		}

		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());

		Map<MembersKey, Object> membersKeyObjectMap = getInstance().queryOlapData(modelCacheHelper, modelId, templateConfig.getDatasetId(), dimMembers, true, templateConfig.getTemplateID());

		allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
			// Hidden members go in first, then row members, then column members, so for the same
			// dimension a column member overrides a row member, which overrides a hidden one.
			Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
			dimGroup.putAll(rowDimMembNums);
			allColDimMembers.forEach((key, value) -> {
				Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
				dimGroup_tmp.putAll(value);
				MembersKey membersKey = getInstance().getMembersKey(dimGroup_tmp, dimensionList);
				Object cellValue = membersKeyObjectMap.get(membersKey);

				BigDecimal olapValue = ConvertUtils.toDecimal(cellValue);
				//把olapValue赋值给rowAggColumnDataMap 通过rowIndex key进行赋值
				Map<String, BigDecimal> dataMap = rowAggColumnDataMap.get(rowIndex);

				// Only keys listed in allAggColumnKeys are overwritten; a measure column that is
				// not an aggregate column is skipped, and a missing cell keeps the preset zero.
				if (dataMap.containsKey(key) && olapValue != null) {
					dataMap.put(key, olapValue);
				}
			});
		});

		return rowAggColumnDataMap;
	}

	/**
	 * 判断rowMemberMap中的每个维度成员是否都与olapMemberMap中的一致
	 *
	 * @param olapMemberMap 维度编码 -> 成员编码
	 * @param rowMemberMap 维度编码 -> 成员编码
	 * @return 全部一致时为true
	 */
	public boolean isSameDimMap(Map<String, String> olapMemberMap, Map<String, String> rowMemberMap) {
		boolean isSame = true;
		//遍历rowMemberMap
		for (Map.Entry<String, String> rowMemberEntry : rowMemberMap.entrySet()) {
			String rowDimNum = rowMemberEntry.getKey();
			String rowMemNum = rowMemberEntry.getValue();
			String dimMemNum = olapMemberMap.get(rowDimNum);
			// A dimension missing from olapMemberMap, or mapped to an empty number, counts as a
			// mismatch. Dimensions present only in olapMemberMap are not checked, so an empty
			// rowMemberMap always gives true.
			if (StringUtils.isEmpty(dimMemNum) || !dimMemNum.equals(rowMemNum)) {
				isSame = false;
				break;
			}
		}
		return isSame;
	}

	/**
	 * 标准格式化模型模式下各计划表的隐藏维度成员
	 *
	 * @param columnList 列配置
	 * @param datasetId 数据集id
	 * @param modelCacheHelper 模型缓存
	 * @param allDimVarSetting 维度变量设置，为空时不替换变量
	 * @return 计划表key -> (维度编码 -> 成员id)
	 */
	public Map<String, Map<String, Long>> getBizPlanHiddenDimMemMap(ColumnList columnList, Long datasetId, IModelCacheHelper modelCacheHelper,
																	Map<String, Map<String, String>> allDimVarSetting) {
		Map<String, Map<String, Long>> result = new HashMap<>(16);
		List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
		if (bizTableConfigList == null || bizTableConfigList.isEmpty()) {
			return result;
		}
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);

		for (BizTableConfig bizTableConfig : bizTableConfigList) {
			Map<String, Long> map = new HashMap<>(16);
			DimFlexInfo dimFlexInfo = bizTableConfig.getDimFlexInfo();
			if (dimFlexInfo != null) {
				Map<String, TempDimConfig> hidDimConfig = dimFlexInfo.getHidDimConfig();
				// dimNum is kept outside the loop so the error message can name the dimension
				// being processed when its id fails to parse.
				String dimNum = "";
				Collection<TempDimConfig> values = hidDimConfig.values();

				for (TempDimConfig dimMap : values) {
					dimNum = dimMap.getDimensionNumber();
					String memberId = dimMap.getMemberId();
					String memberNum = dimMap.getMemberNumber();
					// Entries with no member id are skipped, so the dimension is left out of this
					// table's map instead of failing.
					if (StringUtils.isEmpty(memberId)) {
						continue;
					}
					try {
						// The parsed id is the fallback; when the entry is a variable and settings
						// are given, the callback replaces it with the resolved member's id. If no
						// member is resolved the parsed id stays.
						Pair<Long, Long> memberInfo = new Pair(Long.parseLong(memberId), null);
						if (allDimVarSetting != null && dimMap.isVar()) {
							ApplyTemplateUtils.changeVar(modelCacheHelper, memberNum, allDimVarSetting, dimViewMap.get(dimNum), dimNum,
									member -> {
										memberInfo.setKey(member.getId());
									});
						}
						map.put(dimNum, memberInfo.getKey());
					} catch (NumberFormatException e) {
						log.error(e);
						throw new KDBizException(ResManager.loadResFormat("隐藏维度成员id参数不合法：%1 id: %2", "BgApplyBillUtils_0",
								"epm-eb-business", dimNum, memberId));
					}
				}
			}
			// Every table config gets an entry, even an empty map when it has no flex info, so
			// lookups by table key do not return null.
			result.put(bizTableConfig.getTabKey(), map);
		}
		return result;
	}

	/**
	 * 标准格式化 计划表处隐藏维度
	 *
	 * @param modelCacheHelper 模型缓存
	 * @param templateConfig 模板配置
	 * @return 计划表key -> (维度编码 -> 成员编码)
	 */
	public Map<String, Map<String, String>> getBizHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfig) {
		Map<String, Map<String, String>> memberMap = new HashMap<>(16);
		log.info("getHideDimMembersFromTempConfig：getBizPlanHiddenDimMemMap={}", SerializationUtils.toJsonString(templateConfig.getBizPlanHiddenDimMemMap()));
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
		for (Map.Entry<String, Map<String, Long>> entry : templateConfig.getBizPlanHiddenDimMemMap().entrySet()) {
			String key = entry.getKey();
			Map<String, Long> value = entry.getValue();
			Map<String, String> stringStringMap = memberMap.computeIfAbsent(key, s -> new HashMap<>(16));
			for (Map.Entry<String, Long> stringLongEntry : value.entrySet()) {
				Member member = modelCacheHelper.getMember(stringLongEntry.getKey(), dimViewMap.get(stringLongEntry.getKey()), stringLongEntry.getValue());
				// Member ids that no longer resolve in the model cache are dropped silently rather
				// than failing the whole table.
				if (member == null) {
					continue;
				}
				stringStringMap.put(stringLongEntry.getKey(), member.getNumber());
			}
		}
		return memberMap;
	}

	/**
	 * 计划表拉取模型数。
	 * 根据模板+每一行数据的维度，生成一个维度集合；根据维度集合查询数据；拆分数据，对应回行；刷新行数据。
	 * 维度组合相同的单元格共用一个查询结果。
	 *
	 * @param modelCacheHelper 模型缓存，为空时按单据上的模型获取
	 * @param planTabKeyValue 计划表key
	 * @param templateConfig 模板配置
	 * @param dataModel 数据模型
	 * @param rowIndexes 需要刷新的行
	 * @param unitData 单位金额
	 * @return 行号 -> (列key -> 数据)
	 */
	public Map<Integer, Map<String, Object>> updateBizPlanMeasureValue(IModelCacheHelper modelCacheHelper, String planTabKeyValue, EntryTemplateConfig templateConfig, IDataModel dataModel,
																	   Set<Integer> rowIndexes, BigDecimal unitData) {


		Map<Integer, Map<String, Object>> olapData = new HashMap<>(16);

		if (templateConfig == null || dataModel == null || rowIndexes == null || rowIndexes.isEmpty() || StringUtils.isEmpty(planTabKeyValue)) {
			return olapData;
		}


		Long modelId = null;
		// A supplied cache helper wins over the model on the bill; with neither, modelId stays
		// null and the method returns an empty result.
		if (modelCacheHelper != null) {
			modelId = modelCacheHelper.getModelobj().getId();
		} else {
			//从单据上的模型取模型缓存

			DynamicObject model = (DynamicObject) dataModel.getValue("model");
			if (model != null) {
				modelId = model.getLong("id");
				modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			}
		}

		if (modelId == null) {
			return olapData;
		}

		//查询列与行维度的数据
		List<BaseColumn> pullFromModelColumns = new LinkedList<>();
		List<BaseColumn> disColumns = new LinkedList<>();

		for (BaseColumn column : templateConfig.getEntryColumns()) {

			if (planTabKeyValue.equals(column.getBizPlanTabKey())) {

				// Only columns belonging to the requested plan table are used; dimension columns
				// give the row's members and measure or dimension-data columns are the cells
				// filled from the model.
				if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
					disColumns.add(column);

				} else if (column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) {
					pullFromModelColumns.add(column);
				}
			}
		}

		//维度组合 -> "列key###行号"
		Map<MembersKey, List<String>> membersKeytoModelsKey = new HashMap<>(16);


		Map<String, Map<String, String>> bizHideDimMembersFromTempConfig = getBizHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
		Map<String, String> hideDimMems = bizHideDimMembersFromTempConfig.get(planTabKeyValue);
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
		Map<String, Set<String>> dimMemsForQuery = new HashMap<>(16);

		//把隐藏维度数据送入
		mergeMap(hideDimMems, dimMemsForQuery);

		for (Integer rowIndex : rowIndexes) {
			if (rowIndex == null) {
				continue;
			}
			Map<String, String> rowDimMems = getRowDimMems(modelCacheHelper, dataModel, disColumns, rowIndex);

			for (BaseColumn column : pullFromModelColumns) {
				Map<String, String> dimMemsForKey = new HashMap<>(hideDimMems);
				Map<String, String> colDimMems = getDimMembersFromMeasureColumn(modelCacheHelper, dimViewMap, column, true);
				dimMemsForKey.putAll(rowDimMems);
				dimMemsForKey.putAll(colDimMems);

				List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());
				// Dimensions not covered by hidden, row or column members get default members, so
				// every key names a full combination and matches the query result.
				Map<String, String> noneDimMembers = getDefaultAddDimMembers(dimensionList, hideDimMems, colDimMems, rowDimMems);

				//补上维度默认数据
				dimMemsForKey.putAll(noneDimMembers);

				MembersKey membersKey = getMembersKey(dimMemsForKey, dimensionList);
				// Cells with the same member combination share one key entry, stored as
				// "columnKey###rowIndex", so the query result is looked up once per combination.
				List<String> keys = membersKeytoModelsKey.computeIfAbsent(membersKey, k -> new ArrayList<>(16));
				keys.add(column.getKey() + "###" + rowIndex);
				mergeMap(colDimMems, dimMemsForQuery);
				mergeMap(noneDimMembers, dimMemsForQuery);
			}
			// Row members are merged after the column loop; this must run for every row so the
			// single query covers all rows.
			mergeMap(rowDimMems, dimMemsForQuery);
		}
		log.info("pullFromModel query:" + dimMemsForQuery);

		Map<MembersKey, Object> datas = queryOlapData(modelCacheHelper, modelId, templateConfig.getDatasetId(), dimMemsForQuery, true, templateConfig.getTemplateID());
		log.info("pullFromModel datas:" + datas);

		Set<String> currencyCols = templateConfig.getCurrencyColumnKeys();
		for (Map.Entry<MembersKey, List<String>> entry : membersKeytoModelsKey.entrySet()) {
			List<String> keys = entry.getValue();
			MembersKey membersKey = entry.getKey();
			keys.forEach(e -> {
				String[] colAndRow = e.split("###");
				//列key 行号
				Object data = datas.get(membersKey);
				// The split expects exactly one "###"; a column key containing that separator
				// gives more than two parts and the cell is skipped.
				if (colAndRow.length == 2) {
					int index = Integer.parseInt(colAndRow[1]);

					if (data instanceof BigDecimal && currencyCols != null && currencyCols.contains(colAndRow[0])) {
						if (unitData != null) {
						}
					}

					//赋值
					Map<String, Object> rowVals = olapData.computeIfAbsent(index, key -> new HashMap<>(16));
					rowVals.put(colAndRow[0], data);
					// The value is written to the bill model and also returned, including null
					// when the query had no data for that combination.
					dataModel.setValue(colAndRow[0], data, index);
				}
			});
		}
		return olapData;
	}




	/**
	 * 按单位金额更新小计行的olap数据
	 * @param entryConfig 模板配置
	 * @param entityData 分录数据
	 * @param unitData 单位金额
	 */
	public static void replaceSubtotalOlap(EntryTemplateConfig entryConfig, DynamicObjectCollection entityData,
			BigDecimal unitData)
	{
		List<BaseColumn> measureCols = new ArrayList<>(16);
		List<BaseColumn> dimensionCols = new ArrayList<>(16);
		Long modelId = entryConfig.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());

		List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
		List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (BaseColumn column : columns)
		{
			if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension)
			{
				dimensionCols.add(column);
			}
			else if (column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData)
			{
				measureCols.add(column);
			}
		}
		Map<String, Map<String, String>> allColDimMembers = getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);

		// 给行维度列，赋上维度编码
		Map<String, String> rowDimColumn = new HashMap<>(16);
		dimensionCols.forEach(e -> {
			// If two dimension columns map to the same dimension code, the later column replaces
			// the earlier one.
			String s = rowDimColumn.put(getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), e.getKey());
		});

		// 成员变成编码
		Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);

		String subtotalstatuskey = entryConfig.getSubtotalKey();
		for (int i = 0; i < entityData.size(); i++)
		{
			DynamicObject data = (DynamicObject)entityData.get(i);
			// Only subtotal rows whose dimension columns are all filled are refreshed; a row with
			// any empty dimension column is left untouched.
			boolean subtotalstatus = data.getBoolean(subtotalstatuskey);
			boolean ismatch = true;
			for (BaseColumn dimensionCol : dimensionCols)
			{
				Object value = data.get(dimensionCol.getKey());
				if (value == null)
				{
					ismatch = false;
					break;
				}
			}
			if (subtotalstatus && ismatch)
			{
				Map<String, String> rowMemMap = new HashMap<>(16);
				rowDimColumn.forEach((key, columnKey) -> {
					Object memberId = data.get(columnKey);
					if (memberId instanceof DynamicObject)
					{
						Member member = modelCacheHelper.getMember(key, dimViewMap.get(key),
								((DynamicObject)memberId).getLong("id"));
						if (member != null)
						{
							rowMemMap.put(key, member.getNumber());
						}
					}
				});
				allRowDimMembers.put(i, rowMemMap);
			}
		}

		// 获取隐藏维度存值
		Map<String, String> hideDimMembers = getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);

		// 获取有关的维度列和成员
		Map<String, Set<String>> dimGroups = new HashMap<>(16);
		getInstance().mergeMap(hideDimMembers, dimGroups);
		allRowDimMembers.values().forEach(e -> getInstance().mergeMap(e, dimGroups));
		allColDimMembers.values().forEach(e -> getInstance().mergeMap(e, dimGroups));

		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());
		// 查询的时候,需要使用的默认维度成员
		if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0)
		{
			return;
		}
		// Defaults are computed from the first column and first row only and applied to every
		// cell, which assumes all rows and columns cover the same dimensions.
		Map<String, String> defaultMembers = getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
		getInstance().mergeMap(defaultMembers, dimGroups);

		Map<MembersKey, Object> membersKeyObjectMap = getInstance().queryOlapData(modelCacheHelper, modelId, entryConfig.getDatasetId(), dimGroups, true, entryConfig.getTemplateID());
		Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
		allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
			DynamicObject data = (DynamicObject)entityData.get(rowIndex);
			Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
			dimGroup.putAll(rowDimMembNums);
			allColDimMembers.forEach((key, colDimMembers) -> {
				Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
				dimGroup_tmp.putAll(colDimMembers);
				dimGroup_tmp.putAll(defaultMembers);
				MembersKey membersKey = getInstance().getMembersKey(dimGroup_tmp, dimensionList);
				Object cellValue = membersKeyObjectMap.get(membersKey);
				if (cellValue == null)
				{
					BaseColumn column = columnMap.get(key);
					// A cell with no model data gets the column's default value instead of null.
					cellValue = setDefaultData(cellValue, column);
				}
				// 进行单位金额除法展示
				if (cellValue instanceof BigDecimal)
				{
					// Values are shown divided by the unit amount, e.g. 12000 with unit 1000 shows
					// 12. BigDecimal.divide without a scale throws ArithmeticException on a
					// non-terminating result such as 10 / 3, and a null unitData throws
					// NullPointerException.
					cellValue = ((BigDecimal)cellValue).divide(unitData);
				}
				data.set(key, cellValue);
			});
		});
	}

}
