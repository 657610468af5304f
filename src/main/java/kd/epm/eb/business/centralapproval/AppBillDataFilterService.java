/*
 * Works out which bills, templates, organizations and accounts the current user sees when
 * approving bills. getEntryInfos gathers bill numbers, templates and organizations from bill
 * entries and widens the organizations with the members under each central organization.
 * filterByPlans then keeps only the plans the user approves, and intersects the entity and
 * template sets already held in CentralAppShowInfo, so those sets must be filled before it runs.
 * Account visibility comes from dimension-member permissions, and falls back to every leaf account
 * when the user is a model admin or the permission is not controlled.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * @Description 审批单据数据过滤服务
 */
public class AppBillDataFilterService {
    private static final Log log = LogFactory.getLog(AppBillDataFilterService.class);

    /**
     * The class has no instance fields, so a fresh object per call carries no state between
     * callers.
     */
    public static AppBillDataFilterService getInstance() {
        return new AppBillDataFilterService();
    }


    /**
     * @Description 根据方案获取模板业务范围
     */
    public Long getBizModelFromScheme(Long scheme) {
        DynamicObject query = QueryServiceHelper.queryOne("eb_rptscheme", "bizrange", new QFilter[]{new QFilter("id", "=", scheme)});
        // A missing scheme row yields 0L, not null, so callers always get a number.
        if (query == null) {
            return 0L;
        }
        return query.getLong("bizrange");
    }

