/*
 * Builds one page of an analysis dataset as a grid of DataCells. Text-field dimensions supply the
 * rows, and each value field supplies one column filled from a cube query. The constructor
 * resolves variable configuration and text-field members up front, then derives the unpaged row
 * count from them. query() has the processor build the text columns for the requested page, which
 * fills the shared page row keys and per-dimension member sets. It then queries the cube once per
 * value field, restricted to those members plus fixed hidden and value members, and places each
 * returned value at the row whose key matches. Any failure is logged and rethrown as
 * KDBizException.
 */
package kd.epm.eb.business.qinganalysis;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.IQingAnalysisDSProcessor;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.olap.service.biztemplate.QueryBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QingAnalysisDSQuery {
	private final static Log log= LogFactory.getLog(QingAnalysisDSQuery.class);

	private final DsDataModel dataModel;
	private final IModelCacheHelper modelCache;
	private final long datasetId;
	private final IQingAnalysisDSProcessor processor;
	/**
	 * Variable configuration of the model, loaded once and used to resolve every variable member
	 * in text, hidden and value fields.
	 */
	private final Map<String, Map<String, String>> varConfMap;
	/**
	 * 文本字段：已经转换为系统模型维度,已处理权限
	 */
	private final LinkedHashMap<String, List<Member>> textFieldMemberMap;

	/**
	 * Number of rows in the full unpaged result, fixed at construction from the permitted text
	 * members.
	 */
	private final long totalCount;

	/**
	 * Held zero-based: the constructor subtracts one from the value passed in, so 1 becomes 0.
	 */
	private final int startRow;
	private final int limit;

	private final static String LOG_TAG = "QingDSQuery";

	public QingAnalysisDSQuery(DsDataModel dataModel, IModelCacheHelper modelCache, long datasetId, IQingAnalysisDSProcessor processor, int startRow, int limit) {
		this.dataModel = dataModel;
		this.modelCache = modelCache;
		this.datasetId = datasetId;
		this.processor = processor;
		// Assignment order matters: varConfMap and processor must be set before
		// partitionTextFieldMember, which reads both, and textFieldMemberMap before
		// calcTotalCount.
		this.varConfMap = QingAnalysisDSVarModelService.getInstance().getModelVarConf(modelCache.getModelobj().getId());
		this.textFieldMemberMap = partitionTextFieldMember(dataModel, modelCache);
		this.totalCount = calcTotalCount();
		this.startRow = startRow - 1;
		this.limit = limit;
	}

	/**
	 * Validation only: each resolver ends in testField, which throws KDBizException for a missing
	 * member; the resolved maps are discarded.
	 */
	public void checkMemberIsExits() {
		for (int valIndex = 0; valIndex < dataModel.getValueFieldConf().size(); valIndex++) {
			ValueFieldConfigDto configDto = dataModel.getValueFieldConf().get(valIndex);
			getValueDimMember(configDto);
		}
		getHideDimMember();
	}

	public void query() {
		try {
			Stopwatch totalWatch = Stopwatch.createStarted();
			log.info("{} start startRow:{} limit:{}", LOG_TAG, startRow, limit);
			// Resolved once per query and shared by every value column.
			Map<String, String> hideDimMemberMap = getHideDimMember();
			Map<String, List<Member>> textSubList = this.textFieldMemberMap;
			Map<String, Set<String>> pageMemNumberMap = new LinkedHashMap<>(textSubList.size());
			List<String> pageMemRowKeyList = new ArrayList<>(limit);
			// 构建文本字段数据
			Pair<Integer, List<DataCell>> pair = processor.buildTextFieldCell(textSubList, pageMemRowKeyList, pageMemNumberMap, startRow, limit);
			int textColCount = pair.getLeft();
			List<DataCell> cellList = pair.getRight();
			log.info("{} buildTextFieldCell cellSize:{} cost:{}ms", LOG_TAG, cellList.size(), totalWatch.elapsed(TimeUnit.MILLISECONDS));
			Stopwatch subWatch = Stopwatch.createStarted();
			// 构建值字段
			for (int valIndex = 0; valIndex < dataModel.getValueFieldConf().size(); valIndex++) {
				subWatch.reset().start();
				// Value columns follow the text columns, e.g. with 3 text columns the second value
				// field (index 1) lands in column 4.
				int colIndex = textColCount + valIndex;
				ValueFieldConfigDto configDto = dataModel.getValueFieldConf().get(valIndex);
				Map<String, String> valueDimMemberMap = getValueDimMember(configDto);
				// Dimension order is text, hidden, then value dimensions; it must match the order
				// in which the cell key is composed below, or no result cell would find its row.
				List<String> dimNumberList = new ArrayList<>(textSubList.keySet());
				dimNumberList.addAll(hideDimMemberMap.keySet());
				dimNumberList.addAll(valueDimMemberMap.keySet());
				Map<String, Long> viewMap = Maps.newHashMapWithExpectedSize(dataModel.getDimensionViews().size());
				for (Map.Entry<String, Object> view : dataModel.getDimensionViews().entrySet()) {
					viewMap.put(view.getKey(), IDUtils.toLong(view.getValue()));
				}
				List<BGCell> cells = queryData(modelCache.getModelobj().getId(), datasetId, pageMemNumberMap, hideDimMemberMap, valueDimMemberMap, viewMap);
				log.info("{} colName:{} colIndex:{} dimSize:{} resultSize:{} cubeQueryCost:{}ms", LOG_TAG, configDto.getName(), colIndex, dimNumberList.size(),cells.size(), subWatch.elapsed(TimeUnit.MILLISECONDS));
				subWatch.reset().start();
				Map<String, Integer> memKeyRowMap = new HashMap<>(pageMemRowKeyList.size());
				// Joined in insertion order of the LinkedHashMaps, so the parts line up with
				// dimNumberList.
				String hideMemberKey = hideDimMemberMap.values().stream().collect(Collectors.joining(String.valueOf('!')));
				String valueMemberKey = valueDimMemberMap.values().stream().collect(Collectors.joining(String.valueOf('!')));
				// Data rows are numbered from 1, so the first page row key maps to row 1.
				AtomicInteger dataRow = new AtomicInteger(1);
				pageMemRowKeyList.forEach(rowKey -> {
					// E.g. hidden members H1 and H2 and value member V give the suffix "H1!H2!V"
					// after the row key; with no hidden members the suffix is "!V".
					String cellKey = rowKey + hideMemberKey + '!' + valueMemberKey;
					memKeyRowMap.put(cellKey, dataRow.getAndIncrement());
				});
				cells.forEach(cell -> {
					// Result cells whose key is not one of this page's rows are dropped.
					Integer row = memKeyRowMap.get(cell.getKey(dimNumberList));
					if (row == null) {
						return;
					}
					cellList.add(new DataCell(row, colIndex, cell.getValue()));
				});
				log.info("{} colName:{} colIndex:{} dimSize:{} resultSize:{} buildCellCost:{}ms", LOG_TAG, configDto.getName(), colIndex, dimNumberList.size(),cells.size(), subWatch.elapsed(TimeUnit.MILLISECONDS));
			}

			// The processor receives the text and value cells together, along with the row count
			// of the page.
			processor.process(cellList, pageMemRowKeyList.size());
			log.info("{} finish startRow:{} limit:{} cost:{}ms", LOG_TAG, startRow, limit, totalWatch.elapsed(TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			log.error(CommonServiceHelper.getStackTraceStr(e));
			throw new KDBizException(e.getMessage());
		}
	}


	/**
	 * 获取隐藏维度成员，每个维度只取第一个成员，已处理变量
	 */
	private Map<String, String> getHideDimMember() {
		// Hidden dimensions without members are skipped. Only the first member of each is used,
		// with variables replaced by real members.
		long modelId = modelCache.getModelobj().getId();
		List<DimensionDto> hideFields = dataModel.getHideFields();
		Map<String, String> hideDimMemberNumberMap = new LinkedHashMap<>(hideFields.size());
		for (DimensionDto dimDto : hideFields) {
			if (CollectionUtils.isEmpty(dimDto.getMembers())) {
				continue;
			}
			String dimNumber = dimDto.getDimNumber();
			DimMemberDto memberDto = dimDto.getMembers().get(0);
			String memNumber = memberDto.getNumber();
			if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
				memNumber = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varConfMap);
			}
			hideDimMemberNumberMap.put(dimNumber, memNumber);
		}
		// Throws before the map is used if any member does not exist in its view or belongs to
		// another dataset's accounts.
		testField(hideDimMemberNumberMap);
		return hideDimMemberNumberMap;
	}

	/**
	 * 获取值字段配置的成员，每个维度只取第一个成员，已处理变量
	 */
	private Map<String, String> getValueDimMember(ValueFieldConfigDto configDto) {
		// Works like getHideDimMember, but over the dimensions configured on one value field.
		long modelId = modelCache.getModelobj().getId();
		List<DimensionDto> dims = configDto.getDims();
		Map<String, String> valueDimMemberNumberMap = new LinkedHashMap<>(dims.size());
		for (DimensionDto dimDto : dims) {
			if (CollectionUtils.isEmpty(dimDto.getMembers())) {
				continue;
			}
			String dimNumber = dimDto.getDimNumber();
			DimMemberDto memberDto = dimDto.getMembers().get(0);
			String memNumber = memberDto.getNumber();
			if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
				memNumber = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varConfMap);
			}
			valueDimMemberNumberMap.put(dimNumber, memNumber);
		}

		testField(valueDimMemberNumberMap);
		return valueDimMemberNumberMap;
	}

	/**
	 * 预处理文本字段成员，处理变量并按读取权限过滤
	 */
	private LinkedHashMap<String, List<Member>> partitionTextFieldMember(DsDataModel dataModel, IModelCacheHelper modelCache) {
		JSONObject dimensionViews = dataModel.getDimensionViews();
		long modelId = modelCache.getModelobj().getId();
		LinkedHashMap<String, List<Member>> dimMemberMap = new LinkedHashMap<>(16);
		for (DimensionDto dimDto : dataModel.getTextFields()) {
			if (CollectionUtils.isEmpty(dimDto.getMembers())) {
				continue;
			}
			String dimNumber = dimDto.getDimNumber();
			Set<String> memberNumberSet = new HashSet<>(16);
			List<Member> memberList = new ArrayList<>(16);
			// A dimension without a configured view falls back to view id 0.
			long viewId = dimensionViews.getLong(dimNumber) == null ? 0L : dimensionViews.getLong(dimNumber);
			for (DimMemberDto memDto : dimDto.getMembers()) {
				String memNumber = memDto.getNumber();
				if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
					memNumber = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varConfMap);
				}
				// Expands the configured member by its scope into concrete members; the scope must
				// be an integer string, or parseInt throws.
				List<Member> members = modelCache.getMember(dimNumber, viewId, memNumber, Integer.parseInt(memDto.getScope()));
				// For the budget period with field type "2", only leaf members are kept.
				if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && "2".equals(processor.getQingAnalysisDS().getBpFieldType())) {
					members = members.stream()
							.map(m -> m.isLeaf() ? m : null)
							.filter(Objects::nonNull)
							.collect(Collectors.toList());
				}
				for (Member m : members) {
					String mNumber = m.getNumber();
					// Account members from another dataset are skipped before the set is touched.
					// Otherwise add() rejects numbers already taken from an earlier configured
					// member, so each member appears once, in first-seen order.
					if ((SysDimensionEnum.Account.getNumber().equals(dimNumber) && !m.getDatasetId().equals(this.datasetId))
							|| !memberNumberSet.add(mNumber)) {
						continue;
					}
					// Keeps the expanded member only if its number can still be looked up in this
					// view.
					Member member = modelCache.getMember(dimNumber, viewId, mNumber);
					if (member != null) {
						memberList.add(m);
					}
				}
			}
			// A text dimension that ends up empty aborts the query. The budget-period case gets
			// its own message, since leaf filtering alone can empty it.
			if (memberList.isEmpty()) {
				if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && "2".equals(processor.getQingAnalysisDS().getBpFieldType())) {
					throw new KDBizException(ResManager.loadKDString("预算期间为日期类型时，成员范围需配置为明细成员。", "QingAnalysisDSService_14", "epm-eb-business"));
				}
				throw new KDBizException(ResManager.loadResFormat("查询错误，已配置的文本字段成员由于删除或赋值成员所在视图、数据集与数据源不一致导致成员不存在，或数据中缺少%1维度", "QingAnalysisDSService_13", "epm-eb-business", dimNumber));
			}
			dimMemberMap.put(dimNumber, memberList);
		}
		// Permission filtering runs last, so totalCount counts only members the user may read.
		return filterPermRead(dimMemberMap, dimensionViews, modelCache.getModelobj().getId(), datasetId, modelCache);
	}


	private long calcTotalCount() {
		// Product of the member counts, e.g. 3 and 4 members give 12 rows. With no text dimensions
		// the reduce is empty and the result is 0.
		return this.textFieldMemberMap.values().stream().mapToLong(List::size).reduce((i1, i2) -> i1 * i2).orElse(0);
	}

	public long getTotalCount() {
		return totalCount;
	}

	/**
	 * Builds the member set per dimension: page text members first, then single hidden and value
	 * members. A value-field dimension that is also hidden overwrites the hidden member, since it
	 * is put later.
	 */
	private List<BGCell> queryData(long modelId, long datasetId, Map<String, Set<String>> pageMemNumberMap, Map<String, String> hideDimMemberMap, Map<String, String> valueDimMemberMap, Map<String, Long> viewMap) {
		Map<String, Set<String>> memberInfo = new HashMap<>(20);
		memberInfo.putAll(pageMemNumberMap);
		hideDimMemberMap.forEach((dim, mem) -> {
			memberInfo.put(dim, Sets.newHashSet(mem));
		});
		valueDimMemberMap.forEach((dim, mem) -> {
			memberInfo.put(dim, Sets.newHashSet(mem));
		});
		QueryBizTemplate queryBizTemplate = QueryBizTemplate.newInstance();
		return queryBizTemplate.doService(new AlgoCalcRequest(modelId, datasetId, viewMap, memberInfo, Lists.newArrayList()));
	}

	/**
	 * 校验维度和成员
	 */
	private void testField(Map<String, String> memberInfo) {
		// Checks each dimension-member pair against the dimension's view, or view 0 when none is
		// configured.
		JSONObject dimensionViews = dataModel.getDimensionViews();
		memberInfo.forEach((dim, mem) -> {
			long viewId = dimensionViews.getLong(dim) == null ? 0L : dimensionViews.getLong(dim);
			Member member = modelCache.getMember(dim, viewId, mem);
			// Account members must also belong to this query's dataset.
			if (member == null ||
					(SysDimensionEnum.Account.getNumber().equals(dim)
							&& !member.getDatasetId().equals(this.datasetId))) {
				throw new KDBizException(ResManager.loadResFormat("维度[%1]的成员[%2]不存在，请重新配置。", "QingAnalysisDSService_12", "epm-eb-business", dim, mem));
			}
		});
	}


	/**
	 * 按读取权限过滤
	 */

	private LinkedHashMap<String, List<Member>> filterPermRead(LinkedHashMap<String, List<Member>> dimMemberMap, JSONObject dimensionViews,
															   long modelId, long datasetId, IModelCacheHelper modelCache) {
		// Read permissions are fetched for every dimension before any filtering. The business
		// range depends only on datasetId, so it is the same for each dimension.
		Map<String, Set<String>> permissionMap = new HashMap<>(dimMemberMap.size());
		for (String dimNumber : dimMemberMap.keySet()) {
			Long viewId = IDUtils.toLong(dimensionViews.getLong(dimNumber));
			Long bizCtrlRangeId = modelCache.getBusModelByDataSet(datasetId);
			Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizCtrlRangeId, viewId, DimMembPermType.READ, true);
			permissionMap.put(dimNumber, permMemberNumbers);
		}

		LinkedHashMap<String, List<Member>> newDimMemberMap = new LinkedHashMap<>(dimMemberMap.size());
		for (Map.Entry<String, List<Member>> entry : dimMemberMap.entrySet()) {
			String dimNumber = entry.getKey();
			List<Member> memberList = entry.getValue();
			Set<String> permMembNumbers = permissionMap.get(dimNumber);
			// 没有配置权限
			if (permMembNumbers == null) {
				newDimMemberMap.put(dimNumber, memberList);
				continue;
			}
			Set<String> memNumberSet = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
			// If none of the configured members is readable, the whole query fails rather than
			// returning an empty dimension.
			Set<String> hasPermSet = Sets.intersection(memNumberSet, permMembNumbers);
			if (CollectionUtils.isEmpty(hasPermSet)) {
				throw new KDBizException(ResManager.loadResFormat("当前用户没有(%1)维度的成员读取权限", "QingAnalysisDSService_10", "epm-eb-business", dimNumber));
			}
			// Keeps the original member order, dropping only the unreadable members.
			List<Member> hasPermList = memberList.stream()
					.filter(m -> hasPermSet.contains(m.getNumber()))
					.collect(Collectors.toList());
			newDimMemberMap.put(dimNumber, hasPermList);
		}
		return newDimMemberMap;
	}

}
