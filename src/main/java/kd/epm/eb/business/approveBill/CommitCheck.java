/*
 * Validates budget report submissions and approval-bill operations before they run, recording each
 * failure as a titled error in an OperationResult. checkCommitRptTempNotValiad chains the
 * report-level checks in a fixed order and stops at the first one that fails.
 * checkReadonlyTemplate runs early and removes reports on read-only templates from the submitted
 * collection, so the later checks see only the rest. canBillDoOperate handles submit, revoke,
 * unaudit and delete keys for an existing approval bill. Both paths end in the same scheme-or-task
 * rule: when a report scheme or task list has commitcheck enabled, the organization's subordinate
 * or superior entities are handed to ReportProcessAggService for a verdict.
 */
package kd.epm.eb.business.approveBill;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;

/**
 * Holds no instance state. Two return conventions are mixed here: the private check methods and
 * checkChildStatusCannotSubmit return true to refuse, while both
 * checkCurrentSchemeOrTaskEntityReportCanOperation overloads,
 * checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign and checkByReportCondition
 * return true to allow, so each caller must read the result with the right sense.
 */
public class CommitCheck {

    private static final Log log = LogFactory.getLog(CommitCheck.class);

    /**
     *
     * <p>功能描述：检查拟补录要提交的表单是否符合要求</p>
     *
     * @param bgmBill
     * @param refApproveBillInfo
     * @param out_refResult
     * @return boolean
     *
     */
    public boolean checkCommitRptTempNotValiad(final ApproveBillSubMitInfo bgmBill,
                                               final ApproveBillInfo refApproveBillInfo,
                                               final OperationResult out_refResult) {
        // Returns true when the submission must be refused. A null report collection is refused
        // outright, before any check runs. Each check below adds its own errors to out_refResult
        // only when it fails, and evaluation stops at the first failure, so one call reports the
        // errors of at most one check.
        if (bgmBill.getRptTemps() == null) return true;

        if (checkHasNoSaveRpt(bgmBill.getRptTemps(),out_refResult)) return true;
        // Must run before the same-organization check: besides refusing an all-read-only
        // submission, it removes reports on read-only templates from the shared collection, and
        // every later check only looks at what is left.
        if (checkReadonlyTemplate(bgmBill.getRptTemps(), out_refResult)) return true;
        // The same-organization rule is skipped for the orgcommit button, so that action may
        // submit reports of several organizations together.
        if (!"orgcommit".equals(bgmBill.getBtnKey())
                && checkIsNotSameOrg(bgmBill.getRptTemps(),out_refResult)) return true;
        // Refuses reports already in status 3 or 5, and organizations that already have a blocking
        // approval bill for these templates.
        if (checkAppproveBillsIsNotOk(bgmBill,refApproveBillInfo,out_refResult)) return true;
        // Asks the task monitor whether the reports' sub-tasks may be submitted; this only applies
        // to process type 1.
        if (checkPreTask(bgmBill, out_refResult)) return true;

        // Applies the scheme-or-task commitcheck rule to the subordinate entities of each
        // submitting organization.
        if(checkChildStatusCannotSubmit(bgmBill,out_refResult))return true;
        // Last, refuses when TaskFlowServiceHelper reports locked organizations for these reports.
        if (checkReportLocked(bgmBill.getRptTemps(), out_refResult)) return true;

        return false;
    }

    /**
     * 检查组织下级有未提交的表单，则不允许往上提交
     *
     * 方案或任务未开启提交检查时不做判断
     * @param bgmBill
     * @param out_refResult
     * @return true: 禁止提交
     */
    public boolean checkChildStatusCannotSubmit(ApproveBillSubMitInfo bgmBill,OperationResult out_refResult){
        // Returns true to forbid the submit. For each distinct organization among the reports it
        // collects the entity ids MemberHelper finds in the submit view with range VALUE_40, then
        // lets ReportProcessAggService decide whether those entities allow the upper organization
        // to submit. The model, view, period, data type and version all come from the bill's
        // submitDims, not from the individual reports.
        ApproveBillSubMitDim submitDims = bgmBill.getSubmitDims();

        Long modelId = submitDims.getModelId();
        Long viewId = submitDims.getViewId();
        Long periodId = submitDims.getYearPeriodId();
        Long dataTypeId = submitDims.getDataTypeId();
        Long versionId = submitDims.getVersionId();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // Maps organization id to its entity set. An organization whose lookup returns nothing is
        // not stored, so it is looked up again for each further report of that organization.
        Map<Long, Set<Long>> orgMap = new HashMap<>(16);
        for (ApproveBillRptTemp rptTemp : bgmBill.getRptTemps()) {
            Set<Long> entityIdSetByRange = orgMap.get(rptTemp.getOrgId());
            if (CollectionUtils.isEmpty(entityIdSetByRange)) {
                entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCacheHelper, viewId, rptTemp.getOrgId(), RangeEnum.VALUE_40.getValue());
                if (CollectionUtils.isNotEmpty(entityIdSetByRange)) {
                    orgMap.put(rptTemp.getOrgId(), entityIdSetByRange);
                }
            }
        }

