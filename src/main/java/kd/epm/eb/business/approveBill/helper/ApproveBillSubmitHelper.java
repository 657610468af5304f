/*
 * Submits budget approval bills to the workflow service, then moves the related report processes,
 * bill status and data locks forward or back. submitApproveBill is the entry point. It triggers
 * the workflow for each bill on a shared thread pool and waits for all of them. Then, for the
 * bills that triggered only, it sets the report process status to UNDERWAY, sets bill status B and
 * updates rejected bills, all inside one new transaction. updateRptProcess feeds
 * updateReportStatus and arrangeAndUpdateData, which sort bills by entity member level, save
 * descriptions, push status requests and lock or unlock data. The lock step leaves audit trail ids
 * in a cache that the unlock step reads back. autoAddBailOrg and batCheckExamine are separate
 * public services for default bail organizations and submit-time examine checks.
 */
package kd.epm.eb.business.approveBill.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.dto.SubmitBillToWorkFlowResult;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ApproveBillSubmitHelper {
	/**
	 * Single shared instance handed out by getInstance; the class holds only static final fields,
	 * so every caller shares it.
	 */
	private static final ApproveBillSubmitHelper instance = new ApproveBillSubmitHelper();
	/**
	 * Field name of the bill status on eb_approvebill, used both as the loaded property and as the
	 * property set in updateBillStatus.
	 */
	private static final String CON_BILLSTATUS = "billstatus";


	public static ApproveBillSubmitHelper getInstance() {
		return instance;
	}

	private static final Log log = LogFactory.getLog(ApproveBillSubmitHelper.class);

	/**
	 * Runs submitApproveBill, then refreshes the billlistap list control so the new statuses show,
	 * but only when a form view with a non-empty form id is given. The returned OperationResult
	 * carries the success ids and message built in submitBillToWorkFlow. An exception from the
	 * submit propagates before any refresh.
	 */
	public OperationResult submitApproveBillWithShowMessage(IFormView formView, String appId, String formId, Long modelId, Set<Long> approveBillIdSet, OperateOption operateOption){
		SubmitBillToWorkFlowResult submitBillToWorkFlowResult = submitApproveBill(appId, formId, approveBillIdSet, operateOption);

		if(formView != null){
			String viewFormId = formView.getFormShowParameter().getFormId();
			if(StringUtils.isNotEmpty(viewFormId)){// 操作后刷新列表
				BillList billList = (BillList)formView.getControl("billlistap");
				if(billList != null){
					billList.refresh();
				}
			}
		}

		return submitBillToWorkFlowResult.getOperationResult();
	}

	/**
	 * 自动添加保证单位，按单据主体取默认保证单位。
	 */
	public void autoAddBailOrg(Set<Long> submitSuccessBillIds, Long modelId){
		// Groups the bill ids by the number of their entity org, e.g. bills 1 and 2 of org A and
		// bill 3 of org B give {A=[1,2], B=[3]}; the org numbers are then resolved to default bail
		// orgs in one call.
		Map<String, List<Long>> approveMemberMap = new HashMap<>(16);
		DynamicObjectCollection approveBillInfos = QueryServiceHelper.query("eb_approvebill", "id, eborgid.number", new QFilter[]{new QFilter("id", "in", submitSuccessBillIds)});
		approveBillInfos.forEach(e -> approveMemberMap.computeIfAbsent(e.getString("eborgid.number"), k -> new ArrayList<>(16)).add(e.getLong("id")));

		Map<String, Long> defaultBailOrgIds = BailOrgService.getInstance().getDefaultBailOrgIds(modelId, approveMemberMap.keySet());

		// delete all old bailorg
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Existing bail org rows of every passed bill are deleted first, so a bill whose org has
		// no default ends with no bail org row rather than keeping an old one.
		sqlBuilder.append("delete from t_eb_approvebailorg where ");
		sqlBuilder.appendIn("fid", submitSuccessBillIds.toArray());
		DB.execute(DBRoute.of("epm"), sqlBuilder);

		// insert new bailorg
		String sql = "insert into t_eb_approvebailorg(fpkid,fid,fbasedataid) values (?,?,?)";

		List<Object[]> params = new ArrayList<>(16);

		for (Map.Entry<String, List<Long>> entry : approveMemberMap.entrySet()) {
			String memberNumber = entry.getKey();
			Long defaultBailOrg = defaultBailOrgIds.get(memberNumber);
			// With defaults {A=100} only, bills 1 and 2 get a row pointing to 100 and bill 3 is
			// skipped.
			if (defaultBailOrg == null) {
				continue;
			}
			List<Long> approveBillIds = entry.getValue();
			for (Long approveBillId : approveBillIds) {
				// The primary key slot starts as 0 and is filled below once the row count is
				// known, so ids can be generated in one batch.
				params.add(new Object[]{0L, approveBillId, defaultBailOrg});
			}
		}
		if(params.size() != 0){
			// update pkid
			long[] pkIds = DB.genGlobalLongIds(params.size());
			for (int i = 0; i < params.size(); i++) {
				Object[] param = params.get(i);
				param[0] = pkIds[i];
			}
			DB.executeBatch(DBRoute.of("epm"), sql, params);
		}
		// Cached bill entities are cleared so later loads of eb_approvebill see the rewritten bail
		// org rows instead of stale entries.
		UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_approvebill");

	}

	/**
	 * Returns an empty result with success unset for a null or empty set. Otherwise it runs in a
	 * new transaction: workflow triggering comes first. Only if at least one bill triggered does
	 * it then apply report process status UNDERWAY, bill status B and the reject bill update, each
	 * limited to the triggered bills. Any exception marks the transaction for rollback and is
	 * rethrown to the caller.
	 */
	public SubmitBillToWorkFlowResult submitApproveBill(String appId, String formId, Set<Long> approveBillIdSet, OperateOption operateOption) {
		SubmitBillToWorkFlowResult result = new SubmitBillToWorkFlowResult();

		if (CollectionUtils.isEmpty(approveBillIdSet)) {
			return result;
		}
		try (TXHandle ttx = TX.requiresNew("epm-eb-submitApproveBill")) {
			try {
				log.info("begin submitApproveBill.");
				result = submitBillToWorkFlow(appId, formId, approveBillIdSet, operateOption);
				if (result.isSuccess()) { // 成功的，更新数据
					// Passing UNDERWAY makes arrangeAndUpdateData treat this as a forward update,
					// so report processes are advanced and data locks are taken for non-central
					// bills.
					updateRptProcess(result.getSubmitSuccessApproveBillIds(), BgTaskStateEnum.UNDERWAY, operateOption, result.getOperationResult());
					updateBillStatus(result.getSubmitSuccessApproveBillIds(), "B");

					// 提交后更新驳回单据的状态
					Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(result.getSubmitSuccessApproveBillIds());
					// Report process ids come from the triggered bills only, while the full
					// requested id set is passed along with them.
					ApproveUtils.getInstance().updateRejectBillStatus(approveBillIdSet, approveReportProcessIds);

				}
			} catch (Exception exception) {
				log.info("exception submitApproveBill.");
				log.error(exception);
				// Rollback is marked before rethrowing so status rows written earlier in this
				// transaction are not committed when a later step fails.
				ttx.markRollback();
				throw exception;
			}
		}
		log.info("end submitApproveBill.");
		return result;
	}

	/**
	 * 译： 调用工作流服务提交表单
	 */
	private SubmitBillToWorkFlowResult submitBillToWorkFlow(String appId, String formId, Set<Long> approveBillIdSet, OperateOption operateOption) {
		// Each bill is triggered in its own pool task. A failure is logged inside the task and
		// simply leaves that bill out of the success set, so this method itself fails only on
		// interruption.
		SubmitBillToWorkFlowResult result = new SubmitBillToWorkFlowResult();

		if (CollectionUtils.isEmpty(approveBillIdSet)) {
			return result;
		}

		if (operateOption == null) {
			operateOption = OperateOption.create();
		}
		// These variables are written onto the caller's option object itself, or onto a fresh one
		// when it is null, and are copied into each task's workflow variables.
		operateOption.setVariableValue("loopSubmit", "true");
		operateOption.setVariableValue("currbizappid", appId);

		// One count per bill; every task counts down in a finally block, so await returns after
		// all bills were attempted whether or not they triggered.
		CountDownLatch countDownLatch = new CountDownLatch(approveBillIdSet.size());

		for (Long approveBillId : approveBillIdSet) {
			Object[] ids = new Object[1];
			ids[0] = approveBillId;

			EpmThreadPools.CommPools.submit(new SubmitCallable(formId, countDownLatch, ids, operateOption, result));
		}

		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			log.error(e);
			// An interrupted wait is turned into a business exception, which makes
			// submitApproveBill roll back.
			throw new KDBizException("submit thread throw interrupted.");
		}

		Set<Long> submitSuccessApproveBillIds = result.getSubmitSuccessApproveBillIds();
		if (CollectionUtils.isNotEmpty(submitSuccessApproveBillIds)) {
			// Success means at least one bill triggered: with three bills and one failure, success
			// is true and the two triggered ids become the success pk ids.
			result.setSuccess(true);
			List<Object> pkIds = submitSuccessApproveBillIds.stream().collect(Collectors.toList());
			result.getOperationResult().setSuccessPkIds(pkIds);
			result.getOperationResult().setMessage(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin", new Object[0]));
		} else {
			// Only when no bill triggered is the result marked failed, with the failure message
			// and no success ids.
			result.setSuccess(false);
			result.getOperationResult().setMessage(ResManager.loadKDString("提交失败。", "ApproveBillList_002", "epm-eb-formplugin", new Object[0]));
		}

		return result;
	}

	/**
	 * 提交时调用工作流服务线程池对象
	 */
	static class SubmitCallable implements Callable<String> {
		private final Object[] billIds;
		private final OperateOption operateOption;
		private final SubmitBillToWorkFlowResult result;
		private final String formId;
		private final CountDownLatch countDownLatch;

		public SubmitCallable(String formId, CountDownLatch countDownLatch, Object[] billIds, OperateOption operateOption, SubmitBillToWorkFlowResult result) {
			this.formId = formId;
			this.countDownLatch = countDownLatch;
			this.billIds = billIds;
			this.operateOption = operateOption;
			this.result = result;
		}

		@Override
		public String call() {
			try {
				// Only the first element is used; submitBillToWorkFlow always builds a one-element
				// array.
				Long approveBillId = IDUtils.toLong(billIds[0]);
				Map<String, String> variablesTemp = operateOption.getVariables();
				// A fresh map per task gives the workflow call its own copy of the option
				// variables, including loopSubmit and currbizappid.
				Map<String, Object> variables = new HashMap<>(16);
				if (variablesTemp != null) {
					variables.putAll(variablesTemp);
				}
				// trigger_workflow
				WorkflowServiceHelper.tryTriggerProcess(approveBillId+"", "submit", formId, variables);
				// Reached only when tryTriggerProcess did not throw; a thrown exception skips this
				// add and is logged instead.
				this.result.getSubmitSuccessApproveBillIds().add(approveBillId);

			} catch (Exception exception) {
				log.error(exception);
				return null;
			} finally {
				// Counting down in finally keeps the waiting submit thread from blocking forever
				// when a trigger fails.
				this.countDownLatch.countDown();
			}
			return null;
		}
	}

	/**
	 * 译： 更新报表状态
	 *
	 * @param approveBillIdSet 需要更新的审批单id
	 */
	public void updateRptProcess(Set<Long> approveBillIdSet, BgTaskStateEnum bgTaskStateEnum, OperateOption operateOption, OperationResult operationResult) {

		// An empty set returns quietly here, unlike updateReportStatus, which throws for empty
		// input.
		if (CollectionUtils.isEmpty(approveBillIdSet)) {
			return;
		}
		updateReportStatus(approveBillIdSet, bgTaskStateEnum, operateOption, operationResult);

	}

	/**
	 * 译： 是否前推状态进度
	 *
	 * @param taskState
	 * 已提交或者已完成为前推
	 */
	private boolean isForwardUpdate(BgTaskStateEnum taskState) {
		// UNDERWAY and COMPLETED count as forward moves; every other state, such as INCOMPLETE or
		// TEMPSAVE, is handled as a move back.
		switch (taskState) {
			case UNDERWAY:
			case COMPLETED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * 译： 更新报表状态
	 */
	protected void updateReportStatus(Set<Long> canDoBills, BgTaskStateEnum enumStatus, OperateOption option, OperationResult operationResult) {
		log.info("begin_updateReportStatus!");
		// Null or empty input is rejected with a business exception before any status or lock work
		// starts.
		if (canDoBills == null || canDoBills.size() == 0) {
			log.info("updateReportStatus_null!");
			throw new KDBizException(ResManager.loadKDString("没有能操作的合法审批单据。",
					"CommitCancel_0", "epm-eb-formplugin", new Object[0]));
		}

		try {
			arrangeAndUpdateData(canDoBills, enumStatus, operationResult, option);
			// Read records of the bills are deleted only after the status and lock updates
			// succeed.
			ApproveUtils.getInstance().deleteApproveBillReadRecord(canDoBills);
		} catch (Exception e) {
			//异常日志
			log.info(StringUtils.join(new String[]{"submitReport_updateReportStatus_fail!", e.getMessage(), Arrays.toString(e.getStackTrace())}));
			// Any failure in the status, lock or read record steps is rewrapped with the
			// AuditOp.updateReportStatus error code, keeping the original as cause.
			throw new KDException(new ErrorCode("AuditOp.updateReportStatus", e.getMessage()), "AuditOp.updateReportStatus", e);
		}
		log.info("submitReport_updateReportStatus_end");
	}

	/**
	 * 译： 整理并更新报表状态
	 */
	protected void arrangeAndUpdateData(Set<Long> canDoBills, BgTaskStateEnum enumStatus, OperationResult operationResult, OperateOption operateOption) {
		log.info("submitReport_arrangeAndUpdateData");
		if (canDoBills == null || canDoBills.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("没有能操作的合法审批单据。",
					"CommitCancel_0", "epm-eb-formplugin", new Object[0]));
		}

		// Returns null when no bills load or the model id is missing, which ends this update
		// without changing status or locks.
		Map<Long, ApproveBillSubMitDim> submitDims = getSubMitDims(canDoBills, enumStatus);
		if (submitDims == null) {
			log.info("submitReport_submitDims==null");
			return;
		}
		//保存提交的描述字段
		saveApproveDesc(submitDims, operateOption);

		log.info("submitReport_getStatusRequest");
		List<UpdateRptProcessStatusRequest> list = new ArrayList<UpdateRptProcessStatusRequest>(16);

		for (Map.Entry<Long, ApproveBillSubMitDim> submitDim : submitDims.entrySet()) {
			Long aLong = submitDim.getKey(); // 审批单id
			log.info("submitReport_getStatusRequest1");
			// The bill id is set explicitly because the backward constructor in getStatusRequest
			// does not take one.
			UpdateRptProcessStatusRequest statusRequest = getStatusRequest(aLong, submitDim.getValue(), enumStatus);
			statusRequest.setApproveBillId(aLong);
			list.add(statusRequest);
		}

		log.info("submitReport_updateReportProcessStatus");
		// 更新进度状态
		ReportProcessAggService.getInstance().updateReportProcessStatus(list);

		// 更新数据锁
		Set<Long> centralBillIds = ApproveBillHelper.filterCentralBill(canDoBills);
		log.info("submitReport_doDatalock");
		for (UpdateRptProcessStatusRequest updateRptProcessStatusRequest : list) {
			// 如果是提交操作，并且不是中央单据，进行加锁
			if (BgTaskStateEnum.UNDERWAY.getNumber().equals(enumStatus.getNumber()) && !centralBillIds.contains(updateRptProcessStatusRequest.getApproveBillId())) {
				log.info("submitReport_doDatalock1");
				doDatalock(submitDims.get(updateRptProcessStatusRequest.getApproveBillId()), updateRptProcessStatusRequest.getApproveBillId() , operationResult);
			}
		}

		// 释放数据锁
		// 如果是重新编辑或者保存操作，则需要释放数据锁
		log.info("submitReport_doUnDatalock");
		// Only INCOMPLETE and TEMPSAVE release locks; other backward states change status without
		// unlocking.
		if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(enumStatus.getNumber())
				|| BgTaskStateEnum.TEMPSAVE.getNumber().equals(enumStatus.getNumber())) {
			log.info("submitReport_doUnDatalock2");
			doUnDatalock(submitDims, centralBillIds, operationResult);
		}

		log.info("submitReport_arrangeAndUpdateData_end");
	}

	/**
	 * Saves the description info for all bills in one call, passing the option's whole variable
	 * map.
	 */
	private void saveApproveDesc(Map<Long, ApproveBillSubMitDim> submitDims, OperateOption option){
		if(submitDims.size() == 0){
			return;
		}

		// The description is saved only when the caller put "descInfo" into the option variables;
		// a null option saves nothing.
		if(option == null || !option.containsVariable("descInfo")){
			return;
		}

		ApproveUtils.getInstance().saveApproveDesc(submitDims.keySet(), option.getVariables());
	}

	/**
	 * Locks the data range of one bill only when it has a selected org, its commit type is 2 and
	 * the model's BG011 parameter has datalockswitch on. The audit trail id used for the lock is
	 * cached under the bill id so that doUnDatalock can unlock with the same id later.
	 */
	private void doDatalock(ApproveBillSubMitDim submitDims, Long approveBillId, OperationResult operationResult) {
		if(StringUtils.isEmpty(submitDims.getSelectOrg())) {
			return;
		}
		if(submitDims.getCommitType().equals("2")) {
			JSONObject paramMap = ParamQueryServiceHelper.getJSON(submitDims.getModelId(), ParamEnum.BG011);
			if (Objects.nonNull(paramMap) && paramMap.getBoolean("datalockswitch")) { // 在加锁时需要判断参数
				// The audit trail id comes from the same parameter JSON and is passed to the lock
				// as is.
				Long auditTrailId = paramMap.getLong("audittrail");
				DataLockService.getInstance().lock(operationResult, submitDims.getModelId(), submitDims.getBizModelId(), submitDims.getViewId(),
						submitDims.getVersionId(), submitDims.getDataTypeId(), auditTrailId, submitDims.getSelectOrg(), submitDims.getYearPeriodId());
				Cache.get().set("approve_datalock_audittrail:"+approveBillId, String.valueOf(auditTrailId));

			}
		}
	}

	/**
	 * Releases the locks taken by doDatalock for non-central bills of commit type 2. A bill with
	 * no cached audit trail id was not locked this way and is left alone. When other bills share
	 * the same data dimension, only this bill's cache entry is dropped and the lock stays. For
	 * bills 5 and 6 on one dimension, reediting 5 turns [5, 6] into [6], so no unlock happens.
	 */
	private void doUnDatalock(Map<Long, ApproveBillSubMitDim> submitDims, Set<Long> centralBillIds, OperationResult operationResult) {
		for (Map.Entry<Long, ApproveBillSubMitDim> submitDim : submitDims.entrySet()) {
			if (!centralBillIds.contains(submitDim.getKey()) && submitDim.getValue().getCommitType().equals("2")) {
				// Finds every bill on the same data dimension as this one, which may include the
				// bill itself.
				DynamicObject[] billInfsByIds = ApproveBillQuery.getInstance().queryBillInfs(submitDim.getValue());
				List<Long> allIdByDim = null;
				if(billInfsByIds != null){
					allIdByDim = new ArrayList<>(billInfsByIds.length);
					for (DynamicObject dynamicObject : billInfsByIds) {
						allIdByDim.add(dynamicObject.getLong("id"));
					}
				}
				String audittrail = Cache.get().get("approve_datalock_audittrail:" + submitDim.getKey());
				if(StringUtils.isNotEmpty(audittrail)){
					// 同一个数据维度还有其他单据时不解锁
					if(allIdByDim != null){
						// Removes by object, since the key is a Long, not by index.
						allIdByDim.remove(submitDim.getKey());
						if(!allIdByDim.isEmpty()){
							Cache.get().remove("approve_datalock_audittrail:" + submitDim.getKey());
							continue;
						}
					}
					
					// Unlocks with the cached audit trail id so the release matches the earlier
					// lock, then clears the cache entry.
					DataLockService.getInstance().unLock(operationResult, submitDim.getValue().getModelId(), submitDim.getValue().getBizModelId()
							, submitDim.getValue().getViewId(), submitDim.getValue().getVersionId(), submitDim.getValue().getDataTypeId()
							, Long.parseLong(audittrail), submitDim.getValue().getSelectOrg(), submitDim.getValue().getYearPeriodId());
					Cache.get().remove("approve_datalock_audittrail:" + submitDim.getKey());
				}

			}
		}
	}

	/**
	 * 译： 整理审批单提交需要的维度信息
	 */
	private Map<Long, ApproveBillSubMitDim> getSubMitDims(Set<Long> canDoBills, BgTaskStateEnum enumStatus) {
		// The model id is read from the first loaded bill and used for all of them, so the whole
		// set is handled as one model.
		ApproveBillQuery queryObj = ApproveBillQuery.getInstance();
		DynamicObject[] billInfsByIds = queryObj.queryBillInfsByIds(canDoBills);
		if (billInfsByIds == null || billInfsByIds.length == 0) {
			return null;
		} else {
			//根据组织层级排序
			Long modelId = billInfsByIds[0].getLong("modelid.id");
			if(IDUtils.isNull(modelId)) return null;
			boolean forwardFlag = isForwardUpdate(enumStatus);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			// Sort order follows the direction of the status change; see loadBillInfoSort.
			List<DynamicObject> billInfsSet = loadBillInfoSort(forwardFlag, modelCacheHelper, billInfsByIds);
			return queryObj.getApproveBillSubMitDims(billInfsSet);
		}
	}

	/**
	 * Sorts the loaded array in place through the Arrays.asList view and returns that view.
	 * Forward updates order by entity member level descending, others ascending: levels 3, 1, 2
	 * give 3, 2, 1 forward and 1, 2, 3 backward. Bills lacking an org or an entity member compare
	 * as equal to any other bill.
	 */
	private List<DynamicObject> loadBillInfoSort(boolean forwardFlag, IModelCacheHelper modelCacheHelper, DynamicObject[] billInfsByIds) {
		List<DynamicObject> objectList = Arrays.asList(billInfsByIds);
		objectList.sort(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				if(o1 == null || o2 == null){return 0;}
				//单据必须有组织
				Long orgId1 = o1.getLong("eborgid.id");
				Long orgId2 = o2.getLong("eborgid.id");
				Long viewId1 = o1.getLong("orgviewid.id");
				Long viewId2 = o2.getLong("orgviewid.id");
				if(IDUtils.isNull(orgId1) || IDUtils.isNull(orgId2))return 0;
				Member member1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId1, orgId1);
				Member member2 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId2, orgId2);
				if(member1 == null || member2 == null)return 0;
				if(forwardFlag){// 前推时按组织层级从大到小排序，否则从小到大
					return Integer.compare(member2.getLevel(), member1.getLevel());
				}else {
					return Integer.compare(member1.getLevel(), member2.getLevel());
				}
			}
		});
		return objectList;
	}

	/**
	 * 译： 获取UpdateRptProcessStatusRequest
	 *
	 * @param approveBillId 审批单id
	 */
	private UpdateRptProcessStatusRequest getStatusRequest(Long approveBillId, ApproveBillSubMitDim submitDim, BgTaskStateEnum enumStatus) {
		// Forward requests carry the bill id in the constructor; backward ones use the overload
		// with a false flag, and arrangeAndUpdateData then sets the bill id on both.
		if (isForwardUpdate(enumStatus)) {
			return new UpdateRptProcessStatusRequest(submitDim.getModelId(), submitDim.getViewId(), submitDim.getTempIds(), submitDim.getOrgId(),
					submitDim.getYearPeriodId(), submitDim.getDataTypeId(), submitDim.getVersionId(), approveBillId, enumStatus);
		} else {
			return new UpdateRptProcessStatusRequest(submitDim.getModelId(), submitDim.getViewId(), submitDim.getTempIds(), submitDim.getOrgId(),
					submitDim.getYearPeriodId(), submitDim.getDataTypeId(), submitDim.getVersionId(), enumStatus, false);
		}
	}

	/**
	 * 译：根据id集合修改单据状态
	 */
	public void updateBillStatus(Set<Long> fids, String status) {
		// Loads only the status field of the matching bills, sets the given code on each and saves
		// them in one call; submit passes B. Any failure is rethrown unchecked with the original
		// as cause.
		if (CollectionUtils.isEmpty(fids)) {
			return;
		}
		try {
			DynamicObject[] bills = BusinessDataServiceHelper.load("eb_approvebill", CON_BILLSTATUS, new QFilter[]{new QFilter("id", "in", fids)});
			for (DynamicObject dynamicObject : bills) {
				dynamicObject.set(CON_BILLSTATUS, status);
			}
			SaveServiceHelper.save(bills);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.info("submitReport_updateBillStatus_end");
	}

	/**
	 * Runs the submit-time examine checks bill by bill and collects all reports into one list.
	 * Central bills with a non-empty relation snapshot have their check ranges narrowed to that
	 * snapshot; other bills use the full range. The model id is taken from the last bill iterated
	 * and used for every bill.
	 */
	public List<ExamineCheckReport> batCheckExamine(Collection<DynamicObject> billObjs, Map<Long, List<Long>> reportProcessIdsByBill) {
		Long modelId = null;
		Set<Long> billIds = new HashSet<>(billObjs.size());
		for (DynamicObject object : billObjs) {//管控范围获取
			billIds.add(object.getLong("id"));
			modelId = object.getLong("modelid.id");
		}
		Set<Long> centralBillIds = ApproveBillHelper.filterCentralBill(billIds);
		Map<Long, List<Map<String, List<MemberCondition>>>> allCentralBillRange = new HashMap<>(centralBillIds.size());
		centralBillIds.forEach(billId -> {
			List<Map<String, List<MemberCondition>>> centralRelShotDimMemberInfo =
					CentralRelationShotService.getInstance().getCentralRelShotDimMemberInfo(billId);
			if(centralRelShotDimMemberInfo != null && centralRelShotDimMemberInfo.size() > 0){// 放入有数据的中央快照
				allCentralBillRange.put(billId, centralRelShotDimMemberInfo);
			}
		});

		if(reportProcessIdsByBill == null){
			// Report process ids per bill are looked up only when the caller did not supply them.
			reportProcessIdsByBill = ApproveUtils.getInstance().getReportProcessIdsByBill(billObjs);
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		List<ExamineCheckReport> reportList = new ArrayList<>(16);
		for (DynamicObject billObj : billObjs) {// 逐个单据执行检查
			List<SchemeOrTaskReqeust> reportRequestList = new ArrayList<>(16);

			SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
			schemeOrTaskReqeust.setReportProcessType(billObj.getInt("rptprocesstype"));
			// Any process type other than REPORT is handled as task-based and uses the bill's
			// source_id directly as the task process id.
			boolean fromTask = ProcessTypeEnum.REPORT.getIndex() != billObj.getInt("rptprocesstype");

			ProcessTypeEnum processTypeEnum;

			if (fromTask) {// 从任务来
				schemeOrTaskReqeust.setTaskProcessId(billObj.getLong("source_id"));
				processTypeEnum = ProcessTypeEnum.TASK;
			} else {
				QFilter filter = new QFilter("model", "=", modelId);
				filter.and("scheme", "=", billObj.getLong("source.id"));
				filter.and("year", "=", billObj.getLong("dim_period.id"));
				filter.and("datatype", "=", billObj.getLong("dim_datatype.id"));
				filter.and("version", "=", billObj.getLong("dim_version.id"));
				// Report-based bills resolve their scheme assignment by model, scheme, year, data
				// type and version; a bill with no match is skipped and produces no report.
				DynamicObject schemeAssign = QueryServiceHelper.queryOne("eb_schemeassign", "id", filter.toArray());
				if(schemeAssign == null) continue;
				schemeOrTaskReqeust.setTaskProcessId(schemeAssign.getLong("id"));
				processTypeEnum = ProcessTypeEnum.REPORT;
			}

			schemeOrTaskReqeust.setApproveBillId(billObj.getLong("id"));

			schemeOrTaskReqeust.setReportProcessId(reportProcessIdsByBill.get(billObj.getLong("id")));
			reportRequestList.add(schemeOrTaskReqeust);
			ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
			reportCheckRangeRequest.setModel(modelId);
			reportCheckRangeRequest.setReportList(reportRequestList);
			List<ReportCheckRange> reportCheckRanges = ExamineCheckServiceImpl.getInstance().getReportCheckRange(reportCheckRangeRequest);

            // 根据中央快照过滤管控范围
			reportCheckRanges.forEach(range -> {
				// Ranges of bills without a stored snapshot are left as returned by the check
				// service.
				List<Map<String, List<MemberCondition>>> rangeFilter = allCentralBillRange.get(range.getApproveBillId());
				if(rangeFilter != null) {
					ApproveUtils.getInstance().filterExamineRangeByBillRange(range, rangeFilter, modelCache);
				}
			});

			MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
			multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
			multiExamineCheckRequest.setModelId(modelId);
			multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
			multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
			multiExamineCheckRequest.setProcessTypeEnum(processTypeEnum);
			// Variable values are resolved from the process type index, the model and the task
			// process id set above.
			multiExamineCheckRequest.setVarValues(ReportVarUtil.getVarValues(processTypeEnum.getIndex(), modelId, schemeOrTaskReqeust.getTaskProcessId()));
			// Each bill is checked in its own request, with the current user as executor and the
			// budget table submit trigger.
			reportList.addAll(ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest));
		}
		return reportList;
	}

}
