/*
 * Turns a list of approval-bill id strings into sets of bill ids that matter to the current user,
 * for subclasses to wrap as an id QFilter. A bill counts as workflow-handled when at least one
 * wf_hicomment record carries its id as business key, and as local otherwise. Workflow bills are
 * judged from those history records and from the workflow approver lookup. Local bills are judged
 * from the eb_approvebill status, creator and organisation. The class holds only a static
 * constant, so calls share no state, and the current user always comes from UserUtils.
 */
package kd.epm.eb.business.approveBill.filter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 *
 * @Description: 抽象审批单过滤器服务类
 */
public abstract class AbstractApproveBillFilterService implements ApproveBillFilterService {

    /**
     * 批量大小
     */
    protected static final int BATCH_SIZE = 500;

    /**
     * 获取我的待办，即可处理的提交过的审批单id
     *
     * @param modelId 模型id
     * @param billIds 提交过的审批单id全集
     * @return 本地待办与工作流待办的审批单id合集
     */
    protected Set<Long> getBillIdsForMyPending(Long modelId, List<String> billIds) {
        // The set from getBillIdsForLocalPending is returned with the workflow ids merged into it;
        // that method always builds a new set, so adding to it here changes nothing shared.
        Set<Long> pendingIds = getBillIdsForLocalPending(modelId, billIds);
        Set<Long> workIds = getBillIdsForWorkflowPending(billIds);
        pendingIds.addAll(workIds);
        return pendingIds;
    }

    /**
     * 获取本地工作流执行的待办
     *
     * @param modelId 模型id
     * @param billIds 审批单id集合
     *
     * @return 用户的待办审批单id集合
     */
    protected Set<Long> getBillIdsForLocalPending(Long modelId, List<String> billIds) {
        Set<Long> localBillIds = new HashSet<>(16);
        // The map holds only submit-status bills with no workflow history, each mapped to
        // "bizModelId!orgViewId!orgId".
        Map<Long, String> billOrgMap = this.getLocalBillOrgMap(billIds);
        // With no such bills the method returns an empty set before any permission lookup.
        if (billOrgMap.isEmpty()) {
            return localBillIds;
        }

        // When the model id is in the list returned for the current user, every local pending bill
        // is kept with no organisation check.
        boolean isModelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if (isModelManage) {
            localBillIds.addAll(billOrgMap.keySet());
        } else {
            // Duplicate strings are dropped, so the lookup runs once per distinct
            // bizModelId!orgViewId!orgId value; the org part is not used in this loop.
            Set<String> billOrgSet = new HashSet<>(billOrgMap.values());
            // 获取组织维度有权限的成员
            Set<Long> permOrgIds = new HashSet<>(16);
            for (String val : billOrgSet) {
                // Index 0 is the business model and index 1 the org view, in the order built by
                // getLocalBillOrgMap; for "10!20!30" the lookup uses model 10 and view 20.
                String[] valArr = val.split("!");
                Long bizModelId = IDUtils.toLong(valArr[0]);
                Long orgViewId = IDUtils.toLong(valArr[1]);
                Set<Long> permIds =
                    DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, orgViewId, true);
                // Read-permitted Entity members from every pair are pooled into one set, so a bill
                // passes if its org is readable under any pair looked up.
                if (CollectionUtils.isNotEmpty(permIds)) {
                    permOrgIds.addAll(permIds);
                }
            }

            // With no permitted orgs nothing can match, so the result stays empty.
            if (CollectionUtils.isNotEmpty(permOrgIds)) {
                for (Map.Entry<Long, String> entry : billOrgMap.entrySet()) {
                    Long billId = entry.getKey();
                    String value = entry.getValue();
                    String[] valArr = value.split("!");
                    // Index 2 is the bill's own org; for "10!20!30" the bill is kept only if 30 is
                    // in the pooled set.
                    Long orgId = IDUtils.toLong(valArr[2]);
                    if (permOrgIds.contains(orgId)) {
                        localBillIds.add(billId);
                    }
                }
            }
        }