        // No organization produced entities, so there is nothing to compare and the submit is
        // allowed. This return also guards the iterator().next() below: a non-empty map means at
        // least one report exists.
        if (orgMap == null || orgMap.isEmpty()) {
            return false;
        }

        int rptProcessType = bgmBill.getRptProcessType();

        // Only the first report's task list id is used for the whole batch, and it is queried both
        // as a scheme id and as a task list id depending on the process type.
        Long taskListId = bgmBill.getRptTemps().iterator().next().getTaskListId();

        // Both texts are loaded up front but used only if the service refuses.
        String title = ResManager.loadKDString("下级组织存在未提交报表","CommitCheck_2","epm-eb-business");
        String tips = ResManager.loadKDString("下级组织存在未提交报表，禁止上级组织提交。","CommitCheck_1","epm-eb-business");

        // REPORT processes read the commitcheck switch from eb_rptscheme; any other process type
        // reads it from eb_tasklist. Both branches filter the same id together with the model.
        if (ProcessTypeEnum.REPORT.getIndex() == rptProcessType) {

            QFilter qFilter = new QFilter("id", "=", taskListId).and("model", "=", modelId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rptscheme", "commitcheck", qFilter.toArray());

            // A missing scheme record falls through to the final return false, so the submit is
            // allowed.
            if (dynamicObject != null) {

                boolean commitcheck = dynamicObject.getBoolean("commitcheck");
                // With commitcheck off the subordinate-status rule does not apply.
                if(!commitcheck){
                    return false;
                }

                // The final true marks this as a submit check; a false verdict from the service
                // becomes one error and a refusal.
                boolean b = ReportProcessAggService.getInstance().checkCurrentSchemeCanOperation(viewId, periodId, dataTypeId, versionId, modelId, taskListId, orgMap, true);
                if (!b) {
                    ApproveBillCommon.addErrIntoResult(title,
                            tips, out_refResult);
                    return true;
                }
            }

        } else {

            QFilter qFilter = new QFilter("id", "=", taskListId).and("model", "=", modelId);
            // Same flow as the scheme branch, against the task list; a missing task list record
            // also allows the submit.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist", "commitcheck", qFilter.toArray());
            if (dynamicObject != null) {

                boolean commitcheck = dynamicObject.getBoolean("commitcheck");
                if(!commitcheck){
                    return false;
                }

                boolean b = ReportProcessAggService.getInstance().checkCurrentTaskCanOperation(viewId, periodId, dataTypeId, versionId, modelId, taskListId, orgMap, true);
                if (!b) {
                    ApproveBillCommon.addErrIntoResult(title,
                            tips, out_refResult);
                    return true;
                }
            }
        }

        return false;
    }

