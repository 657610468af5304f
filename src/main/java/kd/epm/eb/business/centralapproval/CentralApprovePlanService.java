/*
 * Reads the effective approval plans of a model from the "eb_centralappplanentity" entity and
 * turns them into DTOs, id sets or keyed maps for callers. The first four query methods load full
 * plan objects through BusinessDataServiceHelper.loadFromCache and walk their entry collections in
 * memory. getQuotedCentralSchemes instead runs a flat QueryServiceHelper query, and the two
 * getQuotedCentralScheme* methods invert its result into a per-scheme index. No instance state is
 * shared between calls, so the methods can be called in any order.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.ApproveAdjustDimEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CenClassifyTypeEnum;
import kd.epm.eb.common.centralapproval.SimpleMemberDto;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanClassifyEntity;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

// 获取审核方案实体的业务类
public class CentralApprovePlanService {
	/**
	 * 日志
	 */
	private static Log log = LogFactory.getLog(CentralApprovePlanService.class);


	/**
	 * Each call returns a new instance; since the class holds only the static logger, any instance
	 * behaves the same.
	 */
	public static  CentralApprovePlanService getInstance() {
		return new CentralApprovePlanService();
	}

	/**
	 * Private so that instances are obtained only through getInstance.
	 */
	private CentralApprovePlanService(){}

	/**
	 * 获取审核方案的基础信息
	 */
	public List<ApprovePlanDto> getApprovePlanByCentralPlanIds(Long centralPlanId,Long modelId){
		List<ApprovePlanDto> result = new ArrayList<>(16);
		// If either id counts as empty under IDUtils.isEmptyLong, nothing is queried and the empty
		// list is returned.
		if(IDUtils.isEmptyLong(centralPlanId) || IDUtils.isEmptyLong(modelId)){
			return result;
		}
		QFilter filter = new QFilter("model","=",modelId);
		filter.and("effectstatus","=",true);
		// Only model and effect status can be filtered in the query, because the match on
		// centralPlanId is against child entry rows; that match is done in the loop below.
		Map<Object, DynamicObject> approvePlanCollection = BusinessDataServiceHelper.loadFromCache(
				"eb_centralappplanentity",filter.toArray());
		for(Map.Entry<Object, DynamicObject> entry: approvePlanCollection.entrySet()){
			DynamicObject value = entry.getValue();
			Long id = value.getLong("id");
			String name = value.getString("name");
			String number = value.getString("number");
			DynamicObjectCollection centralizedentryentity = value.getDynamicObjectCollection("centralizedentryentity");
			// One DTO per plan; the break at the first matching entry row ensures a plan is added
			// at most once. For example, a plan whose entry rows reference schemes 5, 7 and 7
			// yields one DTO when centralPlanId is 7.
			ApprovePlanDto dto = new ApprovePlanDto();
			for(DynamicObject dynamicObject : centralizedentryentity){
				DynamicObject centralizedscheme = dynamicObject.getDynamicObject("centralizedscheme");
				if(centralizedscheme == null){
					continue;
				}
				long centralSchemeId = centralizedscheme.getLong("id");
				// centralSchemeId is boxed to Long here, so equals compares values rather than
				// references.
				if(centralPlanId.equals(centralSchemeId)){
					dto.setId(id);
					dto.setName(name);
					dto.setNumber(number);
					result.add(dto);
					break;
				}
			}
		}
		return result;

	}


	public List<ApprovePlan> getApprovePlanCfgByNumbers(Set<String> numbers,Long modelId){
		List<ApprovePlan> result = new ArrayList<>(16);
		QFilter filter = new QFilter("model","=",modelId);
		// A null numbers set drops the number filter, so every effective plan of the model is
		// returned.
		if(numbers != null){
			filter.and("number","in",numbers);
		}
		filter.and("effectstatus","=",true);
		Map<Object, DynamicObject> approvePlanObjs = BusinessDataServiceHelper.loadFromCache(
				"eb_centralappplanentity",filter.toArray());
		for(Map.Entry<Object, DynamicObject> entry: approvePlanObjs.entrySet()){
			ApprovePlan approvePlan = new ApprovePlan();
			DynamicObject value = entry.getValue();
			// The plan id is taken from the map key, which loadFromCache fills with the primary
			// key, and is cast directly to Long.
			Long id = (Long) entry.getKey();
			String name = value.getString("name");
			String number = value.getString("number");
			String classify = value.getString("classify");
			DynamicObject approveclassify = value.getDynamicObject("approveclassify");
			if(approveclassify!=null){
				ApprovePlanClassifyEntity approvePlanClassifyEntity = new ApprovePlanClassifyEntity();
				approvePlanClassifyEntity.setId(approveclassify.getLong("id"));
				approvePlanClassifyEntity.setParentId(approveclassify.getLong("parentid"));
				approvePlanClassifyEntity.setNumber(approveclassify.getString("number"));
				approvePlanClassifyEntity.setName(approveclassify.getString("name"));

				approvePlan.setApprovePlanClassifyEntity(approvePlanClassifyEntity);
			}
			//是否集中审批
			boolean centralizedstatus = value.getBoolean("centralizedstatus");
			approvePlan.setId(id);
			approvePlan.setName(name);
			approvePlan.setNumber(number);
			// The stored classify string is mapped to its enum through
			// CenClassifyTypeEnum.getTypeByNumber.
			approvePlan.setTypeEnum(CenClassifyTypeEnum.getTypeByNumber(classify));
			approvePlan.setCenApprove(centralizedstatus);
			//单据模板
			List<Long> templateIds = new ArrayList<>(16);
			// Template ids keep entry-row order; rows without a bill template are skipped, and
			// duplicates are kept because this is a list.
			DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
			if(CollectionUtils.isNotEmpty(entryentity)){
				for(DynamicObject dynamicObject : entryentity){
					DynamicObject billTemplate = dynamicObject.getDynamicObject("billtemplate");
					if(billTemplate!=null){
						long templateId = billTemplate.getLong("id");
						templateIds.add(templateId);
					}
				}

			}
			approvePlan.setTemplates(templateIds);
			//集中审批校验的方案id集合
			List<Long> centralPlans = new ArrayList<>(16);
			// Collects the ids of the centralized schemes this plan is checked against, skipping
			// rows whose scheme reference is empty.
			DynamicObjectCollection centralizedentryentity = value.getDynamicObjectCollection("centralizedentryentity");
			if(CollectionUtils.isNotEmpty(centralizedentryentity)){
				for(DynamicObject dynamicObject : centralizedentryentity){
					DynamicObject centralizedscheme = dynamicObject.getDynamicObject("centralizedscheme");
					if(centralizedscheme == null){
						continue;
					}
					long centralizedschemeId = centralizedscheme.getLong("id");
					centralPlans.add(centralizedschemeId);
				}

			}
			approvePlan.setCentralPlans(centralPlans);

			//审批人
			Map<ApproverTypeEnum,List<ApproverDto>> approvers = new HashMap<>(16);
			DynamicObjectCollection auditorentryentity = value.getDynamicObjectCollection("auditorentryentity");
			if(CollectionUtils.isNotEmpty(auditorentryentity)){
				for(DynamicObject dynamicObject : auditorentryentity){
					String auditortype = dynamicObject.getString("auditortype");
					ApproverTypeEnum approverEnumByValue = ApproverTypeEnum.getApproverEnumByValue(auditortype);
					List<ApproverDto> approverDtos = approvers.computeIfAbsent(approverEnumByValue, t -> new ArrayList<>(16));
					ApproverDto approverDto = new ApproverDto();
					approverDto.setAuditortype(auditortype);
					//审核人范围
					String auditorrange = dynamicObject.getString("auditorrange");
					//基准组织key
					String billorgkey = dynamicObject.getString("billorgkey");
					//wfrole 审批岗位
					DynamicObject wfrole = dynamicObject.getDynamicObject("wfrole");
					if(wfrole != null){
						approverDto.setWfrole(wfrole.getLong("id"));
					}
					String relationtype = dynamicObject.getString("relationtype");
					String referenceperson = dynamicObject.getString("referenceperson");
					// The stored relation integer is turned into ApproverRelationEnum further
					// down, when it is set on the DTO.
					int relation = dynamicObject.getInt("relation");
					//person 人员
					DynamicObject person = dynamicObject.getDynamicObject("person");
					if(person!=null) {
						approverDto.setPerson(person.getLong("id"));
					}
					approverDto.setAuditorrange(auditorrange);
					approverDto.setBillorgkey(billorgkey);
					approverDto.setRelationtype(relationtype);
					approverDto.setReferenceperson(referenceperson);

					approverDto.setRelation(ApproverRelationEnum.getByValue(relation));
					approverDtos.add(approverDto);
				}
			}
			approvePlan.setApprovers(approvers);
			//适用范围维度管理
			List<ApproveAdjustDimEntry> appDimMemLevel = new ArrayList<>(16);
			DynamicObjectCollection adjdimentryentity = value.getDynamicObjectCollection("adjdimentryentity");
			// Member rows link to dimension rows by value: a member row belongs to the dimension
			// row whose rowid equals its relationrowid.
			DynamicObjectCollection adjmemberentryentity = value.getDynamicObjectCollection("adjmemberentryentity");
			if(CollectionUtils.isNotEmpty(adjdimentryentity)){
				for(DynamicObject dynamicObject : adjdimentryentity){
					ApproveAdjustDimEntry approveAdjustDimEntry = new ApproveAdjustDimEntry();
					DynamicObject dimensionid = dynamicObject.getDynamicObject("dimensionid");
					if(dimensionid != null){
						String dimNum = dimensionid.getString("number");
						approveAdjustDimEntry.setDimNumber(dimNum);
					}
					String rowid = dynamicObject.getString("rowid");
					String dimmemlevel = dynamicObject.getString("dimmemlevel");//维度成员层级类型
					String rangetype = dynamicObject.getString("rangetype");
					ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue = ApproveAdjDimTypeEnum.RangeTypeEnum.getTypeByValue(rangetype);
					String orgreferencefield = dynamicObject.getString("orgreferencefield");

					approveAdjustDimEntry.setLevel(dimmemlevel);
					approveAdjustDimEntry.setEntityField(orgreferencefield);
					approveAdjustDimEntry.setType(typeByValue);

					// Members are gathered only when the dimension row has no org reference field;
					// otherwise members stays unset on the entry.
					if(CollectionUtils.isNotEmpty(adjmemberentryentity)){
						if(StringUtils.isEmpty(orgreferencefield)){
							Set<Long> members = new HashSet<>(16);
							// Every member row is scanned for each dimension row. For example,
							// with dimension rowid "r1" and member rows tagged r1, r1 and r2
							// holding ids 10, 10 and 20, members becomes {10}.
							for(DynamicObject object : adjmemberentryentity){
								long memberId = object.getDynamicObject("memberid").getLong("id");
								String relationrowid = object.getString("relationrowid");
								if(StringUtils.equals(relationrowid,rowid)){
									members.add(memberId);
								}
							}
							approveAdjustDimEntry.setMembers(members);
						}
					}
					appDimMemLevel.add(approveAdjustDimEntry);
				}
			}
			approvePlan.setAppDimMemLevel(appDimMemLevel);
			result.add(approvePlan);
		}
		return result;
	}

	/**
	 * Unlike getApprovePlanCfgByNumbers, numbers is always applied as a filter. Ids go into a set,
	 * so a template shared by several plans appears once.
	 */
	public Set<Long> getApprovePlanTemplatesByNumbers(Set<String> numbers,Long modelId){
		Set<Long> templateIds = new HashSet<>(16);
		QFilter filter = new QFilter("model","=",modelId);
		filter.and("number","in",numbers);
		filter.and("effectstatus","=",true);
		Map<Object, DynamicObject> approvePlanObjs = BusinessDataServiceHelper.loadFromCache(
				"eb_centralappplanentity",filter.toArray());
		for(Map.Entry<Object, DynamicObject> entry: approvePlanObjs.entrySet()){
			DynamicObject value = entry.getValue();
			DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
			if(CollectionUtils.isNotEmpty(entryentity)){
				for(DynamicObject dynamicObject : entryentity){
					DynamicObject billTemplate = dynamicObject.getDynamicObject("billtemplate");
					if(billTemplate == null){
						continue;
					}
					long templateId = billTemplate.getLong("id");
					templateIds.add(templateId);
				}
			}
		}
		return templateIds;
	}
	/**
	 * 获取审核方案的基础信息
	 */
	public Map<String,Map<String,Object>> getApprovePlanInfoByNumbers(Set<String> numbers, Long modelId){
		Map<String,Map<String,Object>> result = new HashMap<>(16);
		// numbers must be non-null; an empty set or empty model id returns an empty map without
		// querying.
		if(IDUtils.isEmptyLong(modelId) || numbers.size()==0){
			return result;
		}
		// Non-centralized plans are kept apart, keyed by plan number, and are used only as a
		// fallback.
		Map<String,Map<String,Object>> noCentralSchemeMap = new HashMap<>(16);
		QFilter filter = new QFilter("model","=",modelId);
		filter.and("number","in",numbers);
		filter.and("effectstatus","=",true);
		Map<Object, DynamicObject> approvePlanObjs = BusinessDataServiceHelper.loadFromCache(
				"eb_centralappplanentity",filter.toArray());
		for(Map.Entry<Object, DynamicObject> entry: approvePlanObjs.entrySet()){
			DynamicObject value = entry.getValue();
			Long approveSchemeId = IDUtils.toLong(entry.getKey());
			String name = value.getString("name");
			String number = value.getString("number");
			boolean  centralizedStatus = value.getBoolean("centralizedstatus");
			// A centralized plan yields one map per referenced scheme, keyed by that scheme's
			// organization number; a later row with the same organization number overwrites the
			// earlier map.
			if(centralizedStatus){
				DynamicObjectCollection centralizedentryentity = value.getDynamicObjectCollection("centralizedentryentity");
				for(DynamicObject dynamicObject : centralizedentryentity){
					DynamicObject centralizedscheme = dynamicObject.getDynamicObject("centralizedscheme");
					if(centralizedscheme == null){
						continue;
					}
					// The scheme id is read through the entry row's dotted path, while the
					// organization name and number come from the scheme object.
					Long centralizePlanId = dynamicObject.getLong("centralizedscheme.id");
					String entityName = centralizedscheme.getString("entitynumber.name");
					String entityNumber = centralizedscheme.getString("entitynumber.number");
					Map<String,Object> objectMap = new HashMap<>(16);
					objectMap.put("approveSchemeName",name);
					objectMap.put("approveSchemeNumber",number);
					objectMap.put("approveSchemeId",approveSchemeId);
					objectMap.put("centralizePlanId",centralizePlanId);
					objectMap.put("centralizeApproveOrgName",entityName);
					objectMap.put("centralizeApproveOrgNumber",entityNumber);
					objectMap.put("centralizedstatus",centralizedStatus);
					result.put(entityNumber,objectMap);
				}
			}else{
				Map<String,Object> objectMap = new HashMap<>(16);
				objectMap.put("approveSchemeName",name);
				objectMap.put("approveSchemeNumber",number);
				objectMap.put("approveSchemeId",approveSchemeId);
				objectMap.put("centralizedstatus",centralizedStatus);
				noCentralSchemeMap.put(number,objectMap);
			}
		}
		// Centralized results take priority. For example, with plan A centralized under
		// organization O1 and plan B not centralized, only {O1: A's map} is returned and B is
		// dropped; B's map is returned only when no plan produced a centralized entry.
		if(result.size()==0)
			return noCentralSchemeMap;
		return result;
	}

	/**
	 * Inverts getQuotedCentralSchemes by scheme number. For example, P1→{S1,S2} and P2→{S1} give
	 * S1→{P1,P2} and S2→{P1}; the values are plan names.
	 */
	public Map<String, Set<String>> getQuotedCentralSchemeNumbers(Long modelId) {
		Map<String, Set<String>> centralSchemeQuoteInfo = new HashMap<>(16);
		Map<String, Set<SimpleMemberDto>> approveQuoteCentralScheme = getQuotedCentralSchemes(modelId);
		if (approveQuoteCentralScheme.size() > 0) {
			for (Map.Entry<String, Set<SimpleMemberDto>> entry : approveQuoteCentralScheme.entrySet()) {
				String approveSchemeName = entry.getKey();
				Set<SimpleMemberDto> centralSchemes = entry.getValue();
				for (SimpleMemberDto centralScheme : centralSchemes) {
					Set<String> approveSchemeNames = centralSchemeQuoteInfo.computeIfAbsent(centralScheme.getNumber(), e -> new HashSet<>());
					approveSchemeNames.add(approveSchemeName);
				}
			}
		}
		return centralSchemeQuoteInfo;
	}

	/**
	 * Same inversion as getQuotedCentralSchemeNumbers, but keyed by scheme id, so two schemes that
	 * share a number remain separate entries.
	 */
	public Map<Long, Set<String>> getQuotedCentralSchemeIds(Long modelId) {
		Map<Long, Set<String>> centralSchemeQuoteInfo = new HashMap<>(16);
		Map<String, Set<SimpleMemberDto>> approveQuoteCentralScheme = getQuotedCentralSchemes(modelId);
		if (approveQuoteCentralScheme.size() > 0) {
			for (Map.Entry<String, Set<SimpleMemberDto>> entry : approveQuoteCentralScheme.entrySet()) {
				String approveSchemeName = entry.getKey();
				Set<SimpleMemberDto> centralSchemes = entry.getValue();
				for (SimpleMemberDto centralScheme : centralSchemes) {
					Set<String> approveSchemeNames = centralSchemeQuoteInfo.computeIfAbsent(centralScheme.getId(), e -> new HashSet<>());
					approveSchemeNames.add(approveSchemeName);
				}
			}
		}
		return centralSchemeQuoteInfo;
	}

	/***
	 * @return  key: 审核方案名称 value 集中审批方案基础信息
	 */
	public Map<String, Set<SimpleMemberDto>> getQuotedCentralSchemes(Long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("effectstatus", "=", true);
		// The dotted field paths make the query return one flattened row per plan and centralized
		// entry row, so a single plan can appear on several rows.
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_centralappplanentity",
				"name,centralizedentryentity.centralizedscheme.id,centralizedentryentity.centralizedscheme.number,centralizedentryentity.centralizedscheme.name", filter.toArray());
		if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
			// The map is sized by row count, which is at least the number of distinct plan names.
			Map<String, Set<SimpleMemberDto>> approveQuoteCentralScheme = new HashMap<>(dynamicObjectCollection.size());
			for (DynamicObject object : dynamicObjectCollection) {
				// Rows are grouped by plan name, so two effective plans with the same name share
				// one set.
				Set<SimpleMemberDto> curApproveQuoteCentralScheme = approveQuoteCentralScheme.computeIfAbsent(object.getString("name"), e -> new HashSet<>());
				curApproveQuoteCentralScheme.add(new SimpleMemberDto(object.getLong("centralizedentryentity.centralizedscheme.id"), object.getString("centralizedentryentity.centralizedscheme.name"),
						object.getString("centralizedentryentity.centralizedscheme.number")));
			}
			return approveQuoteCentralScheme;
		}
		// No matching rows gives an empty map.
		return new HashMap<>(0);
	}
}