    /**
     * @Description 获取用户有权限的科目，权限不控制时取全部科目
     */
    public Set<Long> getAccountInPerm(Long model, Long bizModel, DimMembPermType perm, Long usrId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model);
        Set<Long> accountSet = new HashSet<>(16);
        //是否模型管理员
        if (CentralAppBillService.getInstance().isModelAdmin(model, usrId)) {
            accountSet.addAll(this.getAllAccounts(modelCache, Collections.singleton(bizModel)));
        } else {
            Set<Long> dimMemInPerm = this.getDimMemInPerm(SysDimensionEnum.Account.getNumber(), Collections.singleton(bizModel), model, perm, usrId);
            // A null set means the Account dimension is not permission-controlled, so all accounts
            // are used; an empty set means it is controlled but nothing is granted, and the result
            // stays empty.
            if (dimMemInPerm != null) {
                accountSet.addAll(dimMemInPerm);
            } else {
                accountSet.addAll(this.getAllAccounts(modelCache, Collections.singleton(bizModel)));
            }
        }
        return accountSet;
    }

    //获取所有科目
    public Set<Long> getAllAccounts(IModelCacheHelper modelCache, Set<Long> bizModels) {
        Set<Long> dataSetIds = new HashSet<>(16);
        Set<Long> accounts = new HashSet<>(16);
        //合并后数据集
        bizModels.forEach((e) -> dataSetIds.addAll(BusinessModelServiceHelper.getInstance().queryDataSetIds(e)));
        // With no dataset in any business model, no accounts are returned.
        if (dataSetIds.size() == 0) {
            return accounts;
        }
        accounts.addAll(this.getAccountByDatasets(modelCache, dataSetIds));
        return accounts;
    }

    // 根据数据集获取科目
    private Set<Long> getAccountByDatasets(IModelCacheHelper modelCache, Set<Long> dataSetIds) {
        Set<Long> memList = new HashSet<>(16);
        if (CollectionUtils.isEmpty(dataSetIds)) {
            return memList;
        }
        // Keeps only leaf members of the Account dimension from the model cache, taken as their
        // ids.
        memList = modelCache.getMembers(null, SysDimensionEnum.Account.getNumber()).stream().
                filter(Member::isLeaf).map(BaseCache::getId).collect(Collectors.toSet());
        return memList;
    }


    /**
     * @Description 根据权限判断是否有控制
     */
    public Set<Long> getDimMemInPerm(String dimNum, Set<Long> bizModels, Long model, DimMembPermType perm, Long usrId) {
        Set<Long> dimMem = new HashSet<>(16);
        for (Long bizModel :
                bizModels) {
            Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(dimNum, model, bizModel, 0L, perm, true);
            // A null from any one business model makes the whole result null, even if earlier
            // models already added members. For example, with models A and B, if A gives {1,2} and
            // B gives null, the result is null.
            if (permMemIds == null) {
                return null;
            }
            // An empty set from a model adds nothing, and the loop moves on to the next model.
            if (permMemIds.size() == 0) {
                continue;
            }
            dimMem.addAll(permMemIds);
        }
        return dimMem;
    }

    /**
     * @Description 根据审批方案过滤业务对象
     */
    public void filterByPlans(ApproveBill approveBill, List<ApprovePlan> plans, CentralAppShowInfo showInfo) {
        // Cleared by any non-central plan, even one the user does not approve, so then accounts
        // are never restricted.
        boolean needAccount = true;
        Set<Long> accounts = new HashSet<>(16);
        Set<Long> templateSet = new HashSet<>(16);
        Set<Long> preEntitySet = new HashSet<>(16);
        Set<String> curPlans = showInfo.getCurPlans();
        Set<Long> curCentralScheme = showInfo.getCurCentralScheme();
        Long usrId = UserUtils.getUserId();
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        for (ApprovePlan plan : plans) {
            boolean isApprover = false;
            if (plan.isCenApprove()) {
                // For a central plan, each central scheme that lists the user as an approver adds
                // its entities and accounts, and its id is recorded in showInfo.
                List<Long> centralPlans = plan.getCentralPlans();
                List<CentralScheme> centralSchemes = instance.getCentralSchemesById(centralPlans, true);
                for (CentralScheme centralScheme : centralSchemes) {
                    Set<Long> approvers = centralScheme.getApprovers();
                    if (approvers.contains(usrId)) {
                        preEntitySet.addAll(centralScheme.getEntities());
                        accounts.addAll(centralScheme.getAccounts());
                        curCentralScheme.add(centralScheme.getId());
                        isApprover = true;
                    }
                }
            } else {
                Set<Long> approverIds = new HashSet<>(16);
                Map<ApproverTypeEnum, List<ApproverDto>> approvers = plan.getApprovers();
                // Each approver type is resolved against this bill into user ids, and the ids are
                // merged before the membership check.
                approvers.forEach((key, value) -> approverIds.addAll(instance.getApprovers(key, value, approveBill)));
                if (approverIds.contains(usrId)) {
                    isApprover = true;
                }
                needAccount = false;
            }
            if (!isApprover) {
                continue;
            }
            // Only plans the user approves add their number and templates.
            curPlans.add(plan.getNumber());
            templateSet.addAll(plan.getTemplates());
        }

        // The entity set is narrowed only when a matched central scheme supplied entities;
        // otherwise it is left as it was.
        if (!(preEntitySet.size() == 0)) {
            Set<Long> orgSet = showInfo.getEntitySet();
            orgSet.retainAll(preEntitySet);
            showInfo.setEntitySet(orgSet);
        }

        //审批方案对应模板只有与单据模板取交集
        if (!(templateSet.size() == 0)) {
            // Example: bill templates {10,11,12} and approved-plan templates {11,13} leave {11}.
            Set<Long> templates = showInfo.getTemplates();
            templates.retainAll(templateSet);
            showInfo.setTemplates(templates);
        }
        //中央审批需要控制科目，中心审批不需要
        if (!(curPlans.size() == 0) && needAccount) {
            // The accounts are replaced only when the user approves at least one plan and every
            // plan was central. The set may be empty if the matched schemes listed no accounts.
            showInfo.setAccountSet(accounts);
        }
    }


    /**
     * @Description 获取单据组织表单范围
     */
    public void getEntryInfos(List<ApproveBillEntry> entity, Set<String> billNos, Set<Long> templates, Set<Long> orgSet, Long modelId) {
        // With null or empty entries, none of the output sets is touched.
        if (entity == null || entity.size() == 0) {
            return;
        }
        Set<Long> centralOrg = new HashSet<>(16);
        entity.forEach((e) -> {
            billNos.add(e.getReportBillNo());
            templates.add(e.getTemplate());
            orgSet.add(e.getEntity());
            Long centralEntity = e.getCentralEntity();
            // A central entity of zero means the entry has no central organization.
            if (!(centralEntity == 0)) {
                centralOrg.add(centralEntity);
            }
        });
        if (!(centralOrg.size() == 1 && centralOrg.contains(0L))) {
            // Each central organization adds its members in the ALL_DETAIL_INCLUDE range to the
            // organization set.
            centralOrg.forEach((e) -> orgSet.addAll(CentralAppBillService.getInstance().getEntities(e, 0L, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex())));
        }
    }
}