    /***
     * 检查当前方案或者任务是否可以操作
     * @param modelId
     * @param schemeId
     * @param taskListId
     * @param processTypeEnum
     * @param viewId
     * @param yearId
     * @param scenarioId
     * @param versionId
     * @param orgIds
     * @param view
     * @param out_refResult
     * @param isSumbit
     * @return
     */
    public boolean checkCurrentSchemeOrTaskEntityReportCanOperation(Long modelId, Long schemeId,
                                                                    Long taskListId,ProcessTypeEnum processTypeEnum,Long viewId, Long yearId, Long scenarioId, Long versionId, Map<Long, Set<Long>> orgIds,IFormView view,
                                                                    OperationResult out_refResult,boolean isSumbit) {

        // Returns true when the operation may go ahead, the opposite sense of the private check
        // methods. The entity ids in orgIds are passed straight to the service;
        // checkByReportCondition passes the period as yearId and the data type as scenarioId. When
        // commitcheck is off or the scheme or task record is missing, the operation is allowed.
        if (ProcessTypeEnum.REPORT == processTypeEnum) {
            // The REPORT branch filters by schemeId and ignores taskListId; checkByReportCondition
            // passes 0 for whichever of the two ids does not apply.
            QFilter qFilter = new QFilter("id", "=", schemeId).and("model", "=", modelId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rptscheme", "commitcheck", qFilter.toArray());
            if (dynamicObject != null) {
                boolean commitcheck = dynamicObject.getBoolean("commitcheck");
                if(!commitcheck){
                    return true;
                }

                boolean b = ReportProcessAggService.getInstance().checkCurrentSchemeCanOperation(viewId, yearId, scenarioId, versionId, modelId, schemeId, orgIds, isSumbit);
                if (!b) {
                    String msg = ResManager.loadKDString("下级组织存在未提交报表，禁止上级组织提交。", "CommitCheck_1", "epm-eb-business");
                    // A form view takes precedence: the message is shown there and nothing is
                    // added to out_refResult. With neither a view nor a result object the failure
                    // is visible only through the return value.
                    if (view != null) {
                        view.showErrorNotification(msg);
                    }else {
                        if (out_refResult != null) {
                            // The text depends on direction: on submit the subordinate
                            // organizations block the upper one; on revoke (isSumbit false) the
                            // message is replaced by one saying the upper organization has already
                            // submitted.
                            if (isSumbit) {
                                String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8", "epm-eb-formplugin");
                                ApproveBillCommon.addErrIntoResult(title, msg, out_refResult);
                            } else {
                                String title = ResManager.loadKDString("撤销检查", "CommitCheck_9", "epm-eb-formplugin");
                                msg = ResManager.loadKDString("上级组织已提交，无法撤销或反审核。", "CommitCheck_6", "epm-eb-business");
                                ApproveBillCommon.addErrIntoResult(title, msg, out_refResult);
                            }
                        }
                    }
                    // Both the scheme and task branches return false on failure.
                    return false;
                }
            }
        } else {

            // The task branch mirrors the scheme branch with taskListId and eb_tasklist; schemeId
            // is ignored here.
            QFilter qFilter = new QFilter("id", "=", taskListId).and("model", "=", modelId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist", "commitcheck", qFilter.toArray());
            if (dynamicObject != null) {
                boolean commitcheck = dynamicObject.getBoolean("commitcheck");
                if(!commitcheck){
                    return true;
                }

                boolean b = ReportProcessAggService.getInstance().checkCurrentTaskCanOperation(viewId, yearId, scenarioId, versionId, modelId, taskListId, orgIds, isSumbit);
                if (!b) {
                    String msg = ResManager.loadKDString("下级组织存在未提交报表，禁止上级组织提交。", "CommitCheck_1", "epm-eb-business");
                    if (view != null) {
                        view.showErrorNotification(msg);
                    }
                    else {
                        if (out_refResult != null) {
                            if (isSumbit) {
                                String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8", "epm-eb-formplugin");
                                ApproveBillCommon.addErrIntoResult(title, msg, out_refResult);
                            } else {
                                String title = ResManager.loadKDString("撤销检查", "CommitCheck_9", "epm-eb-formplugin");
                                msg = ResManager.loadKDString("上级组织已提交，无法撤销或反审核。", "CommitCheck_6", "epm-eb-business");
                                ApproveBillCommon.addErrIntoResult(title, msg, out_refResult);
                            }
                        }
                    }
                    return false;
                }
            }
        }
        // Reached when no scheme or task record matched, which allows the operation.
        return true;
    }

    /**
     * Resolves the id first as an eb_schemeassign record and, only if none exists, as an
     * eb_tasklist record, then applies checkByReportCondition for the given orgId. Returns true
     * (allowed) for a null id or when neither record exists. For a scheme assignment the scheme id
     * becomes the source and the view comes from the scheme's orgview; for a task list the task
     * list id itself is the source.
     */
    public boolean checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(Long tasklisIdOrSchemeAssignId,
                                                                                         OperationResult out_refResult,boolean isSumbit,Long orgId) {

        if (IDUtils.isNull(tasklisIdOrSchemeAssignId)) {
            return true;
        }

        Long modelId = null;
        Long viewId = null;
        Long period = null;
        Long version = null;
        Long datatype = null;
        Long source = null;
        Long orgid = null;

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign",
                "id, scheme.id,scheme.model.id, year.id,  datatype.id,  version.id, scheme.orgview.id", new QFilter[]{new QFilter("id", "=", tasklisIdOrSchemeAssignId)});
        if (dynamicObject != null) {
            modelId = dynamicObject.getLong("scheme.model.id");
            period = dynamicObject.getLong("year.id");
            version = dynamicObject.getLong("version.id");
            datatype = dynamicObject.getLong("datatype.id");
            orgid = orgId;
            viewId = dynamicObject.getLong("scheme.orgview.id");
            source = dynamicObject.getLong("scheme.id");
            return  checkByReportCondition(out_refResult, isSumbit, modelId, viewId, period, version, datatype, source, orgid);

        }

        // Reached only when no scheme assignment has this id.
        DynamicObject query = QueryServiceHelper.queryOne("eb_tasklist", "year.id, version.id,datatype.id,orgview.id,id,model.id", new QFilter[]{new QFilter("id", "=", tasklisIdOrSchemeAssignId)});
        if (query != null) {
            modelId = query.getLong("model.id");
            period = query.getLong("year.id");
            version = query.getLong("version.id");
            datatype = query.getLong("datatype.id");
            orgid = orgId;
            viewId = query.getLong("orgview.id");
            source = query.getLong("id");
            return  checkByReportCondition(out_refResult, isSumbit, modelId, viewId, period, version, datatype, source, orgid);

        }


        return true;

    }

    /**
     * 检查当前实体数据是否存在方案类的审批单，是否可以操作
     */
    public boolean checkCurrentSchemeOrTaskEntityReportCanOperation(Long approveBillId, OperationResult out_refResult, boolean isSumbit) {


        // Reads the period, version, data type, organization, model, view and source of an
        // approval bill and runs checkByReportCondition with them; returns true when the operation
        // is allowed. When the bill does not exist every value stays null and
        // checkByReportCondition decides with a null source.
        String fields = "modelid, dim_period, dim_version, dim_datatype, orgviewid, eborgid,source";

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", approveBillId)});
        Long modelId = null;
        Long viewId = null;
        Long period = null;
        Long version = null;
        Long datatype = null;
        Long source = null;
        Long orgid = null;
        if (dynamicObject != null) {
            period = dynamicObject.getLong("dim_period");
            version = dynamicObject.getLong("dim_version");
            datatype = dynamicObject.getLong("dim_datatype");
            orgid = dynamicObject.getLong("eborgid");
            modelId = dynamicObject.getLong("modelid");
            viewId = dynamicObject.getLong("orgviewid");
            source = dynamicObject.getLong("source");

        }

        return  checkByReportCondition(out_refResult, isSumbit, modelId, viewId, period, version, datatype, source, orgid);
    }

    /**
     * Treats source as a report scheme (eb_rptscheme) or, failing that, a task list (eb_tasklist)
     * of the model, reads its commitcheck switch and, if it is on, builds the entity set to test.
     * Returns true (allowed) when the source id is null, neither record exists, commitcheck is off
     * or the entity set is empty; otherwise the long overload decides, and since no view is passed
     * its errors go to out_refResult.
     */
    private boolean checkByReportCondition(OperationResult out_refResult, boolean isSumbit, Long modelId, Long viewId, Long period, Long version, Long datatype, Long source, Long orgid) {
        if (IDUtils.isNotNull(source)) {

            // One filter serves both lookups, since the scheme and the task list are both matched
            // by id and model.
            QFilter qFilter = new QFilter("id", "=", source).and("model", "=", modelId);
            DynamicObject schemeDynamic = QueryServiceHelper.queryOne("eb_rptscheme", "id,commitcheck", qFilter.toArray());
            if(schemeDynamic != null){

                boolean commitcheck = schemeDynamic.getBoolean("commitcheck");
                if(!commitcheck){
                    return true;
                }

                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

                Map<Long, Set<Long>> orgMap = new HashMap<>(16);
                Set<Long> entityIdSetByRange = new HashSet<>(16);
                // Submit looks downward, revoke looks upward: a submit is tested against the
                // entities found by MemberHelper for orgid with range VALUE_40, a revoke against
                // the organization's parents in the view.
                if (isSumbit) {
                    entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCacheHelper, viewId, orgid, RangeEnum.VALUE_40.getValue());
                } else {
                    // An organization that is not a member of the entity dimension in this view
                    // leaves the set empty, which allows the operation.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, orgid);
                    if(member != null){
                        List<Member> parents = modelCacheHelper.getParents(viewId, member,false);
                        if (CollectionUtils.isNotEmpty(parents)) {
                            entityIdSetByRange = parents.stream().map(x -> x.getId()).collect(Collectors.toSet());
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(entityIdSetByRange)) {
                    orgMap.put(orgid, entityIdSetByRange);
                }

                if (orgMap.isEmpty()) {
                    return true;
                }

                // Arguments follow the long overload's order, so datatype lands in the scenarioId
                // slot and version in versionId; 0 fills the task list id that does not apply.
                return  checkCurrentSchemeOrTaskEntityReportCanOperation(modelId, schemeDynamic.getLong("id"), 0L, ProcessTypeEnum.REPORT, viewId, period, datatype, version, orgMap, null, out_refResult, isSumbit);

            }else{
                // Only tried when the id is not a report scheme of this model.
                DynamicObject taskDyna = QueryServiceHelper.queryOne("eb_tasklist", "id,commitcheck", qFilter.toArray());
                if (taskDyna != null) {

                    boolean commitcheck = taskDyna.getBoolean("commitcheck");
                    if(!commitcheck){
                        return true;
                    }

                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    Map<Long, Set<Long>> orgMap = new HashMap<>(16);
                    Set<Long> entityIdSetByRange = new HashSet<>(16);
                    if (isSumbit) {
                        entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCacheHelper, viewId, orgid, RangeEnum.VALUE_40.getValue());
                    } else {
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, orgid);
                        if (member != null) {
                            List<Member> parents = modelCacheHelper.getParents(viewId, member, false);
                            if (CollectionUtils.isNotEmpty(parents)) {
                                entityIdSetByRange = parents.stream().map(x -> x.getId()).collect(Collectors.toSet());
                            }
                        }
                    }

                    if (CollectionUtils.isNotEmpty(entityIdSetByRange)) {
                        orgMap.put(orgid, entityIdSetByRange);
                    }

                    if (orgMap.isEmpty()) {
                        return true;
                    }

                    // Same as the scheme branch, with the task list id and 0 for the scheme id.
                    return  checkCurrentSchemeOrTaskEntityReportCanOperation(modelId, 0L, taskDyna.getLong("id"), ProcessTypeEnum.TASK, viewId, period, datatype, version, orgMap, null, out_refResult, isSumbit);
                }
            }
        }
        // Also reached when the task list lookup finds nothing.
        return  true;
    }

