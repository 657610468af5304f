/*
 * Turns one report submission into approval bills and saves them. The entry point first loads the
 * existing bills that match the submission's dimensions and the template ids on each of them. It
 * then splits the submission by sub task and by the approve type allocation records each template
 * matches. Each piece either updates an existing bill whose template set is exactly the same or
 * becomes a new bill with a code rule number. Overlapping pieces are rejected, and everything is
 * saved in a single new transaction that also updates reject opinions for the new bills.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approveBill.Entity.ApproveBillCreateInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApproveBillAutoCreate {

	private static final Log log = LogFactory.getLog(ApproveBillAutoCreate.class);

	/**
	 * Default approve type, loaded lazily by getDefaultApproveType and reused for the life of this
	 * instance; null means it has not been fetched yet.
	 */
	private Long defaultApproveType;

	/**
	 * Fills addBillNos as an output parameter with the numbers of newly created bills only. Bills
	 * that are updated keep their number and are left out, so saveApproveBill can tell new bills
	 * from updated ones.
	 */
	public List<DynamicObject> getNeedSaveApproveBillList(ApproveBillSubMitInfo rptInfo,
			Map<Long, ApproveBillCreateInfo> approveBillInfos, Set<String> addBillNos) {

		List<DynamicObject> needSaveDatas = new ArrayList<>();

		Collection<ApproveBillSubMitInfo> subTaskRptInfos = splitApproveBill(rptInfo);
		// 任务单维度创建/修改审批单
		for (ApproveBillSubMitInfo subTaskRptInfo : subTaskRptInfos) {

			boolean isModify = false;
			Collection<ApproveBillRptTemp> rptTemps = subTaskRptInfo.getRptTemps();
			for (Map.Entry<Long, ApproveBillCreateInfo> entry : approveBillInfos.entrySet()) {

				ApproveBillCreateInfo value = entry.getValue();
				Set<Long> templates = value.getTemplates();
				Set<Long> collect = rptTemps.stream().map(ApproveBillRptTemp::getTempId).collect(Collectors.toSet());

				// 提交的报表和单据中的报表集合完全一样，则为修改直接修改提交的模板所对应的审批单
				if (collect.size() == templates.size() && collect.containsAll(templates)) {
					// 如果审批单已经提交则直接报错
					ApproveBillCreateInfo approveBillCreateInfo = approveBillInfos.get(entry.getKey());
					// A matching bill in status "B" aborts the whole submission before anything is
					// saved.
					if ("B".equals(approveBillCreateInfo.getBillStatus())) {
						throw new KDBizException(ResManager.loadResFormat("当前提交的报表已经存在审批单“%1”。",
								"CommitCheck_2", "epm-eb-formplugin",approveBillCreateInfo.getBillNo()));
					}
					DynamicObject bill = modifyApproveBill(entry.getKey(), subTaskRptInfo);
					needSaveDatas.add(bill);
					isModify = true;
				}
			}
			// Updated pieces skip creation, so their bill numbers never reach addBillNos.
			if (isModify) {// 修改审批单此处不用添加新增单据编号
				continue;
			}
			List<DynamicObject> bills = createApproveBill(subTaskRptInfo);
			needSaveDatas.addAll(bills);
			bills.forEach(e -> addBillNos.add(e.getString("billno")));

		}
		// The check runs over updated and new bills together, so two pieces that share a report
		// fail the submission.
		boolean containRepeat = ApproveUtils.getInstance().validateRepeat(needSaveDatas);
		if (containRepeat) {
			throw new KDBizException(ResManager.loadKDString("本次提交的报表存在交集，请检查。", "CommitCheck_17", "epm-eb-formplugin"));
		}
		return needSaveDatas;
	}

	/**
	 * An empty list skips the save and returns null. Otherwise the whole batch is saved with the
	 * entity type of its first element, and the saved objects are returned.
	 */
	public Object[] saveApproveBill(List<DynamicObject> needSaveDatas, Set<String> addBillNos) {
		Object[] obj = null;

		// 在新事务中保存审批单，失败时回滚
		try (TXHandle tx = TX.requiresNew("saveAndDeleteApproveBill")) {
			try {

				// 需要保存
				if (needSaveDatas.size() > 0) {
					obj = SaveServiceHelper.save(needSaveDatas.get(0).getDataEntityType(),
							needSaveDatas.toArray(new Object[0]));

					Set<Long> approveIds = new HashSet<>(16);
					for (Object dynamic : obj) {
						if (dynamic instanceof DynamicObject) {
							DynamicObject dynamicObject = (DynamicObject) dynamic;
							// Only bills whose number was collected as new take part in the reject
							// opinion update. Bills that were updated are excluded.
							if (addBillNos.contains(dynamicObject.getString("billno"))) {
								approveIds.add(dynamicObject.getLong("id"));
							}
						}
					}
					Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(approveIds);

					ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds, approveIds);
				}

			} catch (Throwable ex) {
				log.error("save or delete approvebill fail !" + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
				// Marking rollback before rethrowing undoes both the save and the reject opinion
				// update. The caller sees only the message of the original error.
				tx.markRollback();
				throw new KDBizException(ex.getMessage());
			}

		}
		return obj;
	}

	/**
	 * The order matters. Existing bill info must be loaded before modify and create can be
	 * decided, and addBillNos is filled by the second step and read by the third.
	 */
	public Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {

		// 审批单id和审批单信息
		Map<Long, ApproveBillCreateInfo> approveBillInfos = getApproveBillInfo(rptInfo);

		// 新增单据编号
		Set<String> addBillNos = new HashSet<>(16);
		// 获取需要保存的审批单数据
		List<DynamicObject> needSaveDatas = getNeedSaveApproveBillList(rptInfo, approveBillInfos, addBillNos);

		// 保存审批单
		return saveApproveBill(needSaveDatas, addBillNos);
	}

	private void createOrModifyApproveBill(Collection<ApproveBillSubMitInfo> subTaskRptInfos,
			List<ApproveBillSubMitInfo> canSaveTaskRptInfos, List<Long> reSubmitBills,
			Map<Long, ApproveBillCreateInfo> approveBillInfos, List<Long> toDelRepeatBills) {

	}

	/**
	 * 获取审批单号和审批单状态id
	 * 
	 * @param rptInfo
	 * @return
	 */
	private Map<Long, ApproveBillCreateInfo> getApproveBillInfo(ApproveBillSubMitInfo rptInfo) {

		// The query selects entry template ids, so it returns one row per entry. A bill with
		// entries for templates 1 and 2 gives two rows, which are merged into one info with
		// templates {1,2}. Header values come from the first row seen for that bill.
		QFilter qFilter =  new CommitCheck().getQFilterNew(rptInfo.getSubmitDims());

		String fields = "id,billno,billstatus,dim_period,dim_version,dim_datatype,entryentity.tempid as tempid,eborgid,approvetype,approvetypeversion";
		DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields, qFilter.toArray());
		Map<Long, ApproveBillCreateInfo> tempBillMap = new HashMap<>(16);
		for (DynamicObject approveBill : approveBills) {
			long billId = approveBill.getLong("id");
			ApproveBillCreateInfo approveBillCreateInfo = tempBillMap.get(billId);
			if (approveBillCreateInfo == null) {
				approveBillCreateInfo = new ApproveBillCreateInfo();
				approveBillCreateInfo.setId(billId);
				approveBillCreateInfo.setBillNo(approveBill.getString("billno"));
				approveBillCreateInfo.setBillStatus(approveBill.getString("billstatus"));
				approveBillCreateInfo.setTemplates(new HashSet<>(16));
				approveBillCreateInfo.setApproveType(approveBill.getLong("approvetype"));
				approveBillCreateInfo.setApproveTypeVersion(approveBill.getLong("approvetypeversion"));
				tempBillMap.put(billId, approveBillCreateInfo);
			}
			Set<Long> templateIds = approveBillCreateInfo.getTemplates();
			templateIds.add(approveBill.getLong("tempid"));
		}
		return tempBillMap;
	}

	/**
	 * 拆单
	 * 
	 * @param rptInfo
	 * @return
	 */
	private Collection<ApproveBillSubMitInfo> splitApproveBill(ApproveBillSubMitInfo rptInfo) {

		// An empty list here means getNeedSaveApproveBillList creates and updates nothing.
		Collection<ApproveBillSubMitInfo> rptInfos = new ArrayList<>(10);
		Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
		// 没有提交的报表时返回空集合
		if (rptTemps.isEmpty()) {
			return rptInfos;
		}
		// 提交时查询出当前所有生效的审批类型分配记录数据
		AllocateRecord allocateRecord = getAllApproveTypeRecords(rptInfo);

		// Groups the submitted reports by sub task. Each group becomes its own piece before
		// approve type matching splits it further.
		Map<Long, List<ApproveBillRptTemp>> subTaskRptTemps = rptTemps.stream()
				.collect(Collectors.groupingBy(ApproveBillRptTemp::getSubTaskId));
		// 获取任务单所对应的审批类型id,取不到时为0
		Map<Long, Long> taskIdToApTypeMap = getTaskApproveTypeId(subTaskRptTemps.keySet());

		// 根据任务单匹配审批类型id
		try {
			for (Map.Entry<Long, List<ApproveBillRptTemp>> entry : subTaskRptTemps.entrySet()) {
				List<ApproveBillRptTemp> temps = entry.getValue();
				ApproveBillSubMitInfo subRptInfo = rptInfo.clone();
				if (temps.size() < 1) {
					log.info("subTask is empty !");
					continue;
				}
				// This is the task's approval type, falling back to 0 when t_eb_task has no row
				// for the task. It is separate from the approve type that allocation matching sets
				// later, and setHeadFields writes both.
				subRptInfo.setApprovalType(taskIdToApTypeMap.getOrDefault(temps.get(0).getSubTaskId(), 0L));
				subRptInfo.setRptTemps(temps);

				// 更新维度中的templateId
				subRptInfo.getSubmitDims().setTempIds(ApproveBillCommon.getTempIds(temps));

				// A single group can yield several pieces, one per matched approve type plus one
				// for templates left unmatched.
				rptInfos.addAll(matchingApproveTypeAndSplit(subRptInfo, allocateRecord));
			}
		} catch (Exception e) {
			// Any failure while splitting is logged and rethrown, so the caller does not create
			// bills for only part of the submission.
			log.info("split ApproveBillSubMitInfo error! " + e.getMessage() + Arrays.toString(e.getStackTrace()));
			throw new KDBizException(e.getMessage());
		}
		return rptInfos;
	}

	/**
	 * 获取模型,业务模型下所有生效的审批类型的分配记录
	 * 
	 * @param rptInfo
	 * @return
	 */
	private AllocateRecord getAllApproveTypeRecords(ApproveBillSubMitInfo rptInfo) {

		// Only active allocation records (status "1") of this model and business model are loaded.
		// This happens once per submission, using the template ids of the whole submission rather
		// than those of each task group.
		ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
		QFilter qFilter = new QFilter("model", "=", submitDims.getModelId());
		Long bizModelId = submitDims.getBizModelId();
		// 未指定业务模型时根据模板获取
		if (bizModelId == null || bizModelId == 0) {
			Set<Long> tempIds = submitDims.getTempIds();
			// Templates 5 and 6 both in business model 100 give 100. One in 100 and one in 200
			// gives 0, and so does a query that finds no business model.
			if (tempIds.size() != 0) {
				DynamicObjectCollection businessModel = QueryServiceHelper.query("eb_templateentity",
						"dataset.businessmodel as businessModel", new QFilter[] { new QFilter("id", "in", tempIds) });
				Set<Long> businessModels = businessModel.stream().map(e -> e.getLong("businessModel"))
						.collect(Collectors.toSet());
				// 如果是跨业务模型则默认为0
				if (businessModels.size() != 1) {
					bizModelId = 0L;
				} else {
					bizModelId = businessModels.iterator().next();
				}
			}
		}
		// 如果前面取不到业务模型，直接为0
		if (bizModelId == null) {
			bizModelId = 0L;
		}

		qFilter.and("bizmodel", "=", bizModelId);
		qFilter.and("status", "=", "1");

		return ApproveTypeUtils.getInstance().buildAllocatedRecordFromDB(qFilter);

	}

	/**
	 * 通过提交信息匹配审批类型分配记录,并根据匹配结果拆分单据
	 * 
	 * @param subRptInfo
	 * @param allocateRecord
	 * @return
	 */
	private List<ApproveBillSubMitInfo> matchingApproveTypeAndSplit(ApproveBillSubMitInfo subRptInfo,
			AllocateRecord allocateRecord) {

		// One detail record is built per template, with the submitting org and the range "only
		// this org". Matched allocation records come in three shapes: org based (entityRangeMap
		// set), template group (templates set), and single template.
		List<ApproveBillSubMitInfo> rptInfos = new ArrayList<>(16);
		ApproveBillSubMitDim submitDims = subRptInfo.getSubmitDims();
		List<AllocateDetailRecord> detailRecords = new ArrayList<>(16);

		// 获取组织
		Long orgId = submitDims.getOrgId();
		// 根据模板构建信息明细记录
		Set<Long> tempIds = submitDims.getTempIds();
		for (Long tempId : tempIds) {
			AllocateDetailRecord detailRecord = new AllocateDetailRecord();
			detailRecord.setEntity(orgId);
			// ONLY is used as the range for every template built here.
			detailRecord.setRange(RangeEnum.ONLY.getIndex());
			detailRecord.setTemplate(tempId);
			detailRecords.add(detailRecord);
		}
		// 匹配生效的审批类型分配记录
		Long modelId = submitDims.getModelId();
		List<AllocateDetailRecord> matchingAllocateRecords = ApproveTypeUtils.getInstance()
				.matchingAllocateRecords(detailRecords, allocateRecord, modelId, submitDims.getViewId());

		if (matchingAllocateRecords.size() == 0) {
			// 匹配不上的设置默认类型
			subRptInfo.setApproveType(this.getDefaultApproveType());
			rptInfos.add(subRptInfo);
		} else {

			try {
				// 该提交动作中已经生成单据的模板Id
				List<Long> hasCreateBillTemps = new ArrayList<>(16);
				// 混模版单据组织
				Map<Long, ApproveBillSubMitInfo> mixRecordMap = new HashMap<>(16);
				// 已经生成单据的审批单据类型Id集合（不考虑版本）
				Set<Long> hasCreateBillApproveTypes = new HashSet<>(16);
				Map<Long, ApproveBillRptTemp> tempMap = subRptInfo.getRptTemps().stream()
						.collect(Collectors.toMap(ApproveBillRptTemp::getTempId, e -> e, (n1, n2) -> n2));

				for (AllocateDetailRecord matchingAllocateRecord : matchingAllocateRecords) {

					Map<Long, Integer> entityRangeMap = matchingAllocateRecord.getEntityRangeMap();
					Long recordId = matchingAllocateRecord.getRecordId();
					// 包含组织则为仅本组织，可以分配组织
					if (entityRangeMap != null) {
						// An org based record that does not cover the submitting org is skipped
						// and produces nothing.
						if (entityRangeMap.containsKey(orgId)) {
							// 获得组织的审批类型时，需要产生新的记录
							if (hasCreateBillApproveTypes.add(recordId)) {
								ApproveBillSubMitInfo childRptInfo = subRptInfo.clone();
								// 保存审批类型id,审批类型版本号
								childRptInfo.setApproveType(recordId);
								childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
								rptInfos.add(childRptInfo);
								// An org based match takes all of the piece's templates, so
								// nothing is left for the default type.
								hasCreateBillTemps.addAll(tempIds);
							}
						}
						continue;
					}
					// 模版父明细记录生成
					List<TemplateEntryPojo> templates = matchingAllocateRecord.getTemplates();
					// 模版明细
					if (templates != null) {
						// 已经生成了该审批类型的审批单不再生成
						if (hasCreateBillApproveTypes.contains(recordId)) {
							continue;
						}
						// 根据子单据匹配的模板构建新的子单据
						List<ApproveBillRptTemp> temps = new ArrayList<>(16);
						Set<Long> templateIds = new HashSet<>(16);
						for (TemplateEntryPojo template : templates) {
							// Only templates of the record that are present in this submission are
							// kept. Example: record templates [1,2,9] with submitted {1,2,3} gives
							// a child holding 1 and 2.
							ApproveBillRptTemp approveBillRptTemp = tempMap.get(template.getId());
							// 可能存在任务单不一致的情况,因此如果找不到对应的模版则忽略
							if (approveBillRptTemp == null) {
								continue;
							}
							temps.add(approveBillRptTemp);
							templateIds.add(template.getId());
						}
						// 生成子单据，tempIds，rptTemps
						ApproveBillSubMitInfo childRptInfo = subRptInfo.clone();
						childRptInfo.setApproveType(recordId);
						childRptInfo.setRptTemps(temps);
						childRptInfo.getSubmitDims().setTempIds(templateIds);
						// 给子单据赋值审批类型版本号
						childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
						rptInfos.add(childRptInfo);
						// All of the record's template ids are marked as covered. Ids that were
						// not submitted have no effect, because the leftover set is computed from
						// tempIds.
						hasCreateBillTemps
								.addAll(templates.stream().map(TemplateEntryPojo::getId).collect(Collectors.toList()));
						hasCreateBillApproveTypes.add(recordId);
						continue;
					}
					Long template = matchingAllocateRecord.getTemplate();
					// 混模版
					ApproveBillSubMitInfo childRptInfo = mixRecordMap.get(recordId);
					Collection<ApproveBillRptTemp> temps;
					if (childRptInfo == null) {
						temps = new ArrayList<>(16);
						childRptInfo = subRptInfo.clone();
						childRptInfo.setApproveType(recordId);
						childRptInfo.setRptTemps(temps);
						childRptInfo.getSubmitDims().setTempIds(new HashSet<>(16));
						// 给子单据赋值审批类型版本号
						childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
						mixRecordMap.put(recordId, childRptInfo);
						rptInfos.add(childRptInfo);
					} else {
						temps = childRptInfo.getRptTemps();
					}
					temps.add(tempMap.get(template));
					childRptInfo.getSubmitDims().getTempIds().add(template);
					hasCreateBillTemps.add(template);
				}
				// 获取未生成单据的模板，单独进行处理
				Set<Long> tmp = new HashSet<>(tempIds);
				tmp.removeAll(hasCreateBillTemps);
				if (tmp.size() != 0) {
					ApproveBillSubMitInfo childRptInfo = subRptInfo.clone();
					List<ApproveBillRptTemp> temps = tmp.stream().map(tempMap::get).collect(Collectors.toList());
					childRptInfo.setRptTemps(temps);
					childRptInfo.getSubmitDims().setTempIds(tmp);
					childRptInfo.setApproveType(this.getDefaultApproveType());
					rptInfos.add(childRptInfo);
				}
			} catch (Exception e) {
				// An error here is logged and rethrown.
				log.info("split ApproveBillSubMitInfo error! " + e.getMessage() + Arrays.toString(e.getStackTrace()));
				throw new KDBizException(e.getMessage());
			}
		}
		return rptInfos;
	}

	private List<DynamicObject> createApproveBill(ApproveBillSubMitInfo rptInfo) {

		// 创建审批单
		List<DynamicObject> needSaveDatas = new ArrayList<>(16);

		DynamicObject billData = setSaveBillValue(rptInfo);
		if (billData != null) {
			needSaveDatas.add(billData);
		}
		return needSaveDatas;
	}

	/**
	 * The new empty object only supplies the form's dynamic type used to load the stored bill.
	 * Entries and bill number are kept, while header fields are rewritten, including creator,
	 * creation date and status "A".
	 */
	private DynamicObject modifyApproveBill(Long approveBillId, ApproveBillSubMitInfo rptInfo) {

		DynamicObject billData = BusinessDataServiceHelper.newDynamicObject(ApproveBillCommon.getFormId(rptInfo));
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(approveBillId, billData.getDynamicObjectType());
		setHeadFields(bill, rptInfo);

		bill.set("modifier", UserUtils.getUserId());
		bill.set("modifydate", new Date());
		return bill;
	}

	protected void saveReportData(ApproveBillSubMitInfo rptInfo) {

	}

	/**
	 * Asks the code rule service for the next number of the given form, passing the bill data as
	 * filled so far.
	 */
	private String getCodeRuleNumber(DynamicObject billData, String entityNumber) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
		return service.getNumber(entityNumber, billData, null);
	}

	/**
	 * The number is taken last, after head and entry fields are set, because the filled bill data
	 * is what the code rule service receives.
	 */
	public DynamicObject setSaveBillValue(ApproveBillSubMitInfo rptInfo) {

		DynamicObject billData = BusinessDataServiceHelper.newDynamicObject(ApproveBillCommon.getFormId(rptInfo));

		// 主表字段赋值
		setHeadFields(billData, rptInfo);

		// 分录赋值
		setEntryFields(billData, rptInfo);
		// 单据编号赋值
		ApproveBillCommon.log("begin setNumberField", log);
		setNumberField(billData, rptInfo);

		return billData;
	}

	private void setNumberField(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {

		// 获取编码规则
		String formId = ApproveBillCommon.getFormId(rptInfo);
		String number = getCodeRuleNumber(billData, formId);
		// A null or empty number stops bill creation, so no bill is saved without a number.
		if (StringUtils.isEmpty(number)) {
			throw new KDBizException(ResManager.loadKDString("没有设置编码规则。","ApproveBillAutoCreate_1","epm-eb-business"));
		}
		billData.set("billno", number);
	}

	private void setEntryFields(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {

		DynamicObjectCollection entryCollect = billData.getDynamicObjectCollection("entryentity");

		// 分录模板设置
		Set<Long> tempids = ApproveBillCommon.getTempIds(rptInfo.getRptTemps());
		// One entry per distinct template id, with seq counting from 0 in set iteration order. For
		// {7,8} that gives (0,7) and (1,8). A null or empty set adds no entries.
		if (tempids != null && tempids.size() != 0) {
			int seq = 0;
			for (Long tempid : tempids) {
				DynamicObject entry = entryCollect.addNew();
				entry.set("seq", seq);
				seq++;
				entry.set("tempid", tempid);
			}
		}
	}

	private void setHeadFields(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {

		// 设置其他字段值
		billData.set("modelid", rptInfo.getSubmitDims().getModelId());
		billData.set("eborgid", rptInfo.getSubmitDims().getOrgId());
		billData.set("createrid", UserUtils.getUserId());
		billData.set("createorgid", rptInfo.getCreateOrgId());
		billData.set("department", rptInfo.getDepartment());
		billData.set("position", rptInfo.getPosition());
		billData.set("createdate", TimeServiceHelper.now());
		// 设置组织的主体id(eborgmasterid)
		billData.set("eborgmasterid", getOrgMasterId(rptInfo));
		// 设置审批意见
		billData.set("approveinfo", rptInfo.getApproveNote());
		// 单据类型固定为 2
		billData.set("billtype", "2");
		billData.set("billstatus", "A");
		// 设置处理人和处理时间,默认当前用户为处理人
		billData.set("handler", UserUtils.getUserId());
		billData.set("dealdate", TimeServiceHelper.now());
		// Requires at least one report in the piece. The source comes from the first report's task
		// list id.
		billData.set("source", rptInfo.getRptTemps().iterator().next().getTaskListId());

		// Approval, business model, approve type and bail org fields are written only for the
		// eb_approvebill form.
		if ("eb_approvebill".equals(ApproveBillCommon.getFormId(rptInfo))) {
			billData.set("approvaltype", rptInfo.getApprovalType());
			billData.set("bizmodelid", rptInfo.getSubmitDims().getBizModelId());

			// 设置动作类型
			billData.set("committype", rptInfo.getSubmitDims().getCommitType());
			// 保存选择组织
			billData.set("selectorg", rptInfo.getSubmitDims().getSelectOrg());
			// 设置审批类型
			billData.set("approvetype", rptInfo.getApproveType());
			// 保存审批类型版本号
			billData.set("approvetypeversion", rptInfo.getApproveTypeVersion());
			// 设置中央单据类型默认值为普通单据，但单据标识为驳回单时不变
			String billType = billData.getString("splitbilltype");
			// A new bill has no split bill type yet and gets Normal. A reloaded bill already
			// marked Reject keeps it.
			if (!CentralBillType.Reject.getNumber().equals(billType)) {
				billData.set("splitbilltype", CentralBillType.Normal.getNumber());
			}
			ApproveBillHelper.setSortVal(billData);

			// 设置工作流默认保证金接受主体
			Set<Long> bailOrgIds = rptInfo.getBailOrgIds();
			// 若为空则设置默认保证金承接主体
			if (bailOrgIds == null) {
				bailOrgIds = new HashSet<>(16);
				Member member = ApproveBillCommon.getOrgMember(rptInfo, null);
				if (member != null) {
					BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(rptInfo.getSubmitDims().getModelId(), member.getNumber());
					if (bailOrgRelation != null) {
						Long bailOrgId = bailOrgRelation.getDefaultBailId();
						bailOrgIds.add(bailOrgId);
					}
				}
			}
			DynamicObjectCollection bailOrg = billData.getDynamicObjectCollection("entryentity_bailorg");
			// Clearing first makes an updated bill's bail org rows replace the old ones instead of
			// being appended to them.
			bailOrg.clear();
			bailOrgIds.forEach(e -> {
				DynamicObject dynamicObject = bailOrg.addNew();
				dynamicObject.set("bail_org", e);
			});
		}
		// Runs last, so an overriding subclass can set the dimension fields after the common ones.
		setHeasFieldsSpec(billData, rptInfo);

	}

	/**
	 * 设置差异字段，申报和预算有差异
	 * 
	 * @param billData
	 * @param rptInfo
	 */
	protected void setHeasFieldsSpec(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {

		// The base version writes the org view, the report process type and the period, data type
		// and version dimension ids.
		billData.set("orgviewid", rptInfo.getSubmitDims().getViewId());
		billData.set("rptProcessType", rptInfo.getRptProcessType());
		billData.set("dim_period",rptInfo.getSubmitDims().getYearPeriodId());
		billData.set("dim_datatype", rptInfo.getSubmitDims().getDataTypeId());
		billData.set("dim_version", rptInfo.getSubmitDims().getVersionId());
	}

	private Long getOrgMasterId(ApproveBillSubMitInfo rptInfo) {
		QFilter qFilter = new QFilter("model", "=", rptInfo.getSubmitDims().getModelId());
		qFilter = qFilter.and(new QFilter("id", "=", rptInfo.getSubmitDims().getOrgId()));
		String strSelectFields = "id,owner ";
		DynamicObject dy = QueryServiceHelper.queryOne("epm_entitymembertree", strSelectFields,
				new QFilter[] { qFilter });
		// No member row for this model and org gives an owner id of 0.
		if (dy == null) {
			return 0L;
		}
		return dy.getLong("owner");
	}

	private Map<Long, Long> getTaskApproveTypeId(Set<Long> taskIds) {
		Map<Long, Long> map = new HashMap<>(16);
		// An empty input returns an empty map without a query, and the caller then falls back to 0
		// for every task.
		if (CollectionUtils.isEmpty(taskIds)) {
			return map;
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid,fapprovaltypeid from t_eb_task where ");
		sqlBuilder.appendIn("fid", taskIds.toArray());
		// Try-with-resources closes the data set even if reading a row fails.
		try (DataSet ds = DB.queryDataSet("getTaskApproveTypeId", DBRoute.of("epm"), sqlBuilder)) {
			while (ds.hasNext()) {
				Row next = ds.next();
				map.put(next.getLong("fid"), next.getLong("fapprovaltypeid"));
			}
		}
		return map;
	}

	private Long getDefaultApproveType() {
		// A null result from the lookup is not cached, so the next call asks again.
		if (defaultApproveType == null) {
			defaultApproveType = ApproveTypeUtils.getInstance().getDefaultApproveType();
		}
		return defaultApproveType;
	}
}