        return localBillIds;
    }

    /**
     * 获取我的已提交
     *
     * @param billIds 目标单据id集合
     * @return 过滤后单据id集合
     */
    protected Set<Long> getBillIdsForMySubmit(List<String> billIds) {
        Set<Long> ids = new HashSet<>(16);
        // Local submits are the user's own submit-status bills with no workflow history; workflow
        // submits are the user's submit records in history; a bill found both ways appears once.
        Set<Long> localIds = this.getBillIdsForLocalSubmit(billIds);
        Set<Long> sIds = this.getBillIdsForWorkflowSubmit(billIds);
        ids.addAll(localIds);
        ids.addAll(sIds);

        return ids;
    }

    /**
     * 获取工作流中当前用户为审批人的待办
     *
     * @param billIds 目标审批单id集合
     * @return 当前用户待审批的审批单id集合
     */
    protected Set<Long> getBillIdsForWorkflowPending(List<String> billIds) {
        Set<Long> workflowBillIds = new HashSet<>(16);
        // All business keys go to the workflow helper in one call rather than in batches, and it
        // returns approver user ids per key; a key missing from the map is never added.
        Map<String, List<Long>> billApproveMap =
            WorkflowServiceHelper.getApproversMapByBusinessKeys(billIds.toArray(new String[billIds.size()]));
        if (CollectionUtils.isNotEmpty(billApproveMap)) {
            // One set is reused and cleared for each bill, so the contains test sees only that
            // bill's approvers.
            Set<Long> userIds = Sets.newLinkedHashSet();
            for (Map.Entry<String, List<Long>> entry : billApproveMap.entrySet()) {
                userIds.clear();
                userIds.addAll(entry.getValue());
                // A bill is pending for the user when the current user id is among its approvers;
                // the key string is turned back into a Long id.
                if (userIds.contains(UserUtils.getUserId())) {
                    workflowBillIds.add(IDUtils.toLong(entry.getKey()));
                }
            }
        }

        return workflowBillIds;
    }

    /**
     * 获取本地已提交记录
     *
     * @param billIds 目标审批单id集合
     * @return 该用户已提交的审批单id
     */
    protected Set<Long> getBillIdsForLocalSubmit(List<String> billIds) {
        // 走了工作流提交
        Set<String> workflowBillIds = new HashSet<>(billIds.size());
        // Keys are queried in chunks of BATCH_SIZE to bound each IN list; 1200 ids give three
        // queries of 500, 500 and 200, and an empty list gives none.
        List<List<String>> partitionList = Lists.partition(billIds, BATCH_SIZE);
        for (List<String> partitionIds : partitionList) {
            // Any history record for a key, whatever its user or result, marks that bill as
            // workflow-handled.
            QFilter recordFilter = new QFilter("businesskey", QCP.in, partitionIds);
            DynamicObjectCollection recordList = QueryServiceHelper.query("wf_hicomment", "businesskey", recordFilter.toArray());
            for (DynamicObject record : recordList) {
                workflowBillIds.add(record.getString("businesskey"));
            }
        }
        // 没有走工作流审批
        Set<String> copyBillIds = new HashSet<>(billIds);
        // What remains are ids with no history record at all, handled as local bills.
        copyBillIds.removeAll(workflowBillIds);
        // If every bill went through workflow, no local submit can exist, so eb_approvebill is not
        // queried.
        if (CollectionUtils.isEmpty(copyBillIds)) {
            return Sets.newHashSet();
        }

        // 获取本人创建的已提交状态审批单
        Set<Long> ids = new HashSet<>(16);
        copyBillIds.stream().forEach(id -> ids.add(IDUtils.toLong(id)));
        Set<Long> localBillIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        // Of the local bills, only those still in submit status and created by the current user
        // are kept.
        qFilter.and(new QFilter("billstatus", QCP.equals, ApproveBillStatus.SUBMIT.getNumber()));
        qFilter.and(new QFilter("createrid.id", QCP.equals, UserUtils.getUserId()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
            "id,eborgid.id", qFilter.toArray());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            localBillIds.add(billId);
        }

        return localBillIds;
    }

    /**
     * 获取工作流的已提交记录
     *
     * @param billIds 目标审批单id
     * @return 用户步骤为已提交的审批单id
     */
    protected Set<Long> getBillIdsForWorkflowSubmit(List<String> billIds) {
        Set<Long> filterBillIds = new HashSet<>(16);
        List<List<String>> partitionList = Lists.partition(billIds, BATCH_SIZE);
        for (List<String> partitionIds : partitionList) {
            QFilter recordFilter = new QFilter("businesskey", QCP.in, partitionIds);
            // Each chunk is narrowed to history records written by the current user with result
            // number submit.
            recordFilter.and(new QFilter("userid", QCP.equals, UserUtils.getUserId()));
            recordFilter.and(new QFilter("resultnumber", QCP.equals, "submit"));
            DynamicObjectCollection recordList = QueryServiceHelper.query("wf_hicomment", "businesskey", recordFilter.toArray());
            for (DynamicObject record : recordList) {
                filterBillIds.add(record.getLong("businesskey"));
            }
        }

        return filterBillIds;
    }

    /**
     * 获取我的已处理
     *
     * @param billIds 目标审批单id集合
     * @return 过滤后的审批单id集合
     */
    protected Set<Long> getBillIdsForMyProcessed(List<String> billIds) {
        Set<Long> filterBillIds = new HashSet<>(16);
        Long curUserId = UserUtils.getUserId();
        List<List<String>> partitionList = Lists.partition(billIds, BATCH_SIZE);
        for (List<String> partitionIds : partitionList) {
            QFilter recordFilter = new QFilter("businesskey", QCP.in, partitionIds);
            recordFilter.and(new QFilter("userid", QCP.equals, curUserId));
            // The or is built first and then joined with and, so the key and user conditions hold
            // for both branches; a record counts if it is a submit or an approve or reject
            // decision.
            recordFilter.and(new QFilter("resultnumber", QCP.equals, "submit")
                .or(new QFilter("decisiontype", "in", Sets.newHashSet("approve", "reject"))));
            DynamicObjectCollection recordList = QueryServiceHelper.query("wf_hicomment", "businesskey", recordFilter.toArray());
            for (DynamicObject record : recordList) {
                filterBillIds.add(record.getLong("businesskey"));
            }
        }

        return filterBillIds;
    }

    /**
     * 获取我的已审核
     *
     * @param billIds 目标审批单id集合
     * @return 已审核的审批单
     */
    protected Set<Long> getBillIdsForMyAudit(List<String> billIds) {
        Set<Long> filterBillIds = new HashSet<>(16);
        Long curUserId = UserUtils.getUserId();
        List<List<String>> partitionList = Lists.partition(billIds, BATCH_SIZE);
        for (List<String> partitionIds : partitionList) {
            QFilter recordFilter = new QFilter("businesskey", QCP.in, partitionIds);
            recordFilter.and(new QFilter("userid", QCP.equals, curUserId));
            // Unlike getBillIdsForMyProcessed, submit records do not count here, only approve or
            // reject decisions by the current user.
            recordFilter.and(new QFilter("decisiontype", "in", Sets.newHashSet("approve", "reject")));
            DynamicObjectCollection recordList = QueryServiceHelper.query("wf_hicomment", "businesskey", recordFilter.toArray());
            for (DynamicObject record : recordList) {
                filterBillIds.add(record.getLong("businesskey"));
            }
        }

        return filterBillIds;
    }

    /**
     * Builds the map read by getBillIdsForLocalPending, using the same workflow detection and
     * batching as getBillIdsForLocalSubmit.
     */
    private Map<Long, String> getLocalBillOrgMap(List<String> billIds) {
        // 走了工作流提交
        Set<String> workflowBillIds = new HashSet<>(billIds.size());
        List<List<String>> partitionList = Lists.partition(billIds, BATCH_SIZE);
        for (List<String> partitionIds : partitionList) {
            QFilter recordFilter = new QFilter("businesskey", QCP.in, partitionIds);
            DynamicObjectCollection recordList = QueryServiceHelper.query("wf_hicomment", "businesskey", recordFilter.toArray());
            for (DynamicObject record : recordList) {
                workflowBillIds.add(record.getString("businesskey"));
            }
        }
        // 没有走工作流审批
        Set<String> copyBillIds = new HashSet<>(billIds);
        // Bills with any history record are left to the workflow approver check; unlike
        // getBillIdsForLocalSubmit, no creator condition is applied.
        copyBillIds.removeAll(workflowBillIds);
        if (CollectionUtils.isEmpty(copyBillIds)) {
            return Maps.newHashMap();
        }

        // 本地待办单据
        Set<Long> localBillIds = new HashSet<>(16);
        copyBillIds.stream().forEach(id -> localBillIds.add(IDUtils.toLong(id)));
        QFilter qFilter = new QFilter("id", QCP.in, localBillIds);
        // Only submit-status bills can be local pending; bills in any other status drop out.
        qFilter.and(new QFilter("billstatus", QCP.equals, ApproveBillStatus.SUBMIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
            "id,bizmodelid.id,orgviewid.id,eborgid.id", qFilter.toArray());
        Map<Long, String> billOrgMap = new HashMap<>(approveBills.size());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            Long bizModelId = approveBill.getLong("bizmodelid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");
            Long orgId = approveBill.getLong("eborgid.id");
            // The ids are joined with "!" in the order split by getLocalBillOrgMap's caller; bill
            // 7 in model 10, view 20, org 30 maps to "10!20!30".
            billOrgMap.put(billId, bizModelId + "!" + orgViewId + "!" + orgId);
        }

        return billOrgMap;
    }

}