    /**
     * Returns true to refuse the submit; only process type 1 is checked. The distinct sub-task ids
     * of the reports go to BgTaskDeployListService.checkTaskMonitor with the SUBMIT operation and
     * the submitting organization and view, and any non-empty text it returns becomes the error
     * message as is.
     */
    private boolean checkPreTask(final ApproveBillSubMitInfo bgmBill, OperationResult out_refResult) {
        if(bgmBill.getRptProcessType() != 1){
            return false;
        }
        Long modelId = bgmBill.getSubmitDims().getModelId();
        Long orgId = bgmBill.getSubmitDims().getOrgId();
        Long viewId = bgmBill.getSubmitDims().getViewId();
        Collection<ApproveBillRptTemp> rptTemps = bgmBill.getRptTemps();
        if(CollectionUtils.isNotEmpty(rptTemps)) {
            Set<Long> subTaskIds = rptTemps.stream().map(ApproveBillRptTemp::getSubTaskId).collect(Collectors.toSet());
            String errInfo = BgTaskDeployListService.getInstance().checkTaskMonitor(modelId, subTaskIds, ReportOperationEnum.SUBMIT,orgId,viewId);
            if (StringUtils.isNotEmpty(errInfo)) {
                String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8", "epm-eb-formplugin");
                ApproveBillCommon.addErrIntoResult(title, errInfo, out_refResult);
                return true;
            }
        }
        return false;
    }

