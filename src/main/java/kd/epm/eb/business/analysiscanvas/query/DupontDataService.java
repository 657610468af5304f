/*
 * Reads and writes dupont tree node cells for canvas items. buildQueryDim gathers, for each node
 * config, the node member and the members of the other dimensions, and merges them into a QueryDto
 * chosen by model, dataset and view map. processQueryResult later resolves the same QueryDto and
 * reads its results to fill each node's value, name, edit flag and data type. Items whose model
 * raises an AnalysisCanvasException get a code and message, and processQueryResult skips items
 * that are not successful. processChangeMember collects edited node values, keeps newer and
 * writable ones, merges them with changes stored on the model, then saves them to the sandbox and
 * runs rule chains.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 杜邦树
 */
public class DupontDataService extends AbstractDataService implements IVarService {

	public DupontDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
		super(canvasBox, formView);
	}

	@Override
	public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
		// Each item is handled on its own: an exception from one config stops that item's
		// remaining configs, records the error on the item, and the loop continues with the next
		// item.
		itemList.forEach(item -> {
			try {
				DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
				long modelId = IDUtils.toLong(dupontModel.getModel());
				long datasetId = IDUtils.toLong(dupontModel.getDataset());
				IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
				Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
				// 遍历杜邦树指标节点
				dupontModel.getDupontConfig().forEach(config -> {
					// 查询视图
					JSONObject dimensionViews = config.getDimensionViews();
					// The same view map is passed to QueryDtoHelper.getQueryDto here and in
					// processQueryResult, so both phases resolve the same QueryDto for a node.
					Map<String, Long> viewMap = getViewMap(dimensionViews);
					checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
					// 1. 收集成员展示明细数据,每个维度1个成员,其余维度通过内置过滤器或单成员交互过滤器取出
					Map<String, Set<String>> queryDim = new HashMap<>(20);
					// 其它维度成员对应的集合
					Set<String> indexMemberSet = new HashSet<>(2);
					// When the member number is blank, the node dimension still maps to an empty
					// set.
					if (config.getDim() != null
							&& StringUtils.isNotBlank(config.getNum())) {
						indexMemberSet.add(config.getNum());
					}
					queryDim.put(config.getDim(), indexMemberSet);
					// 处理其余维度成员
					setOtherDim(config.getDims(), filterDim, queryDim);
					checkQueryDim(queryDim, viewMap, modelCache, datasetId);
					QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
					// Several nodes with the same model, dataset and views can add their members
					// to one shared QueryDto.
					QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
				});
			} catch (AnalysisCanvasException e) {
				// A null exception code becomes 1.
				item.setCode(e.getCode() != null ? e.getCode() : 1);
				item.setMsg(e.getMessage());
			}
		});
	}

	@Override
	public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
			JSONObject calcParam) {
		itemList.forEach(item -> {
			if (!item.isSuccess()) {
				return;
			}
			DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
			Long modelId = IDUtils.toLong(dupontModel.getModel());
			Long datasetId = IDUtils.toLong(dupontModel.getDataset());
			Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
			// 遍历杜邦树
			dupontModel.getDupontConfig().forEach(config -> {
				// 查询视图
				JSONObject dimensionViews = config.getDimensionViews();
				Map<String, Long> viewMap = getViewMap(dimensionViews);
				// 查询结果匹配
				QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
				Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();

				// The fixed members come from the config dimensions and selector filters, then
				// setRelQueryFixMember may adjust them for the operation type before the node cell
				// is read.
				Map<String, String> fixMemberMap = genFixMemberMap(config.getDims(), filterDim);
				setRelQueryFixMember(optType, fixMemberMap, calcParam);
				// 处理结果
				this.processModelResult(dupontModel, config, fixMemberMap, queryResult);
			});
			// 更新动态模型
			ModelHelper.updateModel(item, dupontModel);
		});
	}

	/**
	 * Builds full cell coordinates from the fixed members plus the node member, reads the value
	 * from queryResult, and sets the node's name, edit flag ct and metric data type dt.
	 */
	private void processModelResult(BaseModel baseModel, BizValue config, Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult) {

		DupontModel dupontModel = (DupontModel) baseModel;
		JSONObject dimensionViews = config.getDimensionViews();
		Map<String, Long> viewMap = getViewMap(dimensionViews);
		Long modelId = IDUtils.toLong(dupontModel.getModel());
		Long datasetId = IDUtils.toLong(dupontModel.getDataset());
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		modelCache.getBusModelByDataSet(datasetId);
		// 获取样版的维度
		List<Dimension> allDims = modelCache.getDimensionList(datasetId);
		// Dimension order of the dataset, used for missing-member filling and for reading the cell
		// from the results.
		List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

		String bizDim = config.getDim();
		String memNum = config.getNum();
		// 有则为交互的固定项, 对应的值是成员code, 无则是展示项
		Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
		// The node member is put after the copy, so it replaces any fixed member on the same
		// dimension.
		queryCellMap.put(bizDim, memNum);
		this.fillMissMember(queryCellMap, sortedDimList, modelCache);
		// 取值
		Object value = this.getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
		config.setValue(value);
		Member member = modelCache.getMember(bizDim, viewMap.get(bizDim), memNum);
		config.setName(member.getName());
		// 是否可编辑 0不可编辑 1可编辑
		int cellType = 1;
		// 非末级(不可编辑)
		for (Map.Entry<String, String> entry : queryCellMap.entrySet()) {
			String dimNumber = entry.getKey();
			String memNumber = entry.getValue();
			Long viewId = viewMap.get(dimNumber);
			Member member1 = modelCache.getMember(dimNumber, viewId, memNumber);
			// A single non-leaf member on any dimension makes the cell read-only.
			if (!member1.isLeaf()) {
				cellType = 0;
				break;
			}
		}
		// 是否有规则,进行编辑拦截
		RuleDto ruleDto = RuleFindService.getInstance().findRuleByCell(modelId, datasetId, viewMap, queryCellMap);
		if (ruleDto != null) {
			cellType = cellType + 4;
		}
		config.setCt(cellType);
		// 设置指标数据类型
		String dimNumber = SysDimensionEnum.Metric.getNumber();
		// The metric member is taken from the full cell map, so it may come from a fixed member or
		// a filled one rather than from the node.
		String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
		Long viewId = viewMap.get(dimNumber);
		Member metricMember = modelCache.getMember(dimNumber, viewId, memNumber);
		config.setDt(metricMember.getDatatype());
	}

	/**
	 * 记录模型变更成员值, 格式如下： changeMembers=[{
	 * 
	 * "CNY":100, "entity":"Entity_9", "period":"Cumulative_F_m"
	 * 
	 * }, {
	 * 
	 * "LOCAL":30, "metric":"ClosingBalance"
	 * 
	 * }]
	 *
	 * @param itemList
	 * @param filterItemList
	 * @param calcChangeMembers
	 */
	@Override
	public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers) {
		// The model is written back for each item because processItemChangeMember resets the
		// change flags on the configs and may replace changeMembers.
		itemList.forEach(item -> {
			DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
			this.processItemChangeMember(item.getId(), dupontModel, filterItemList, calcChangeMembers);
			// 更新动态模型
			ModelHelper.updateModel(item, dupontModel);
		});
	}

	/**
	 * totalChangeMembers is shared across items and calls. Entries put here let later items skip
	 * older edits and stored history for the same cell.
	 */
	private void processItemChangeMember(String itemId, DupontModel dupontModel, List<CustomItem> filterItemList,
			Map<String, ValueDto> totalChangeMembers) {
		// 获取样版的维度
		Long modelId = IDUtils.toLong(dupontModel.getModel());
		Long datasetId = IDUtils.toLong(dupontModel.getDataset());
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		List<Dimension> allDims = modelCache.getDimensionList(datasetId);
		List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

		Map<String, String> filterDim = ModelHelper.getFilterFromSelector(itemId, filterItemList);
		Map<String, Set<String>> queryDim = new HashMap<>(20);
		// Holds this call's edits, keyed by MembersKey, before the write-permission filter runs.
		Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(1);
		dupontModel.getDupontConfig().forEach(config -> {

			String varDim = config.getDim();
			// If two DimensionModels name the same dimension, the later one is kept.
			Map<String, DimensionModel> modelDimMap = config.getDims().stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
			// 非手输, 则跳过
			if (config.getCt() == null || config.getCt() != 1) { // 指标是否可修改 0不可修改 1可修改
				return;
			}
			if (config.getValue() == null || StringUtils.isBlank(config.getValue().toString())) {
				return;
			}
			// 是否修改
			if (BooleanUtils.isNotTrue(config.getC())) {
				return;
			}
			// 修改标识 重置
			config.setC(Boolean.FALSE);
			// 维度 对应 成员
			Map<String, String> memberMap = new LinkedHashMap<>(allDims.size());
			// 遍历维度
			for (Dimension dim : allDims) {
				String dimNumber = dim.getNumber();
				// 获取成员编码, 1.指标维度取节点成员 2.单选维度取首个成员 3.其余使用过滤器或none成员
				String memNumber;
				// The node dimension uses the node member. A dimension marked single (getS) uses
				// its first listed member. Other configured dimensions use the selector filter,
				// and dimensions absent from the config use the none member.
				if (dimNumber.equals(varDim)) {
					memNumber = config.getNum();
				} else {
					DimensionModel dimModel = modelDimMap.get(dimNumber);
					if (dimModel != null) {
						if (dimModel.getS()) {
							MemberModel member = dimModel.getMems().get(0);
							memNumber = member.getNum();
						} else {
							memNumber = filterDim.get(dimNumber);
						}
					} else {
						Dimension dimension = modelCache.getDimension(dimNumber);
						memNumber = dimension.getNoneNumber();
					}
				}
				// 收集维度以及成员
				memberMap.put(dimNumber, memNumber);
			}
			memberMap.forEach((key, value) -> {
				Set<String> queryMemSet = queryDim.computeIfAbsent(key, v -> new HashSet<>(8));
				queryMemSet.add(value);
			});
			// The key follows sortedDimList order, so the same coordinates produce the same key as
			// the stored history entries.
			MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
			// 按时间戳 最新为准
			ValueDto valueDto = totalChangeMembers.get(getMemberKeyStr(membersKey.getKeys()));
			// Existing t=200 and config t=150 means skip. Equal timestamps pass, and the newer
			// edit overwrites the entry.
			if (valueDto != null && valueDto.getT() != null && config.getT() < valueDto.getT()) {
				return;
			}
			// 手输变更信息缓存
			currChangeMap
					.put(membersKey, new ValueDto(config.getValue(), config.getT(), ModelHelper.getViewMap(config.getDimensionViews(), sortedDimList, modelCache, datasetId)));
		});
		// 过滤无权限格子
		Map<MembersKey, ValueDto> changeMap = this.filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);

		// Recording the surviving edits in totalChangeMembers makes them the latest for later
		// items. mergeChangeMembers then combines them with the model's stored change list.
		if (MapUtils.isNotEmpty(changeMap)) {
			changeMap.forEach((key, value) -> {
				// 最新变更
				ValueDto dto = totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value);
			});
			List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList, dupontModel.getChangeMembers(), modelCache);
			dupontModel.setChangeMembers(changeMembers);
		}

		// Stored changes not edited in this call are added to changeMap with their saved _v, _t (0
		// when absent) and _vw, so they are saved again with the new edits. This is skipped when
		// totalChangeMembers already holds the same cell.
		if (CollectionUtils.isNotEmpty(dupontModel.getChangeMembers())) {
			dupontModel.getChangeMembers().forEach(memberMap -> {
				//遍历成员对应的key
				MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);

				if (!changeMap.containsKey(membersKey)) {  //如果非本次变更数据 判断是否是历史变更
					//该数据已在总变更数据中 忽略
					if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))) {
						return;
					}
					//历史数据收集
					changeMap.put(membersKey, new ValueDto(memberMap.get("_v"), Long.parseLong(memberMap.getOrDefault("_t", 0L).toString()),
							ModelHelper.getViewMap(memberMap.get("_vw"), sortedDimList, modelCache, datasetId)));

					for (Dimension dim : allDims) {
						String dimNumber = dim.getNumber();
						Object memNumber = memberMap.get(dimNumber);
						//使用none成员
						if (memNumber == null) {
							Dimension dimension = modelCache.getDimension(dimNumber);
							memNumber = dimension.getNoneNumber();
						}

						Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
						queryMemSet.add(memNumber.toString());
					}
				}
			});
		}

		// This happens when nothing was edited and no stored history remained.
		if (MapUtils.isEmpty(changeMap)) {
			return;
		}

		//构建BGCell对应的changeCells
		Map<Long, Pair<List<BGCell>, Map<String, Long>>> changeCells = buildChangeCell(changeMap, sortedDimList);
		if (MapUtils.isEmpty(changeCells)) {
			return;
		}
		// 沙盘保存 & 触发规则
		AnalysisCanvasDataset canvasDataset = this.getAnalysisCubeId(this.canvasBox.getCanvasId(), this.canvasBox.getId(), datasetId);
		changeCells.forEach((key, pair) -> this
				.saveToSandboxAndExecuteRuleChain(modelId, datasetId, canvasDataset, pair.getLeft(), pair.getRight()));
	}

	/**
	 * 获取封面数据
	 * 
	 * @param itemList
	 * @return
	 */
	@Override
	public List<SaveDto> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
		// buildCoverData appends each item's stored change members to this one shared list.
		List<SaveDto> saveDtoList = new ArrayList<>(4);
		itemList.forEach(item -> {
			DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
			buildCoverData(dupontModel.getModel(), dupontModel.getDataset(), dupontModel.getChangeMembers(), saveDtoList);
		});
		return saveDtoList;
	}
}
