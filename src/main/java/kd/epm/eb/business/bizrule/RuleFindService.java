/*
 * Finds, for one cell given as dimension number to member number, the first rule of its business
 * model whose left scope covers it, through a single instance held by an enum. findRuleByCell
 * reads the cell's Metric member. For a member without aggregation it tests rules with
 * checkRelate. For an aggregated member it expands every cell member to all its detail members and
 * tests rules with RuleRelationService.checkRelate. The checkCellDetailHasRule overloads only
 * report whether a rule was found.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 公式寻源服务
 */
public class RuleFindService {

	private RuleFindService() { }

	/**
	 * The instance is built when the enum initializes on the first getInstance call, and JVM class
	 * initialization runs that once.
	 */
	private enum SingleTon {
		INSTANCE;

		private RuleFindService instance;

		SingleTon() {
			instance = new RuleFindService();
		}
    }
    public static RuleFindService getInstance() {
    	return SingleTon.INSTANCE.instance;
    }

    /**
	 * @deprecated 判断单元格是否存在规则，视图从数据集重新获取
	 * @param modelId
	 * @param datasetId
	 * @param cell
	 * @return
	 */
    @Deprecated
	public boolean checkCellDetailHasRule(long modelId, Long datasetId, Map<String, String> cell) {
		// Loads the dataset's views here; findRuleByCell would also load them when the map is null
		// or empty.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
		return checkCellDetailHasRule(modelId, datasetId, cell, viewMap);
	}

	public boolean checkCellDetailHasRule(long modelId, Long datasetId, Map<String, String> cell, Map<String, Long> viewMap) {
		RuleDto rule = findRuleByCell(modelId, datasetId, viewMap, cell);
		return rule != null;
	}

	/**
	 * 判断单元格范围是否落在规则范围内，规则未配置的维度视为匹配
	 *
	 * @param dataScope
	 * @param ruleScope
	 * @return
	 */
	public boolean checkRelate(Map<String, String> dataScope,
							   Map<String, Set<String>> ruleScope) {
		// Only dimensions present in the cell are checked, and a dimension the rule leaves unset
		// matches any member. Example: cell {Account: A, Entity: E} passes rule {Account: {A, B}}
		// but fails rule {Entity: {F}}. An empty cell map passes every rule.
		for (Map.Entry<String, String> entry : dataScope.entrySet()) {
			String dimNumber = entry.getKey();
			String dataMember = entry.getValue();
			Set<String> ruleMembers = ruleScope.get(dimNumber);
			if (ruleMembers == null || ruleMembers.contains(dataMember)) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * 通过单元格范围查找规则，只返回有参数的规则
	 *
	 * @param cell
	 * @param viewMap
	 * @return
	 */
	public RuleDto findRuleByCell(long modelId, long datasetId, Map<String, Long> viewMap, Map<String, String> cell) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Long busModelId = modelCache.getBusModelByDataSet(datasetId);
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

		// A null or empty view map is filled from the dataset; only the aggregated branch reads
		// it.
		if (viewMap == null || viewMap.isEmpty()) {
			viewMap = modelCache.getViewsByDataSet(datasetId);
		}

		/**
		 * 取指标成员，指标有汇总时拆成所有明细成员寻源
		 */
		Member cellMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, cell.get(SysDimensionEnum.Metric.getNumber()));
		// 业务模型内的所有规则
		List<RuleDto> bizRules = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId)
				.getRuleDtoList().stream().filter(rule -> busModelId.equals(rule.getBizCtrlRangeId()))
				.collect(Collectors.toList());
		// The list holds only cached rules whose bizCtrlRangeId equals the dataset's business
		// model, in cache order, so the first qualifying rule wins. BooleanUtils.isFalse is true
		// only for Boolean.FALSE, so a rule whose isIfHasNotParam is null or true is never
		// returned.
		if(!cellMetMember.hasAgg()){
			for (RuleDto rule : bizRules) {
				if (checkRelate(cell, rule.getLeftMembers())
						&& BooleanUtils.isFalse(rule.isIfHasNotParam())) {
					return rule;
				}
			}
		}else {
			// Rules whose leaf feature is NOTLEAF are left out when the metric aggregates.
			bizRules = bizRules.stream().filter(e->e.getLeafFeature() != LeafFeature.NOTLEAF).collect(Collectors.toList());
			// 将单元格各维度成员展开为所有明细成员
			Map<String, Set<String>> cellScope = Maps.newHashMap();
			Map<String, Long> finalViewMap = viewMap;
			cell.forEach((dimNum, memb) -> {
				// Each member is expanded in the view mapped to its dimension, or with a null view
				// when the map has no entry for it.
				List<Member> detailMemberList = modelCache.getMember(dimNum, finalViewMap.get(dimNum), memb,
						RangeEnum.ALL_DETAIL.getIndex());
				Set<String> members = detailMemberList.stream().map(BaseCache::getNumber)
						.collect(Collectors.toSet());
				cellScope.put(dimNum, members);
			});
			// The dataset's dimension numbers are passed to RuleRelationService.checkRelate
			// together with the expanded scope.
			List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
			for (RuleDto rule : bizRules) {
				if (RuleRelationService.getInstance().checkRelate(cellScope, rule.getLeftMembers(), dimNumbers)
						&& BooleanUtils.isFalse(rule.isIfHasNotParam())) {
					return rule;
				}
			}
		}
		// Null when no rule qualifies, which the checkCellDetailHasRule overloads report as false.
		return null;
	}

}