    /**
     *
     * <p>功能描述：检查审批状态是否允许提交</p>
     *
     * @param bgmBill
     * @param refApproveBillInfo
     * @param out_refResult
     * @return boolean
     *
     */
    private boolean checkAppproveBillsIsNotOk(final ApproveBillSubMitInfo bgmBill,final ApproveBillInfo refApproveBillInfo,
                                              final OperationResult out_refResult) {
        // The bill map is built from the reports' approval-bill ids; it is null when the report
        // collection is null.
        Map<Long, ApproveBillInfo> approveBillInfos =getApproveBillInfos(bgmBill);
        //2.已提交或已完成的报表不能再次提交
        if (checkReportStatusNotOk(bgmBill,approveBillInfos,out_refResult)) return true;
        //3.有以提交的审批单不能再次提交
        if (checkHasAppproveBill(bgmBill, refApproveBillInfo,out_refResult)) return true;

        return false;
    }

    //3.有以提交的审批单不能再次提交
    private boolean checkHasAppproveBill(final ApproveBillSubMitInfo bgmBill,final ApproveBillInfo refApproveBillInfo,
                                         final OperationResult out_refResult ) {
        // Returns true when another approval bill blocks the submit; central bills skip the check
        // entirely. Matching bills (same model, period, version, data type and organization, an
        // entry on one of the submitted templates, not a Child central bill, not discarded) are
        // read, and every one whose billstatus is outside A, C and F gets its own error with its
        // bill number; the loop does not stop at the first, so all blocking bills are listed.
        Boolean result = false;
        if(refApproveBillInfo!=null && refApproveBillInfo.isCentralBill()) {
            return result;
        }
        Set<Long> needReSubmitBills=new HashSet<Long>(16);
        QFilter qFilter = getQFilter(bgmBill.getSubmitDims());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_approvebill",
                "id,billno,entryentity,billstatus", qFilter.toArray());
        if (dynamicObjectCollection != null
                && !dynamicObjectCollection.isEmpty()
                ) {
            String title=ResManager.loadKDString("检查报表是否存在审批单","CommitCheck_1","epm-eb-formplugin");
            //状态为A、C、F的单据允许重新提交
            for(DynamicObject dynamicObject : dynamicObjectCollection){
                String billno = (String) dynamicObject.get("billno");
                String billstatus = dynamicObject.getString("billstatus");

                if(!StringUtil.equals("A", billstatus)
                        && !StringUtil.equals("C", billstatus)
                        && !StringUtil.equals("F", billstatus)){
                    String message=ResManager.loadResFormat("当前提交的报表已经存在审批单“%1”。", "CommitCheck_2",
                            "epm-eb-formplugin",billno);
                    ApproveBillCommon.addErrIntoResult(title,message, out_refResult);
                    result=true;
                    continue;
                }
            }
        }

        // The submit info receives a new set on every path except the central-bill return above.
        bgmBill.setNeedReSubmitBills(needReSubmitBills);

