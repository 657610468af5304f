/*
 * Builds the CentralAppShowInfo that a central approval bill's detail view shows: its report bill
 * numbers, templates, entities, business model, bill chain, referenced bills and approval data.
 * The plain createShowInfo collects these from the bill's entries without filtering. The filtered
 * createShowInfo has a fixed order. initBaseShowInfo fills the entity set and bizModel first.
 * filterDataByPlan reads that bizModel to pick views, and filterDataByPerm then narrows the entity
 * and account sets that the plan step left in showInfo. The shared singleton holds no per-call
 * data, so every call works only on the objects passed in.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.ApproveAdjustDimEntry;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppBillApproveInfo;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class ShowInfoCreateUtil {
	
	private static final Log log = LogFactory.getLog(ShowInfoCreateUtil.class);
	/**
	 * Serializes and logs the value only when logKey is among the log signs configured for the
	 * "ShowInfoCreateUtil" group. The sign set is read again on each call, so a disabled key costs
	 * a lookup but no JSON serialization.
	 */
	public void addLog(String logKey, Object logValue) {
		Set<String> logSignsFromForm = LogSignHelper.getLogSignByGropNum("ShowInfoCreateUtil");
		if (logSignsFromForm.contains(logKey)) {
			CommonServiceHelper.handleLog(log, logKey, SerializationUtils.toJsonString(logValue));
		}
	}
	
	private static final ShowInfoCreateUtil instance = new ShowInfoCreateUtil();
	
	public static ShowInfoCreateUtil getInstance() {
		return instance;
	}

	/**
	 * Unfiltered view: the three sets are filled by AppBillDataFilterService from every entry. The
	 * chain and referenced bills are looked up under this bill's own number, while
	 * initShowInfoBaseData switches to the parent's number for a sub-bill.
	 */
	public CentralAppShowInfo createShowInfo(ApproveBill approveBill) {
		
		CentralAppShowInfo showInfo = new CentralAppShowInfo();
		
		Set<String> reportBillNos = new HashSet<>(16);
		Set<Long> templates = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		Long model = approveBill.getModel();
		AppBillDataFilterService.getInstance().getEntryInfos(approveBill.getApproveBillEntries(),reportBillNos,templates,orgIds, model);
		showInfo.setEntitySet(orgIds);
		showInfo.setTemplates(templates);
		showInfo.setReportBillNos(reportBillNos);
		String billNo = approveBill.getBillNo();
		showInfo.setCentralBillNo(billNo);
		showInfo.setCentralAppChain(CentralAppBillService.getInstance().getCentralAppChainByBills(billNo, model));
		showInfo.setRefedBillNos(CentralAppBillService.getInstance().getRefedBillNums(billNo, model));
		Long reportScheme = approveBill.getReportScheme();
		Long bizModel = AppBillDataFilterService.getInstance().getBizModelFromScheme(reportScheme);
		showInfo.setBizModel(bizModel);
		initApproveInfo(approveBill, showInfo);
		
		return showInfo;
		
	}
	
	/**
	 * The approver and approve date come from the bill's auditor fields. Creator and modifier data
	 * are copied unchanged.
	 */
	public void initApproveInfo(ApproveBill approveBill,CentralAppShowInfo showInfo) {
		CentralAppBillApproveInfo approveInfo = new CentralAppBillApproveInfo();
		
		approveInfo.setCreator(approveBill.getCreator());
		approveInfo.setCreateDate(approveBill.getCreateDate());
		approveInfo.setModifier(approveBill.getModifier());
		approveInfo.setModifyDate(approveBill.getModifyDate());
		
		approveInfo.setApprover(approveBill.getAuditor());
		approveInfo.setApproveDate(approveBill.getAuditDate());
		
		showInfo.setApproveInfo(approveInfo);
	}
	
	/**
	 * 视图中过滤数据
	 * @param approveBill
	 * @param planNumberSet
	 * @param templates
	 * @param permType
	 * @return
	 */
	public CentralAppShowInfo createShowInfo(ApproveBill approveBill,Set<String> planNumberSet,
			Set<Long> templates,DimMembPermType permType) {
		CentralAppShowInfo showInfo = new CentralAppShowInfo();
		// This must run before filterData, because the plan filter reads bizModel and the
		// permission filter narrows the entity set that this step stores.
		initBaseShowInfo(showInfo, approveBill, templates);
		
		filterData(showInfo, approveBill, planNumberSet, permType);
		initShowInfoBaseData(showInfo, approveBill);
		
		// Only WRITE marks the bill as in approval. Any other permission type, including null,
		// gives "notApprove".
		if (DimMembPermType.WRITE == permType) {
			showInfo.setBillShowStatus("inApprove");
		} else {
			showInfo.setBillShowStatus("notApprove");
		}

		return showInfo;
	}
	
	/*
	 * 初始化明细界面展示的基本数据
	 */
	public void initShowInfoBaseData(CentralAppShowInfo showInfo,ApproveBill approveBill) {

		showInfo.setBillId(approveBill.getId());
		String billNo = approveBill.getBillNo();
		showInfo.setCentralBillNo(billNo);
		showInfo.setStatus(approveBill.getBillStatus().getNumber());
		
		Long modelId = approveBill.getModel();
		Long parentId = approveBill.getParentId();

		// For a sub-bill, the chain and referenced numbers are looked up under the parent's
		// billno. If the parent is not found in the cache, the bill's own number is kept.
		if (parentId != null && parentId != 0) {
			DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(parentId,"eb_centralappbill");
			if(data != null) {
				billNo = data.getString("billno");
			}
		}
		showInfo.setCentralAppChain(CentralAppBillService.getInstance().getCentralAppChainByBills(billNo, modelId));
		Set<String> refedBillNums = CentralAppBillService.getInstance().getRefedBillNums(billNo,modelId);
		// The current bill's number is added to the set the service returns, so it is listed even
		// when the service finds no references.
		refedBillNums.add(approveBill.getBillNo());
		// A main bill also lists every sub-bill whose parentid equals its id.
		if(approveBill.isMainbill()) {
			List<ApproveBill> subApproveBillList = ApproveBillUtil.getInstance().getApproveBills(new QFilter("parentid", "=",
					IDUtils.toLong(approveBill.getId())));
			subApproveBillList.forEach(subApproveBill->{
				refedBillNums.add(subApproveBill.getBillNo());
			});
		}
		showInfo.setRefedBillNos(refedBillNums);
	}
	
	/**
	 * 过滤提报数据
	 * @param showInfo
	 * @param approveBill
	 * @param planIds
	 * @param permType
	 */
	private void filterData(CentralAppShowInfo showInfo, ApproveBill approveBill,
			Set<String> planIds, DimMembPermType permType) {
		
		filterDataByPlan(showInfo, approveBill, planIds);
		
		addLog("filterDataByPlan:showInfo", showInfo);
		
		filterDataByPerm(showInfo, approveBill.getModel(), permType);
		
		addLog("filterDataByPerm:showInfo", showInfo);
	}
	
	
	
	private void filterDataByPlan(CentralAppShowInfo showInfo, ApproveBill approveBill,
			Set<String> planNumberSet) {
		
		Long model = approveBill.getModel();
		
		// Plans are resolved by number within the bill's model. Numbers with no matching plan
		// simply contribute nothing.
		List<ApprovePlan> plans = ApprovePlanUtil.getInstance().getApprovePlansByNumber(planNumberSet, model);
		addLog("filterDataByPlan:plans", plans);
		
		filterDataByPlan(showInfo, approveBill, plans);
	}

	/** 
	* 利用单据和方案过滤数据
	* @param showInfo
	* @param approveBill
	* @param plans 
	*/
	public void filterDataByPlan(CentralAppShowInfo showInfo, ApproveBill approveBill, List<ApprovePlan> plans) {
		/*
		 * 所有方案实际的调整维度级次的取并集
		 */
		Map<String, Set<Long>> appDimMemLevel =new HashMap<>(16);
		
		Long model = approveBill.getModel();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);

		Map<String, Long> views = modelCacheHelper.getViewsByBusModel(showInfo.getBizModel());
		
		// filterByPlans fills showInfo's curPlans. Only plans whose number is in that set add
		// their levels below, so the result is the union over the applicable plans only.
		AppBillDataFilterService.getInstance().filterByPlans(approveBill,plans,showInfo);
		Set<String> curPlans = showInfo.getCurPlans();
		plans.forEach(e->{
			if(curPlans.contains(e.getNumber())) {
				merge(approveBill, appDimMemLevel, e.getAppDimMemLevel(),modelCacheHelper,views);
			}
		});
		showInfo.setAppDimMemLevel(appDimMemLevel);
	}
	
	/**
	 * Same union as filterDataByPlan, but over every plan passed in, without the curPlans check
	 * and without changing showInfo. showInfo is only read for its bizModel.
	 */
	public Map<String, Set<Long>> getAppDimMemLevel(CentralAppShowInfo showInfo, ApproveBill approveBill,
			List<ApprovePlan> plans) {
		/*
		 * 所有方案实际的调整维度级次的取并集
		 */
		Map<String, Set<Long>> appDimMemLevel =new HashMap<>(16);
		
		Long model = approveBill.getModel();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
		
		Map<String, Long> views = modelCacheHelper.getViewsByBusModel(showInfo.getBizModel());
		
		plans.forEach(e->{
			merge(approveBill, appDimMemLevel, e.getAppDimMemLevel(),modelCacheHelper,views);
		});
		
		return appDimMemLevel;
	}
	
	/**
	 * 计算合并所有方案的行列维度的级次
	 * @param approveBill
	 * @param appDimMemLevel
	 * @param dimMemLevels
	 * @param modelCacheHelper
	 * @param views
	 */
	private void merge(ApproveBill approveBill, Map<String, Set<Long>> appDimMemLevel, List<ApproveAdjustDimEntry> dimMemLevels,
			IModelCacheHelper modelCacheHelper, Map<String, Long> views) {
		for(ApproveAdjustDimEntry dimMemLevel:dimMemLevels) {
			String dimNumber = dimMemLevel.getDimNumber();
			// The view is null when the business model has no view for this dimension. The later
			// cache lookups then receive a null view.
			Long view = views.get(dimNumber);
			// The key is created even if nothing is added later, so a dimension whose entries all
			// get skipped still maps to an empty set.
			Set<Long> appMembers = appDimMemLevel.computeIfAbsent(dimNumber, k->new HashSet<>(16));
			ApproveAdjDimTypeEnum.RangeTypeEnum type = dimMemLevel.getType();
			
			// An explicit member range adds its member ids directly, and no level is evaluated.
			if(ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_MEMBER == type) {
				Set<Long> members = dimMemLevel.getMembers();
				appMembers.addAll(members);
				continue;
			} 
			
			String level = dimMemLevel.getLevel();
			ApproveAdjDimTypeEnum dimType = ApproveAdjDimTypeEnum.getTypeByDimNumber(dimNumber);
			
			// For type-two dimensions the level string names a TypeTwoLevelEnum value. An
			// unrecognised value skips the entry instead of failing.
			if (ApproveAdjDimTypeEnum.TYPE_TWO == dimType) {
				String entityField = dimMemLevel.getEntityField();
				ApproveAdjDimTypeEnum.TypeTwoLevelEnum range = ApproveAdjDimTypeEnum.TypeTwoLevelEnum.getLevelByValue(level);
				if (range == null) {
					continue;
				}
				Set<Long> dimMembers = getEntityMembersRange(approveBill, entityField, range, view,modelCacheHelper);
				appMembers.addAll(dimMembers);
				continue;
			} 
			
			// Every other dimension stores a numeric level. A non-numeric string throws
			// NumberFormatException here and aborts the whole merge.
			int levelIndex = Integer.parseInt(level);
			//处理续抛 或者 多维成员只有一个叶子成员
			List<Member> dimMembers = modelCacheHelper.getMembers(view, dimNumber);
			if(dimMembers == null) {
				continue;
			}
			Set<Long> members = null;
			// A level of -1 selects only leaf members. Otherwise every member at that level or
			// deeper is kept; for example, levelIndex 2 keeps levels 2, 3 and deeper and drops
			// level 1.
			if(levelIndex == -1) {
				members = dimMembers.stream().filter(Member::isLeaf).map(BaseCache::getId).collect(Collectors.toSet());
			}else {
				members = dimMembers.stream().filter(e->levelIndex <= e.getLevel()).map(BaseCache::getId).collect(Collectors.toSet());
			}
			
			appMembers.addAll(members);
		}
	}
	
	/**
	 *  获取方案中填写的实体和对应的币别的范围
	 * @param approveBill
	 * @param entityField
	 * @param range
	 * @param view
	 * @param modelCacheHelper
	 * @return
	 */
	private Set<Long> getEntityMembersRange(ApproveBill approveBill, String entityField, ApproveAdjDimTypeEnum.TypeTwoLevelEnum range,
			Long view,IModelCacheHelper modelCacheHelper) {

		Set<Long> dimMembers = new HashSet<>(16);
		
		// With no entity field configured, no members can be resolved, so an empty set is
		// returned.
		if(StringUtils.isEmpty(entityField)) {
			return dimMembers;
		}
		
		Set<Long> entities = getEntitiesInApproveBill(approveBill, entityField);
		
		// THREE returns the bill's own entities for any field. For the "entity" field, FOUR does
		// the same and every other level yields an empty set. Only other fields expand through the
		// Entity dimension tree below.
		if(ApproveAdjDimTypeEnum.TypeTwoLevelEnum.THREE == range){
			dimMembers = entities;
		}else if("entity".equals(entityField)) {
			if(ApproveAdjDimTypeEnum.TypeTwoLevelEnum.FOUR == range) {
				dimMembers = entities;
			}
		} else {
			
			String number = SysDimensionEnum.Entity.getNumber();
			Set<Long> dimMembers_tmp = new HashSet<>(16);
			if(ApproveAdjDimTypeEnum.TypeTwoLevelEnum.TWO == range) {
				entities.forEach(e->{
					Member member = modelCacheHelper.getMember(number, view, e);
					if(member!=null) {
						List<Member> children = member.getChildren();
						// Only grandchildren are collected, so neither the entity itself nor its
						// direct children are included. Missing members or null child lists are
						// skipped.
						if(children!=null) children.forEach(h->{
							List<Member> children_second = h.getChildren();
							if(children_second!=null) {
								children_second.forEach(k->{
									dimMembers_tmp.add(k.getId());
								});
							}
						});
					}
				});
			}else {
				// ONE maps to the DIRECTSUB_EXCLUDE range and any remaining level maps to
				// ALL_DETAIL_INCLUDE. getMemberSort then expands each entity by its number in the
				// given view.
				int rangeIndex = ApproveAdjDimTypeEnum.TypeTwoLevelEnum.ONE == range ? RangeEnum.DIRECTSUB_EXCLUDE.getIndex() 
						: RangeEnum.ALL_DETAIL_INCLUDE.getIndex();
				
				entities.forEach(e->{
					Member member = modelCacheHelper.getMember(number, view, e);
					if(member!=null) {
						List<Member> memberSort = modelCacheHelper.getMemberSort(number, view, member.getNumber(), rangeIndex);
						if(memberSort!=null) {
							Set<Long> members = memberSort.stream().map(BaseCache::getId).collect(Collectors.toSet());
							dimMembers_tmp.addAll(members);
						}
					}
				});
			}
			dimMembers.addAll(dimMembers_tmp);
		}
		return dimMembers;
	}

	private Set<Long> getEntitiesInApproveBill(ApproveBill approveBill, String entityField) {
		Set<Long> entities = new HashSet<>(16);
		List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
		
		// A sub-bill reads the parent's entries when the parent can be loaded, and otherwise keeps
		// its own entries.
		if ((approveBill.getParentId() != null) && (approveBill.getParentId() > 0L)) {
			ApproveBill approveBillTwo = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", 
						"=", approveBill.getParentId()));
				if (approveBillTwo != null) {
					approveBillEntries = approveBillTwo.getApproveBillEntries();
				}
		}
		
		// The caller has already rejected an empty field, so the switch never sees null from
		// getEntityMembersRange.
		switch (entityField) {
		case "entity":
			if (approveBillEntries != null) {
				approveBillEntries.forEach((e) -> {
					entities.add(e.getEntity());
				});
			}

			break;
		case "centralentity":
			if (approveBillEntries != null) {
				approveBillEntries.forEach((e) -> {
					entities.add(e.getCentralEntity());
				});
			}

			break;
		case "reportentity":
			// The report entity always comes from this bill, even when the entries above were
			// taken from the parent.
			entities.add(approveBill.getReportEntity());
			break;
		default:
			// Any other field name is resolved from the bill by ApprovePlanUtil.
			entities.addAll(ApprovePlanUtil.getInstance().getOtherBaseDataFieldInBill(entityField, approveBill));
		}
		
		return entities;
	}

	public void filterDataByPerm(CentralAppShowInfo showInfo,Long modelId, DimMembPermType permType) {

		// The set is the one held by showInfo, so the retainAll below narrows showInfo's entities
		// in place.
		Set<Long> entitySet = showInfo.getEntitySet();// 获取实体内涵id
		Long bizModel = showInfo.getBizModel();

		Long userId = UserUtils.getUserId();
		// 非业务模型管理员
		if (!CentralAppBillService.getInstance().isModelAdmin(modelId)) {
			Set<Long> dimMemInPerm = AppBillDataFilterService.getInstance().getDimMemInPerm(SysDimensionEnum.Entity.getNumber(),
					Collections.singleton(bizModel), modelId, permType, userId);
			addLog("filterDataByPerm:getDimMemInPerm", dimMemInPerm);
			entitySet.retainAll(dimMemInPerm);
			
		}
		
		addLog("filterDataByPerm:entitySet", entitySet);
		
		// The account permission applies to administrators as well. A null account set from the
		// plan step means every permitted account is kept. Otherwise only the intersection is
		// kept, for example permitted {1,2,3} and plan accounts {2,4} give {2}.
		Set<Long> accountInPerm = AppBillDataFilterService.getInstance().getAccountInPerm(modelId, bizModel, permType, userId);
		addLog("filterDataByPerm:accountInPerm", accountInPerm);
		Set<Long> accountSet = showInfo.getAccountSet();
		addLog("filterDataByPerm:accountSet", accountSet);
		if (accountSet != null) {
			accountInPerm.retainAll(accountSet);
		}
		showInfo.setAccountSet(accountInPerm);
	}
	
	/**
	 * bizModel comes from the bill's report scheme. This is the same value the plain
	 * createShowInfo stores, and the later plan and permission filters depend on it.
	 */
	public void initBaseShowInfo(CentralAppShowInfo showInfo, ApproveBill approveBill, Set<Long> templates) {
		getEntryInfos(showInfo, approveBill, templates);
		Long reportScheme = approveBill.getReportScheme();
		Long bizModel = AppBillDataFilterService.getInstance().getBizModelFromScheme(reportScheme);
		showInfo.setBizModel(bizModel);
	}
	
	
	/**
	 * 获取提报实体的范围
	 * @param showInfo
	 * @param approveBill
	 * @param templates 
	 */
	private void getEntryInfos(CentralAppShowInfo showInfo, ApproveBill approveBill, Set<Long> templates) {
		Set<String> reportBillNos = new HashSet<>(16);
		Set<Long> templateIds = new LinkedHashSet<>(16);
		Set<Long> orgSet = new HashSet<>(16);
		
		Long parentId = approveBill.getParentId();
		// Reassigning the parameter only affects this method. A sub-bill's entries are read from
		// the parent when it exists, and its own entries are used otherwise.
		if(parentId!=null &&parentId!=0) {
			ApproveBill parentbill = ApproveBillUtil.getInstance()
			.getApproveBill(new QFilter("id", "=", parentId));
			if(parentbill != null ) {
				approveBill = parentbill;
			}
		}
		
		AppBillDataFilterService.getInstance().getEntryInfos(approveBill.getApproveBillEntries(),reportBillNos,templateIds,orgSet,approveBill.getModel());

		// The "0" number is removed so that only other report bills stay in the list.
		reportBillNos.remove("0");//当前单据
		showInfo.setReportBillNos(reportBillNos);
		
		// A null template set means no restriction. The LinkedHashSet keeps the order in which
		// templates were found, including after retainAll.
		if (templates != null) {
			templateIds.retainAll(templates);
		}
		showInfo.setTemplates(templateIds);
		showInfo.setEntitySet(orgSet);
	}
}
