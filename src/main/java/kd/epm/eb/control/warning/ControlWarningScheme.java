/*
 * Wraps one warning scheme row, read from a map keyed by column name, together with its rule,
 * organisation ranges, member entries and receivers. Ids, unit and message are read from the map
 * on first use and then cached. Organisation ranges are collected through addOrgRange. buildOrgIds
 * then expands them through the model cache into single organisation ids, with excluded ones
 * removed.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ControlWarningScheme {

	private Map<String,Object> schemeData = null;
	private Long id = null;
	public ControlWarningScheme(Map<String, Object> ms) {
		schemeData = ms;
	}
	
	public Long getId() {
		// Cached after the first read, so later changes to the map are not seen.
		if(id == null) {
			id = IDUtils.toLong(schemeData.get("fid"));
		}
		return id;
	}

	public String getNumber() {
		return String.valueOf(schemeData.get("fnumber"));
	}
	
	private DataUnitEnum unit = null;
	public DataUnitEnum getUnit() {
		// A missing funit is read as index 0; an index with no matching unit falls back to YUAN.
		if(unit == null) {
			int unitindex = Convert.toInt(schemeData.get("funit"),0);
			unit = DataUnitEnum.getEnumByIndex(unitindex);
			if(unit == null) {
				unit = DataUnitEnum.YUAN;
			}
		}
		return unit;
	}
	
	public int getPrecision() {
		return Convert.toInt(schemeData.get("fprecision"),2);
	}

	private Long modelId = null;
	public Long getModelId() {
		if(modelId== null) {
			modelId = IDUtils.toLong(schemeData.get("fmodel"));
		}
		return modelId;
	}
	
	private Long bussModelId = null;
	public Long getBussModelId() {
		if(bussModelId== null) {
			bussModelId = IDUtils.toLong(schemeData.get("fbusinessmodel"));
		}
		return bussModelId;
	}
	
	private Long warnningRuleId = null;
	public Long getWarnningRuleId() {
		if(warnningRuleId== null) {
			warnningRuleId = IDUtils.toLong(schemeData.get("fwarnningrule"));
		}
		return warnningRuleId;
	}
	
	public Long getModelKey() {
		return BizModel.getKey(getModelId(), getBussModelId());
	}
	
	private Set<Long> dimensionIds = Sets.newHashSet();
	public Set<Long> getDimensionIds() {
		return dimensionIds;
	}
	
	/**
	 * Maps organisation id to range index. Before buildOrgIds it holds the configured ranges;
	 * afterwards it holds the expanded ids, each with the ONLY range.
	 */
	private Map<Long,Integer> orgMap = Maps.newHashMap();
	private Map<Long,Integer> excludeOrgMap = Maps.newHashMap();
	
	public List<Long> getOrgIds() {
		if(orgMap.isEmpty()) {
			return Lists.newArrayList();
		}
		return new ArrayList<Long>(orgMap.keySet());
	}
	
	public void addOrgRange(Long org,Integer range,boolean isexclude) {
		if(isexclude) {
			this.excludeOrgMap.put(org, range);
		}else {
			this.orgMap.put(org,range);
		}
	}
	
	/**
	 * Replaces the included map with the expanded included organisations minus the expanded
	 * excluded ones, each stored with the ONLY range. It also clears the excluded map, so a second
	 * call has nothing left to exclude. If the model has no cache helper, both maps stay
	 * unchanged.
	 */
	public void buildOrgIds() {
		IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(getModelId());
		if(cachehelper== null) {
			return;
		}
		Dimension orgDim = cachehelper.getDimension(SysDimensionEnum.Entity.getNumber());
		Set<Long> orgIds = new LinkedHashSet<>(16);
		queryOrgIds(cachehelper, orgDim, this.orgMap, orgIds,this.getBussModelId());
		Set<Long> excludeOrgIds = new HashSet<>(16);
		queryOrgIds(cachehelper, orgDim, this.excludeOrgMap, excludeOrgIds,this.getBussModelId());
		this.orgMap.clear();
		this.excludeOrgMap.clear();
		for(Long orgId : orgIds) {
			//只过滤个体范围
			if(excludeOrgIds.contains(orgId)) {
				continue;
			}
			this.addOrgRange(orgId, RangeEnum.ONLY.getIndex(), false);
		}
	}
	
	/**
	 * For each id, finds the entity member in any view of the business model, then adds the ids of
	 * the members that its range index selects. Ids that are not found, or that give no members,
	 * are skipped. Results are added to the caller's set.
	 */
	public void queryOrgIds(IModelCacheHelper cachehelper,Dimension orgDim,Map<Long,Integer> orgMap,Set<Long> orgIds,Long bussModelId) {
		Member m = null;
		List<Member> members = null;
		for(Map.Entry<Long, Integer> entry : orgMap.entrySet()) {
			m = cachehelper.getMemberByAnyView(bussModelId,SysDimensionEnum.Entity.getNumber(), entry.getKey());
			if(m== null) {
				continue;
			}
			members = cachehelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), bussModelId,m.getNumber(), entry.getValue().intValue());
			if(members == null) {
				continue;
			}
			members.forEach(f->orgIds.add(f.getId()));
		}
	}

	private Map<Long,ControlWarningSchemeEntry> entrys = Maps.newHashMap();
	
	public Map<Long, ControlWarningSchemeEntry> getEntrys() {
		return entrys;
	}
	
	/**
	 * Groups member ids first by entity and then by dimension; a repeated id is added again
	 * because the inner collection is a list.
	 */
	public void addMember(Long entityId,Long dimensionid,Long memberid,Integer range) {
		ControlWarningSchemeEntry entry = getEntrys().computeIfAbsent(entityId, f->new  ControlWarningSchemeEntry());
		entry.getMemberMap().computeIfAbsent(dimensionid, f->Lists.newArrayList()).add(memberid);
	}
	
	private String messageRule = null;
	public String getMessageRule() {
		// The language-specific message wins when it is non-empty; otherwise the plain message is
		// used.
		if(messageRule == null) {
			String langMsg = (String) schemeData.get("fwarnningmsglang");
			if (StringUtils.isNotEmpty(langMsg)) {
				messageRule = langMsg;
			}else {
				messageRule = (String) schemeData.get("fwarnningmsg");
			}
		}
		return messageRule;
	}
	
	private ControlWarningRule rule= new ControlWarningRule();
	
	public ControlWarningRule getRule() {
		return rule;
	}

	private Map<String,List<ControlWarningReceiver>> receivers = Maps.newHashMap();
	public Map<String, List<ControlWarningReceiver>> getReceivers() {
		return receivers;
	}
	
}