        return result;
    }

    /**
     * Builds the approval-bill filter for one submission: every dimension must match exactly, at
     * least one entry template must be among the submitted template ids, and Child central bills
     * and discarded bills are excluded.
     */
    public QFilter getQFilter(ApproveBillSubMitDim approveBillSubMitDim) {
        QFilter qFilter = new QFilter("modelid", "=", approveBillSubMitDim.getModelId());
        qFilter.and("dim_period", "=", approveBillSubMitDim.getYearPeriodId());
        qFilter.and("dim_version", "=", approveBillSubMitDim.getVersionId());
        qFilter.and("dim_datatype", "=", approveBillSubMitDim.getDataTypeId());
        qFilter.and("entryentity.tempid", "in", approveBillSubMitDim.getTempIds());
        qFilter.and("eborgid", "=", approveBillSubMitDim.getOrgId());
        qFilter.and("centralbilltype", "!=",
                CentralBillType.Child.getNumber());
        qFilter.and("billstatus", "!=",
                ApproveBillStatus.DISCARD.getNumber());
        return qFilter;
    }

    /**
     * Same conditions as getQFilter except the template condition, so it matches every bill of the
     * organization in these dimensions.
     */
    public QFilter getQFilterNew(ApproveBillSubMitDim approveBillSubMitDim) {
        QFilter qFilter = new QFilter("modelid", "=", approveBillSubMitDim.getModelId());
        qFilter.and("dim_period", "=", approveBillSubMitDim.getYearPeriodId());
        qFilter.and("dim_version", "=", approveBillSubMitDim.getVersionId());
        qFilter.and("dim_datatype", "=", approveBillSubMitDim.getDataTypeId());
        qFilter.and("eborgid", "=", approveBillSubMitDim.getOrgId());
        qFilter.and("centralbilltype", "!=",
                CentralBillType.Child.getNumber());
        qFilter.and("billstatus", "!=",
                ApproveBillStatus.DISCARD.getNumber());
        return qFilter;
    }
    //1.提交表单是未保存报表
   private boolean checkHasNoSaveRpt(final Collection<ApproveBillRptTemp> rptTemps,final OperationResult out_refResult){
        // Returns true if any report has no saved report id (null or 0). Every such report is
        // named in its own error, so all unedited reports are listed at once.
        if (rptTemps == null) return false;
       boolean returns =false;
       String title=ResManager.loadKDString("检查报表是否编辑","CommitCheck_4","epm-eb-formplugin");
       for (ApproveBillRptTemp rptTemp : rptTemps) {
           if(rptTemp.getRptId()==null || rptTemp.getRptId().compareTo(0L)==0 ){
               String message=ResManager.loadResFormat("报表“%1”尚未编辑。", "CommitCheck_5",
                       "epm-eb-formplugin",rptTemp.getTempName());
               ApproveBillCommon.addErrIntoResult(title,message, out_refResult);
               returns=true;
           }
       }
        return returns;
    }

    //2.全部为只读模板时不能提交，否则剔除只读模板的报表
    private boolean checkReadonlyTemplate(final Collection<ApproveBillRptTemp> rptTemps,
                                          final OperationResult out_refResult) {
        // Returns true only when every distinct template among the reports is read-only. When only
        // some are, the reports on read-only templates are removed from rptTemps, which is the
        // caller's collection, and false is returned. Example: templates 10, 10 and 20 give
        // tempIds {10, 20}; if the query returns both, the submit fails; if it returns only 10,
        // both reports on 10 are dropped and the one on 20 stays.
        boolean hasReadOnly = false;
        if(rptTemps != null && rptTemps.size() > 0){
            Set<Long> tempIds = rptTemps.stream().map(ApproveBillRptTemp::getTempId).collect(Collectors.toSet());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templateentity",
                                                                              "id, number, name",
                                                                              new QFilter[]{
                                                                                  new QFilter("id",
                                                                                              "in",
                                                                                              tempIds),
                                                                                  new QFilter("isreadonly",
                                                                                              "=",
                                                                                              Boolean.TRUE)});
            if(dynamicObjects != null && dynamicObjects.size() > 0){
                // Counts are compared to detect that all templates are read-only. The query result
                // is de-duplicated by template, so it is compared with the number of distinct
                // template ids of the reports.
                if(dynamicObjects.size() == tempIds.size()){
                    hasReadOnly = true;
                    String title = ResManager.loadKDString("提交失败：",
                                                           "BgApplyBillPlugin_8",
                                                           "epm-eb-formplugin");
                    String message = ResManager.loadKDString("分析模板的报表不允许提交。",
                                                             "CommitCommandCommon_6",
                                                             "epm-eb-formplugin");
                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                }else {
                    Set<Long> readOnlyTemps = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                    rptTemps.removeIf(e -> readOnlyTemps.contains(e.getTempId()));
                }
            }
        }
        return hasReadOnly;
    }

   //查询报表关联的审批单信息
   private Map<Long, ApproveBillInfo> getApproveBillInfos(final ApproveBillSubMitInfo bgmBill){
       // Returns null when there are no reports; otherwise loads the approval bills referenced by
       // the reports and lets ApproveBillQuery key them for the submit dimensions.
       Collection<ApproveBillRptTemp> rptTemps = bgmBill.getRptTemps();
       if (rptTemps == null)  return null;
       ApproveBillQuery billQuery = ApproveBillQuery.getInstance();
       return billQuery.getApproveBillInfos(bgmBill.getSubmitDims(), billQuery.queryBillInfsByIds(ApproveBillCommon.getApproveBillIds(rptTemps)));
    }
   //4.报表状态已提交或已完成的不能再次提交
   private boolean checkReportStatusNotOk(final ApproveBillSubMitInfo bgmBill,
                                          final Map<Long,ApproveBillInfo> approveBillInfos,
                                          final OperationResult out_refResult) {
        // Returns true when any report's status is 3 or 5; each such report gets its own error
        // naming its template.
        Collection<ApproveBillRptTemp> rptTemps = bgmBill.getRptTemps();
        if (rptTemps == null ) return false;
       boolean returns=false;
       String title=ResManager.loadKDString("检查报表的状态","CommitCheck_6","epm-eb-formplugin");
       String message="";
       for (ApproveBillRptTemp rptTemp : rptTemps) {
           switch (rptTemp.getStatus()) {
               case "3":case "5":
                   message=ResManager.loadResFormat("报表“%1”已提交或已完成，无需提交。", "CommitCheck_3",
                           "epm-eb-formplugin",rptTemp.getTempName());
                   ApproveBillCommon.addErrIntoResult(title,message, out_refResult);
                   returns=true;
                   break;
               default:
                   break;
           }
       }
        return returns;
    }
   //5.有多个不是同一组织的数据不能进行提交送审
   private boolean checkIsNotSameOrg(Collection<ApproveBillRptTemp> rptTemps,
                                     final OperationResult out_refResult) {
        //提交时只取得了只读模板外的表单，所以这里判断
        if (rptTemps == null || rptTemps.size()<=1) return false;
        // Walks the reports and compares each organization id with the previous one, stopping at
        // the first change; a single error covers the whole batch. Example: organizations 5, 5, 7
        // stop at the third report and return true; 5, 5, 5 return false.
        boolean returns=false;
        Long current_org=null;
       String title=ResManager.loadKDString("请检查提交是否为同一组织。","CommitCheck_7","epm-eb-formplugin");
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            if (current_org != null
                    && current_org.compareTo(rptTemp.getOrgId()) != 0) {
                returns=true;break;
            }
            current_org=rptTemp.getOrgId();
        }

        if(returns){
            ApproveBillCommon.addErrIntoResult(title,
                    ResManager.loadKDString("请选择同一个组织的报表提交。","CommitCheck_8","epm-eb-formplugin"), out_refResult);
        }

        return returns;
    }

    /***
     * 检查单据是否可以执行当前操作
     * @param submitDim
     * @param billId
     * @param out_refResult
     * @param key
     */
    public void canBillDoOperate(ApproveBillSubMitDim submitDim ,Long billId,OperationResult out_refResult,String key) {

        // Reports problems only through out_refResult; nothing is returned, so callers must
        // inspect the result. Unaudit or delete of a central bill, any other non-submit key on an
        // ordinary bill except delete, and submit of a bill that is neither central nor a
        // rejection are checked; every other combination passes unchecked.
        ApproveBillQuery queryObj = ApproveBillQuery.getInstance();

        //组织下的审批单据
        Map<Long, ApproveBillInfo> appBills = queryObj.getApproveBillInfos(submitDim, 2, false);

        //是否是归口单据需要单独的处理
        boolean isCentralApproveBill = ApproveBillHelper.isCentralApproveBill(billId);
        // The rejection flag only matters for submit, where such a bill is exempt from the checks.
        boolean isRejectApproveBill = RejectOnReportService.getInstance().isRejectApproveBill(billId);

        if(!StringUtil.equals("submit",key)) {

            //归口单据反审核或删除时的检查
            if(("unaudit".equals(key) || "delete".equals(key)) && isCentralApproveBill) {
                // Deleting a central bill is always refused; unauditing one is refused only when
                // every sibling bill at its audit node under the same parent is already audited.
                if ("delete".equals(key) || isAllCentralBillApproved(billId)) {
                    ApproveBillCommon.addErrIntoResult(ResManager.loadKDString("归口单据检查","CommitCheck_16","epm-eb-formplugin"),
                            ResManager.loadKDString("归口单据不允许执行该操作。","CommitCheck_14","epm-eb-formplugin"),out_refResult);
                }

            }else if (!"delete".equals(key) && !isCentralApproveBill) {

                // For ordinary bills every key other than submit and delete is checked as a
                // revoke.
                String title=ResManager.loadKDString("撤销检查","CommitCheck_9","epm-eb-formplugin");

                // Checks run in order and only the first problem found is reported: a central bill
                // already under audit, then no submitted bill for the organization, then the
                // scheme-or-task rule followed by the parent-organization check.
                if(ApproveUtils.getInstance().hasCentralBillOnAudit(billId)) {
                    ApproveBillCommon.addErrIntoResult(title,
                            ResManager.loadKDString("当前单据已产生归口单据，不允许撤销。","CommitCheck_15","epm-eb-formplugin"), out_refResult);
                } else if(appBills == null || appBills.isEmpty()) {
                    ApproveBillCommon.addErrIntoResult(title,
                            ResManager.loadKDString("无需撤销未提交的单据。","CommitCheck_10","epm-eb-formplugin"), out_refResult);
                }else {
                    //先按方案、再按任务进行判断
                    boolean canOperation = checkCurrentSchemeOrTaskEntityReportCanOperation(billId, out_refResult, false);
                    // The parent-organization check runs only when the scheme-or-task rule passed,
                    // so a revoke gets at most one of these two errors.
                    if(canOperation) {
                        // A non-null bill number means a superior organization's bill is in
                        // approval, which blocks the revoke.
                        String billNo = ApproveUtils.getInstance().isParentEntityInApprove(billId);
                        if (billNo != null) {
                            String message = ResManager.loadResFormat("上级组织已提交单据“%1”，无法撤销或反审核。", "CommitCheck_11", "epm-eb-formplugin", billNo);
                            ApproveBillCommon.addErrIntoResult(title, message, out_refResult);

                        }
                    }
                }
            }
        }else {
            // On submit the scheme-or-task rule runs first and may already add its error even when
            // the organization has no approval bills yet.
            if(!isCentralApproveBill && !isRejectApproveBill) {
                //提交时
                boolean canOp = checkCurrentSchemeOrTaskEntityReportCanOperation(billId, out_refResult, true);
                // The parent-bill check needs existing bills for the organization and a passing
                // scheme-or-task rule.
                if (appBills != null && appBills.size() > 0) {
                    if(canOp) {
                        String billNo = ApproveUtils.getInstance().isParentEntityInApprove(billId);
                        if (billNo != null) {
                            String title = ResManager.loadKDString("提交检查", "CommitCheck_12", "epm-eb-formplugin");
                            String message = ResManager.loadResFormat("无法提交，因为存在上级组织提交的单据“%1”。", "CommitCheck_13", "epm-eb-formplugin", billNo);
                            ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns false only when some bill under the same parent, at the same audit node as this
     * bill, is not in AUDIT status. A missing bill, an empty node, no parent (parentbillid 0) or
     * no sub-bill list all count as approved. Example: sub-bills at node N with statuses AUDIT and
     * AUDIT give true; if one is in another status the result is false; sub-bills at other nodes
     * are ignored.
     */
    private boolean isAllCentralBillApproved(Long billId) {
        QFilter qFilter = new QFilter("id", "=", billId);
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "auditnode, parentbillid", new QFilter[]{qFilter});
        if(bill == null){
            return true;
        }
        String node = bill.getString("auditnode");
        Long parentBill = bill.getLong("parentbillid");
        if(StringUtils.isEmpty(node) || parentBill == 0) {//无审批节点或无父单据
            return true;
        }
        HashSet<Long> parentBills = Sets.newHashSet(parentBill);
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(parentBills, false);
        List<ApproveBillInfo> approveBillInfos = subApproveBillLists.get(parentBill);
        if(approveBillInfos == null || approveBillInfos.size() == 0){
            return true;
        }
        Iterator<ApproveBillInfo> iterator = approveBillInfos.iterator();
        String nodeId;
        String billStatus;
        while (iterator.hasNext()) {
            ApproveBillInfo next = iterator.next();
            nodeId = next.getNodeId();
            if(!node.equals(nodeId)){
                continue;
            }
            billStatus = next.getBillStatus();
            if(!ApproveBillStatus.AUDIT.getNumber().equals(billStatus)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true when TaskFlowServiceHelper reports locked organizations for these reports; the
     * message lists each distinct organization and sub-task name pair once, numbered from 1. If
     * none of the sub-tasks is found in eb_task the lock check is skipped. rptTemps must not be
     * null; checkCommitRptTempNotValiad checks that before calling.
     */
    private boolean checkReportLocked(Collection<ApproveBillRptTemp> rptTemps, OperationResult operationResult) {
        Set<Long> taskIds = new HashSet<>(16);
        //报表与子任务的对应关系
        Map<Long, Long> reportTaskMap = new HashMap<>(16);
        for(ApproveBillRptTemp rptTemp : rptTemps) {
            taskIds.add(rptTemp.getSubTaskId());
            // A report id appearing twice keeps the sub-task of its last occurrence.
            reportTaskMap.put(rptTemp.getRptId(), rptTemp.getSubTaskId());
        }

        //查出任务名称
        Map<Long, String> taskMap = new HashMap<>(16);
        DynamicObjectCollection taskList = QueryServiceHelper.query("eb_task",
                "id,name", new QFilter[]{new QFilter("id", "in", taskIds)});
        for(DynamicObject task : taskList) {
            taskMap.put(task.getLong("id"), task.getString("name"));
        }
        if(taskMap.isEmpty()) {
            return false;
        }

        //检查子任务锁定信息
        Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(reportTaskMap.keySet());
        if(CollectionUtils.isNotEmpty(lockedOrgRptMap)) {
            StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("提交失败：以下组织的任务未启动，请检查前置任务是否已完成。",
                    "BgTaskExecutePlugin_110", "epm-eb-formplugin")).append("\r\n");

            // Organization names come from epm_entitymembertree; a locked organization missing
            // there is left out of the list, but the submit is still refused.
            DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree",
                    "id,name", new QFilter[]{new QFilter("id", "in", lockedOrgRptMap.keySet())});
            Set<String> names = new HashSet<>(16);
            int i = 0;
            for(DynamicObject org : orgList) {
                Long orgId = org.getLong("id");
                String orgName = org.getString("name");
                Set<Long> lockedRptIds = lockedOrgRptMap.get(orgId);
                for(Long lockedRptId : lockedRptIds) {
                    Long taskId = reportTaskMap.get(lockedRptId);
                    String taskName = taskMap.get(taskId);
                    // The key is the two names joined without a separator, so the same
                    // organization and sub-task reached through several locked reports is printed
                    // once.
                    if(!names.add(orgName + taskName)) {
                        continue;
                    }
                    message.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。",
                            "BgTaskExecutePlugin_111", "epm-eb-formplugin", ++i, orgName, taskName));
                    message.append("\n\r");
                }
            }
            String title = ResManager.loadKDString("提交检查", "CommitCheck_12", "epm-eb-formplugin");
            ApproveBillCommon.addErrIntoResult(title, message.toString(), operationResult);
            return true;
        }
        return false;
    }
}
