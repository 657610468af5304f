/*
 * Builds central approval scheme objects from stored eb_centralscheme records, changes their
 * status, deletes them, checks field uniqueness and works out approver user ids for an approval
 * bill. Loading a scheme runs from getCentralSchemesById through getCentralSchemes to
 * packageCentralSchemeObject, which turns each account and organization row into member ids
 * through the model cache. getCentralSchemeMutexInfo loads schemes with leaf expansion and reports
 * where other schemes overlap the selected ones in both organizations and accounts. getApprovers
 * handles each ApproverDto by its type: a direct person id, users related to a field of the bill,
 * or the workflow-role holder found by climbing the organization tree.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.CentralSchemeMutexInfo;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;

public class ApprovePlanUtil {

	private static final Log log = LogFactory.getLog(ApprovePlanUtil.class);

	/**
	 * Created eagerly and shared by every caller; the class keeps no mutable fields, so the one
	 * instance holds no per-call data.
	 */
	private final static ApprovePlanUtil instance = new ApprovePlanUtil();

	public static ApprovePlanUtil getInstance() {
		return instance;
	}

	/**
	 * 根据编码获取审批方案
	 * 
	 * @param numbers
	 * @param modelId
	 * @return
	 */
	public List<ApprovePlan> getApprovePlansByNumber(Set<String> numbers, Long modelId) {
		// A null or empty set returns a new empty list without calling the plan service.
		if (numbers == null || numbers.size() == 0) {
			return new ArrayList<>(16);
		}
		return CentralApprovePlanService.getInstance().getApprovePlanCfgByNumbers(numbers, modelId);
	}

	public List<CentralScheme> getCentralSchemesById(List<Long> cenSchemes, Boolean isAllDetail) {
		QFilter qFilter = new QFilter("id", "in", cenSchemes);
		return getCentralSchemes(qFilter, isAllDetail);
	}

	public List<CentralScheme> getCentralSchemes(QFilter qFilter, Boolean isAllDetail) {
		List<CentralScheme> centralScheme = new ArrayList<>(16);
		// Only ids are queried first; an empty result returns the empty list before any cache load
		// is attempted.
		List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralscheme", null);
		log.info("ApprovePlanUtil.getIdList: " + idList.toString());
		if (idList.size() == 0) {
			return centralScheme;
		}
		// Records come from the cache keyed by id, so the order of the returned schemes follows
		// the map's values, not the filter.
		Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache(idList.toArray(), "eb_centralscheme");
		if (load != null) {
			for (DynamicObject dynamicObject : load.values()) {
				centralScheme.add(packageCentralSchemeObject(dynamicObject, isAllDetail));
			}
		}
		return centralScheme;
	}

	public CentralScheme packageCentralSchemeObject(DynamicObject dynamicObject, Boolean isAllDetail) {
		if (dynamicObject == null) {
			return null;
		}
		Long id = dynamicObject.getLong("id");
		String name = dynamicObject.getString("name");
		String number = dynamicObject.getString("number");
		Boolean status = dynamicObject.getBoolean("status");
		// The header's entitynumber becomes the scheme's central entity, while collectEntity below
		// comes from the organization rows.
		Long centralEntity = dynamicObject.getLong("entitynumber.id");
		Long modelId = dynamicObject.getLong("model.id");
		Long modifier = dynamicObject.getLong("modifier.id");
		Date modifyDate = dynamicObject.getDate("modifydate");
		Long bizModelId = dynamicObject.getLong("bizrange.id");
		DynamicObjectCollection entryEntity1 = dynamicObject.getDynamicObjectCollection("entryentity1");
		// 账户集合
		Set<Long> accountSet = new HashSet<>(16);
		if (entryEntity1 != null && entryEntity1.size() > 0) {
			for (DynamicObject k : entryEntity1) {
				String accountNumber = k.getString("accountnumber.number");
				int accountRange = k.getInt("accountscope");
				// Each account row is expanded by its number and scope value into
				// account-dimension members with no view; the ids of all members found are merged
				// into one set.
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
				List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber, accountRange);
				if (members != null && members.size() > 0) {
					members.forEach(h -> accountSet.add(h.getId()));
				}
			}
		}
		// 审核人集合
		Set<Long> approver = new HashSet<>(16);
		// 集中实体id
		Long collectEntity = null;
		// 组织成员
		DynamicObjectCollection entryentity2 = dynamicObject.getDynamicObjectCollection("entryentity2");
		// 组织集合
		Set<Long> orgSet = new HashSet<>(16);
		if (entryentity2 != null && entryentity2.size() > 0) {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			// Organization rows are expanded inside the entity view that belongs to the
			// business-model range, looked up once and reused for every row.
			Long orgView = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
			for (DynamicObject k : entryentity2) {
				// 组织范围属性
				String orgNumber = k.getString("entitynumber1.number");
				int orgScope = k.getInt("orgscope");
				List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgView, orgNumber, orgScope);
				if (members != null && members.size() > 0) {
					members.forEach(h -> {
						// With isAllDetail false each matched member is kept as is; with true a
						// non-leaf member is replaced by its leaves, so a parent P with leaves A
						// and B adds A and B but not P.
						if (!isAllDetail) {
							orgSet.add(h.getId());
						} else {
							if (h.isLeaf()) {
								orgSet.add(h.getId());
							} else {
								List<Member> leafMembers = h.getLeaf();
								leafMembers.forEach(m -> orgSet.add(m.getId()));
							}
						}
					});
				}

				// Checkers are read only while the set is still empty, so the first organization
				// row that has any checkers decides the approvers and later rows' checkers are
				// ignored.
				if (approver.size() == 0) {
					DynamicObjectCollection dynamicObjectCollection = k.getDynamicObjectCollection("checker");
					if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
						for (DynamicObject checkerObject : dynamicObjectCollection) {
							approver.add((Long) checkerObject.get("fbasedataid.id"));
						}
					}
				}

				// The collecting organization is likewise taken from the first row only.
				if (collectEntity == null) {
					DynamicObject collectOrgObject = k.getDynamicObject("collectorg");
					collectEntity = collectOrgObject.getLong("id");
				}
			}
		}
		CentralScheme centralScheme = new CentralScheme(id, name, number, status, modifier, modifyDate, accountSet, orgSet, centralEntity, collectEntity, approver);
		centralScheme.setBizRangeId(bizModelId);
		return centralScheme;
	}

	public boolean exist(Long modelId, String field, String expectStr, Long schemeId) {
		QFilter qf1 = new QFilter("model", "=", modelId);
		QFilter qf2 = new QFilter(field, "=", expectStr);
		// When a scheme id is given, that record is excluded so a scheme being edited does not
		// count as a duplicate of itself; null or 0 checks against all schemes of the model.
		if (schemeId != null && schemeId != 0L)
			qf2.and(new QFilter("id", "!=", schemeId));
		return QueryServiceHelper.exists("eb_centralscheme", new QFilter[] { qf1, qf2 });
	}

	/**
	 * 批量设置方案状态
	 * 
	 * @param status true(启用) false(禁用)
	 * @param schemeIds
	 */
	public void updateStatus(boolean status, List<Long> schemeIds) {
		// All loaded schemes get the same user and timestamp, read once before the loop.
		Long userId = UserUtils.getUserId();
		Date now = TimeServiceHelper.now();
		// Only the four listed fields are loaded, which is enough for the save below; ids with no
		// record are simply not loaded.
		DynamicObject[] objs = BusinessDataServiceHelper.load("eb_centralscheme", "id,status,modifier,modifydate", new QFilter[] { new QFilter("id", "in", schemeIds) });
		for (DynamicObject obj : objs) {
			obj.set("status", status);
			obj.set("modifier", userId);
			obj.set("modifydate", now);
		}
		SaveServiceHelper.save(objs);
	}

	/**
	 * 批量删除方案
	 * 
	 * @param schemeIds
	 */
	public void deleteSchemes(List<Long> schemeIds) {
		// The delete runs inside a required transaction; any failure is logged, the transaction is
		// marked for rollback and the error is rethrown as KDBizException with the original
		// message.
		try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete("eb_centralscheme", new QFilter[] { new QFilter("id", "in", schemeIds) });
			} catch (Throwable e1) {
				log.error(e1);
				tx.markRollback();
				throw new KDBizException(e1.getMessage());
			}
		}
	}

	/**
	 * 获取审批 人/相关人 id集合
	 * 
	 * @param type
	 * @param approvers
	 * @param approveBill
	 * @return
	 */
	public Set<Long> getApprovers(ApproverTypeEnum type, List<ApproverDto> approvers, ApproveBill approveBill) {

		// Results from all matching entries are merged into one set, so an id produced by several
		// entries appears once.
		Set<Long> approverIds = new HashSet<>(16);

		approvers.forEach(e -> {
			String auditorType = e.getAuditortype();
			// 按类型筛选 人
			if (type.getValue().equals(auditorType)) {
				// Only entries whose auditortype equals the requested type's value are handled;
				// calling with PERSON ignores relation and workflow-role entries entirely.
				Long person;
				ApproverRelationEnum relation;
				switch (type) {
					// 人
					case PERSON:
						person = e.getPerson();
						// A null or zero person id adds nothing.
						if (person != null && person != 0) {
							approverIds.add(person);
						}
						break;
					// 相关人
					case RELATE:
						relation = e.getRelation();
						String referField = e.getReferenceperson();
						approverIds.addAll(getRelationApprovers(relation, referField, approveBill));
						break;
					// 流程角色
					case WORKFLOW_ROLE:
						Long role = e.getWfrole();
						approverIds.addAll(getApproversByWorkFlowRole(role, approveBill));
						break;
					default:
						break;
				}
			}
		});
		return approverIds;
	}

	// 获取流程角色人员
	private Set<Long> getApproversByWorkFlowRole(Long role, ApproveBill approveBill) {
		Set<Long> approvers = new HashSet<>(16);
		// A role id with no stored wf_role record yields an empty set.
		DynamicObject wf_role = BusinessDataServiceHelper.loadSingle(role, "wf_role");
		if (wf_role == null) {
			return approvers;
		}
		// 组织 审批人map
		Map<Long, Long> orgApproverMap = new HashMap<>(16);
		//wfrole 流程角色
		DynamicObjectCollection roleEntries = wf_role.getDynamicObjectCollection("roleentry");
		// Builds a map from organization id to approver; rows without an organization are skipped,
		// and a later row for the same organization overwrites an earlier one.
		for (DynamicObject roleEntry : roleEntries) {
			//获取组织
			DynamicObject org = roleEntry.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			Long orgId = org.getLong("id");
			// 添加人
			DynamicObject user = roleEntry.getDynamicObject("user");
			if (user == null) {
				String alternateType = roleEntry.getString("alternatetype");
				// A row with no user but alternatetype "superior" stores -1 as a marker, which
				// getSuperApprover later replaces with the reporter's direct superior.
				if ("superior".equals(alternateType)) {
					orgApproverMap.put(orgId, -1L);
					continue;
				}
				DynamicObject alternateUser = roleEntry.getDynamicObject("alternateuser");
				if (alternateUser != null) {
					orgApproverMap.put(orgId, alternateUser.getLong("id"));
				}
				// With no user and no alternate user the organization stays unmapped, so the
				// lookup climbs to its parent organization.
				continue;
			}
			// 添加人是否有效
			String enable = user.getString("enable");
			// A user whose enable value is "0" is skipped, leaving the organization unmapped as
			// above.
			if ("0".equalsIgnoreCase(enable)) {
				continue;
			}
			orgApproverMap.put(orgId, user.getLong("id"));
		}
		// 获取行政报告人
		Set<Long> reporters = getReporters(approveBill);
		// 获取各个行政报告人 上级
		reporters.forEach(e -> {
			// Each reporter is resolved from its main organization; a result of 0 skips that
			// reporter.
			long userMainOrgId = UserServiceHelper.getUserMainOrgId(e);
			if (userMainOrgId != 0) {
				Long approver = getSuperApprover(orgApproverMap, userMainOrgId, e);
				// A result of 0 means no approver was found anywhere up the tree and is not added.
				if (approver != 0)
					approvers.add(approver);
			}
		});
		return approvers;
	}

	// 通过递归反查上级用户
	private Long getSuperApprover(Map<Long, Long> orgApproverMap, Long userMainOrgId, Long userId) {
		// Returns the mapped approver for the organization, or climbs upward until one is found; 0
		// means none. Example: map {10 -> 55}, user org 30 whose parent is 20 whose parent is 10
		// gives 55.
		Long approver = 0L;
		Long approverInfo = orgApproverMap.get(userMainOrgId);
		if (approverInfo != null && approverInfo != 0) {
			approver = approverInfo;
			// The -1 marker resolves to the first direct superior of the user; with no superior
			// the result falls back to 0.
			if (approver == -1L) {
				Set<Long> superiors = GetUsersUtil.getInstance().getUsersByType(Collections.singleton(userId), ApproverRelationEnum.DIRECT_SUPERIOR, false);
				if (superiors.size() != 0) {
					approver = superiors.iterator().next();
				} else {
					approver = 0L;
				}
			}
		} else {
			// Asks for the direct parent of the organization and recurses with it; an empty answer
			// ends the climb with 0.
			Map<Long, Long> superOrgIdMap = OrgUnitServiceHelper.getDirectSuperiorOrg("01", Collections.singletonList(userMainOrgId));
			if (superOrgIdMap.size() != 0) {
				approver = getSuperApprover(orgApproverMap, superOrgIdMap.get(userMainOrgId), userId);
			}
		}
		return approver;
	}

	private Set<Long> getRelationApprovers(ApproverRelationEnum relation, String referField, ApproveBill approveBill) {
		// Each missing input stops resolution with a localized KDBizException: an empty reference
		// field, no users found for that field, or a null relation.
		if (StringUtils.isEmpty(referField)) {
			throw new KDBizException(ResManager.loadKDString("未获取到审批单中的参照人字段信息。", "CentralWorkflowApprover_7", "epm-eb-formplugin", new Object[0]));
		}
		Set<Long> reporter = getReportersByReferField(referField, approveBill);
		if (reporter.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("未获取到审批单中的参照人信息。", "CentralWorkflowApprover_1", "epm-eb-formplugin", new Object[0]));
		}
		if (relation == null) {
			throw new KDBizException(ResManager.loadKDString("未获取到方案中的行政审批关系。", "CentralWorkflowApprover_2", "epm-eb-formplugin", new Object[0]));
		}
		// The relation is applied to every referenced user at once and the related users are
		// returned as one set.
		return GetUsersUtil.getInstance().getUsersByType(reporter, relation, false);
	}

	/**
	 * 获取相关人的值
	 * 
	 * @param referField
	 * @param approveBill
	 * @return
	 */
	private Set<Long> getReportersByReferField(String referField, ApproveBill approveBill) {
		Set<Long> reporters = new HashSet<>(16);
		// The fixed names map to the bill's creator, modifier, auditor or all entry reporters; any
		// other name is looked up as a base-data field on the stored bill.
		switch (referField) {
			case "creater":
				reporters.add(approveBill.getCreator());
				break;
			case "modifier":
				reporters.add(approveBill.getModifier());
				break;
			case "auditor":
				reporters.add(approveBill.getAuditor());
				break;
			case "reporter":
				reporters.addAll(getReporters(approveBill));
				break;
			default:
				reporters.addAll(getOtherBaseDataFieldInBill(referField, approveBill));
		}
		return reporters;
	}

	private Set<Long> getReporters(ApproveBill approveBill) {
		List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
		// Reporters from every bill entry are collected, with duplicates merged by the set.
		return approveBillEntries.stream().map(ApproveBillEntry::getReporter).collect(Collectors.toSet());
	}

	public Set<Long> getOtherBaseDataFieldInBill(String referField, ApproveBill approveBill) {
		Set<Long> fieldData = new HashSet<>(16);
		Long id = approveBill.getId();
		// A bill with a positive parent id is read from its parent record instead of its own.
		if (approveBill.getParentId() != null && approveBill.getParentId() > 0) {
			id = approveBill.getParentId();
		}
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "eb_centralappbill");
		DynamicObjectType dataEntityType = bill.getDynamicObjectType();
		// 单据头
		fieldData.addAll(getBaseDataFieldInDynamicObject(referField, dataEntityType, bill, null));
		// The header is searched first; the rows of centralapprptentity are only searched when the
		// header gave no value.
		if (fieldData.size() == 0) {
			// 获取单据体行政分录
			DynamicObjectCollection centralAppRptEntity = bill.getDynamicObjectCollection("centralapprptentity");
			DynamicObjectType dynamicObjectType = centralAppRptEntity.getDynamicObjectType();
			fieldData.addAll(getBaseDataFieldInDynamicObject(referField, dynamicObjectType, null, centralAppRptEntity));
		}

		return fieldData;
	}

	private Set<Long> getBaseDataFieldInDynamicObject(String referField, DynamicObjectType dataEntityType, DynamicObject bill, DynamicObjectCollection entryEntity) {
		Set<Long> reporters = new HashSet<>(16);
		// Matches the field by property name on the given type and reads it from the header object
		// when one is passed, otherwise from every entry row.
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			if (referField.equals(name)) {
				Class<?> propertyType = property.getPropertyType();
				String typeName = propertyType.getName();
				// Only properties whose Java type name contains "DynamicObject" are read; a
				// matching field of any other type adds nothing.
				if (typeName.contains("DynamicObject")) {
					if (bill != null) {
						DynamicObject dynamicObject = bill.getDynamicObject(referField);
						if (dynamicObject != null)
							reporters.add(bill.getDynamicObject(referField).getLong("id"));
					} else {
						// Collects the referenced id from every row, so several rows pointing at
						// the same user add it once.
						reporters.addAll(entryEntity.stream().map(e -> e.getLong(referField + ".id")).collect(Collectors.toSet()));
					}
				}
			}
		}
		return reporters;
	}

	/**
	 * 获取互斥调整方案信息
	 * 
	 * @param curCentralSchemeIds    当前选中的互斥方案ids
	 * @param othersCentralSchemeIds 其他所有互斥调整方案
	 * @return
	 */
	public Map<Long, CentralSchemeMutexInfo> getCentralSchemeMutexInfo(Set<Long> curCentralSchemeIds, Set<Long> othersCentralSchemeIds) {
		// 构造返回值
		Map<Long, CentralSchemeMutexInfo> map = new HashMap<>(16);
		// Both id sets are merged so every scheme is loaded in one call, with organizations
		// expanded to leaves.
		Set<Long> allSchemeIds = new HashSet<Long>(16) {{addAll(curCentralSchemeIds);addAll(othersCentralSchemeIds);}};
		// 获取所有调整方案的对象
		List<CentralScheme> centralSchemes = getCentralSchemesById(new ArrayList<>(allSchemeIds), true);
		if (centralSchemes == null) {
			return map;
		}
		// Keyed by scheme id so the selected and other ids can be looked up directly.
		Map<Long, CentralScheme> centralSchemeMap = centralSchemes.stream().collect(Collectors.toMap(CentralScheme::getId, u -> u));
		// 当前调整方案的 组织和账户范围集合
		Set<Long> entities = new HashSet<>(16);
		Set<Long> accounts = new HashSet<>(16);
		// 将选中的方案的组织合账户集合并起来
		for (Long curSchemeId : curCentralSchemeIds) {
			// Ids with no loaded scheme are skipped here and in the loop below.
			if (centralSchemeMap.get(curSchemeId) != null) {
				entities.addAll(centralSchemeMap.get(curSchemeId).getEntities());
				accounts.addAll(centralSchemeMap.get(curSchemeId).getAccounts());
			}
		}
		// 再将所有其他互斥方案的组织合账户集合分别和当前选中的组织和账户并集合求交集
		for (Long otherSchemeId : othersCentralSchemeIds) {
			if (centralSchemeMap.get(otherSchemeId) != null) {
				// retainAll from commons-collections returns a new collection of the elements
				// found in both, leaving entities and accounts unchanged for the next scheme.
				Set<Long> mutexEntities = new HashSet<>(CollectionUtils.retainAll(entities, centralSchemeMap.get(otherSchemeId).getEntities()));
				Set<Long> mutexAccounts = new HashSet<>(CollectionUtils.retainAll(accounts, centralSchemeMap.get(otherSchemeId).getAccounts()));
				// A scheme is reported only when it overlaps in both dimensions; selected entities
				// {1,2,3} with accounts {7,8} against another scheme with entities {3,4} and
				// accounts {9} share entity 3 but no account, so nothing is added.
				if (CollectionUtils.isNotEmpty(mutexEntities) && CollectionUtils.isNotEmpty(mutexAccounts)) {
					CentralSchemeMutexInfo centralSchemeMutexInfo = new CentralSchemeMutexInfo(centralSchemeMap.get(otherSchemeId).getId(), centralSchemeMap.get(otherSchemeId).getNumber(),
							centralSchemeMap.get(otherSchemeId).getName(), mutexAccounts, mutexEntities);
					map.put(otherSchemeId, centralSchemeMutexInfo);
				}
			}
		}
		return map;
	}

}
