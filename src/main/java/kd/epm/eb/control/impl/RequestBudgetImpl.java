/*
 * Runs one budget-control request for a business bill. It validates the parameter, drops bills
 * that need no control, and resolves the registered business unit and business date. It then finds
 * a matching control process and budget models, and hands the calculation to a CalcControl through
 * lock. Each early exit sets a result enum and a short code on the parameter's shared result
 * object. Because the finally block runs on every return and on any thrown exception, each request
 * ends with the stats summary logged and the detail log saved under the parameter's global id.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * Budget request control; the parameter given to the constructor is held by AbstractControlImpl
 * and read back through getParameter by every step below.
 */
public class RequestBudgetImpl extends AbstractControlImpl {
	
	private static final Log logger = LogFactory.getLog(RequestBudgetImpl.class);
	
	public RequestBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * Returns the parameter's own result object once filled in. The stats logs and control logs
	 * are set to null before this request adds any detail to them.
	 */
	public IControlResult requestBudget() {
		getStats().addInfo("begin requestBudget.");
		getStats().setLogs(null);
		getStats().setControllogs(null);
		// Stays true until every control step has finished, so a KDBizException thrown before
		// checkResult gets a CONTROLRESULT detail of level 2, while one thrown from checkResult
		// does not.
		boolean isBeforeException = true;
		try {
			//参数检查
			IControlParameter parameter = getParameter();
			// A null parameter, or a calc parameter that is missing or fails its own check, is
			// reported through ControlException; the return null runs only if that call returns.
			if (parameter == null) {
				//参数错误
				ControlException.errorControlParameter();
				return null;
			} else if (parameter.getCalcParameter() == null 
					|| (!parameter.getCalcParameter().check())) {
				//参数错误
				ControlException.errorControlParameter();
				return null;
			}
			
			//特殊处理
			if (!this.specialCheck(parameter.getEntityNumber(), parameter.getBizObj())) {
				//不控制
				parameter.getResult().setResult(ControlResultEnum.DONTCONTROL);
				// This bill-content skip uses its own code, dont-control-fm, so it can be told
				// apart from the process-scheme skips below, which use
				// dont-control-process-scheme.
				this.getParameter().getResult().setCode("dont-control-fm");
				return this.getParameter().getResult();
			}
			
			//判断是否注册表单
			String[] props = BgRegisterUtils.queryRegisterBizUnit(this.getParameter().getEntityNumber());
			
			//设置是否可重复占用、是否按分录扣减
			parameter.getControlManager().setOccAgain(BgRegisterUtils.isOccAgain(props));
			// Both flags come from the registration props just queried; canOccAgain is read again
			// below to decide whether the idempotency check applies.
			parameter.getControlManager().setDeductByEntry(BgRegisterUtils.isDeductByEntry(props));
			
			//取默认控制标准
			BgRegisterUtils.checkHasDefaultSet(parameter, props, this.getStats());
			
			//取业务单元和业务日期
			Object[] objProps = BgRegisterUtils.getBizUnit(this.getStats(), this.getParameter(), props);
			// objProps holds the business unit at index 0 and the business date at index 1, and
			// checkDefaultProps runs before the casts below read them.
			BgRegisterUtils.checkDefaultProps(this.getStats(), objProps, props);
			BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
			Date bizTime = (Date) objProps[1];
			
			//第一步：判断是不是控制
			BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, this.getStats());
			// isControl and isShowBeyondMessage both read the manager parameters of the same unit;
			// with no enabled scheme the request ends as DONTCONTROL with two log details.
			if (!this.isControl(this.getManagerParam(bizOrgUnit))) {
				//不控制
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSADD, 0, null, ResManager.loadKDString("未匹配到启用的控制过程方案。", "ControlLog_NoProcessScheme", "epm-eb-business"), null, false);
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, null, ResManager.loadKDString("不控制","ControlLog_DontControl","epm-eb-business"), null, false);
				this.getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				this.getParameter().getResult().setCode("dont-control-process-scheme");
				return this.getParameter().getResult();
			}
			
			//显示控制提示信息判断
			if (this.isShowBeyondMessage(this.getManagerParam(bizOrgUnit))) {
				this.getParameter().getResult().setShowBeyondMessage(true);
			}
			
			//第二步：获取控制过程
			BgControlProcessUtils.queryProcessSet(this.getParameter(), controlData, this.getParentOrgIds(controlData), this.getStats());
			// queryProcessSet fills controlData's process map from the unit and its parent org
			// ids; a null or empty map gives the same not-controlled result as a missing scheme.
			if (controlData.getProcess() == null 
					|| controlData.getProcess().isEmpty()) {
				//无效的控制过程
				this.getStats().addInfo("not suit control processes");
				//不控制
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSADD, 0, null, ResManager.loadKDString("未匹配到启用的控制过程方案。", "ControlLog_NoProcessScheme", "epm-eb-business"), null, false);
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, null, ResManager.loadKDString("不控制","ControlLog_DontControl","epm-eb-business"), null, false);
				this.getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				this.getParameter().getResult().setCode("dont-control-process-scheme");
				return this.getParameter().getResult();
			}
			
			//判断是否已经占用或执行过
			parameter.setCheckIdempotent(true);
			// Idempotency is checked by default and switched off only when repeated occupation is
			// allowed and this call is an execution, so such executions are not treated as
			// duplicates.
			if (parameter.getControlManager().canOccAgain()
					&& parameter.getControlManager().isExecute()) {
				parameter.setCheckIdempotent(false);
			}
			// When matching records already exist, the code becomes success-check-idempotent and
			// the result enum is left as it was set before.
			if (BgControlRecordUtils.checkIdempotent(this.getParameter(), this.getStats())) {
				//幂等，不控制
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, null, ResManager.loadKDString("单据已有执行或相同操作的占用记录。","ControlLog_CheckIdempotent","epm-eb-business"), null, false);
				this.getParameter().getResult().setCode("success-check-idempotent");
				return this.getParameter().getResult();
			}
			
			//判断是否占用或执行值是否维护
			if (!this.getParameter().getControlManager().isExecute()
					&& !this.getParameter().getControlManager().isOccupation()) {
				// A request that is neither an execution nor an occupation has no value to
				// control, so it ends as not controlled with the process-scheme code.
				this.getStats().addInfo("not control value prop!" + this.getParameter().getBizId());
				//不控制
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSADD, 0, null, ResManager.loadKDString("未匹配到启用的控制过程方案。", "ControlLog_NoProcessScheme", "epm-eb-business"), null, false);
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, null, ResManager.loadKDString("不控制","ControlLog_DontControl","epm-eb-business"), null, false);
				this.getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				this.getParameter().getResult().setCode("dont-control-process-scheme");
				return this.getParameter().getResult();
			}
			
			//判断执行金额是否小于0
			if (this.getParameter().getControlManager().isExecute()
					&& this.getParameter().getControlManager().isNegativeOcc()) {
				// A negative amount on an execution is refused through ControlException instead of
				// being controlled.
				ControlException.errNegativeExecute();
				return this.getParameter().getResult();
			}
			
			//控制过程
			if (this.getParameter().getControlManager().isExecute()) {
				// The process detail names the operation that applies: the run operation for an
				// execution, or the take operation for an occupation, each read from the process
				// map by its full field path and shown with its registered name.
				String controltype = BillFieldTypeEmum.RUNOPERATION.getName();
				String oper = (String) controlData.getProcess().get("controlprocess.entryentity.runoperation");
				String operName = BgControlLogUtils.getBizRegName(this.getParameter().getEntityNumber(), oper, BillFieldTypeEmum.RUNOPERATION.getNumber());
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSEXECUTE, 0, null, ResManager.loadResFormat("%1时机：%2","ControlLog_ProcessAdd1","epm-eb-business",controltype,oper,operName), null, false);
			} else {
				String controltype = BillFieldTypeEmum.TAKEOPERATION.getName();
				String oper = (String) controlData.getProcess().get("controlprocess.entryentity.takeoperation");
				String operName = BgControlLogUtils.getBizRegName(this.getParameter().getEntityNumber(), oper, BillFieldTypeEmum.TAKEOPERATION.getNumber());
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSOCC, 0, null, ResManager.loadResFormat("%1时机：%2 - %3","ControlLog_ProcessAdd","epm-eb-business",controltype,oper,operName), null, false);
			}
			//控制条件
			String procCondition = ResManager.loadKDString("空","ControlLog_Null","epm-eb-business");
			// The condition text starts as the localized empty label and is replaced by a
			// non-empty condition string. A seqfilter starting with a brace then replaces it again
			// with its localized description; if parsing throws, the earlier text is kept.
			if (StringUtils.isNotEmpty((String)controlData.getProcess().get("controlprocess.entryentity.condition"))) {
				procCondition = (String) controlData.getProcess().get("controlprocess.entryentity.condition");
			}
			
			String seqfilter = (String) controlData.getProcess().get("controlprocess.entryentity.serqfilter");
			if (StringUtils.isNotEmpty(seqfilter) && seqfilter.startsWith("{")) {
				try {
					FlexBDValueCondition fc = (FlexBDValueCondition) SerializationUtils.fromJsonString(seqfilter, FlexBDValueCondition.class);
					procCondition = fc.getDescription().getLocaleValue();
				} catch (Throwable e) {
				}
			}
			BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSCONDITION, 0, null, procCondition, null, false);
			//控制范围
			BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLPROCESSRANGE, 0, null, ResManager.loadResFormat("业务单元：%1 - %2","ControlLog_ProcessOrg","epm-eb-business",controlData.getProcess().get("org.number"), controlData.getProcess().get("org.name")), null, false);
			
			//第三步：查询预算模型
			Collection<BizModel> models = this.getParameter().getBizUtils().queryModel(bizTime, true);
			//第四步：根据条件筛选预算模型
			models = this.getParameter().getBizUtils().filterModel(models, controlData);
			// queryModel lists models valid on the business date, and filterModel narrows them
			// with controlData; with none left the result is PASS with code success-no-model, and
			// no calculation runs.
			if (models == null || models.isEmpty()) {
				//无模型
				this.getStats().addInfo("not control model!" + this.getParameter().getBizId());
				this.getParameter().getResult().setCode("success-no-model");
				this.getParameter().getResult().setResult(ControlResultEnum.PASS);
			} else {
				// Models are stored on controlData before CalcControl.getInterface reads
				// controlData.
				controlData.setBizModels(models);
				//判断是否需要取反占用和源头占用单据
				if (StringUtils.isEmpty(this.getParameter().getDataManager().getUpstreamId())) {
					//取占用和源头占用单据
					if (this.getParameter().getDataManager().getSourceBizUnit() == null) {
						//查询源头单据
						Map<String, HashSet<Long>> sourceBills = this.getSourceBillsV2(models, this.getParameter(), controlData.getStats());
						// Source bills are looked up only when no upstream id is set and none are
						// stored yet; a non-empty map is kept on the data manager, and checkSource
						// runs in both cases.
						if (sourceBills == null || sourceBills.isEmpty()) {
							//未找到源头
							this.getStats().addInfo("not find source bizId.");
						} else {
							//存储源头
							this.getParameter().getDataManager().setSourceBizUnit(sourceBills);
						}
					}
					//源头单项判断
					this.checkSource();
					
				} else {
					// With an upstream id, the source lookup and checkSource are both skipped, and
					// only the id is logged.
					this.getStats().addInfo("has upstreamId. upstreamId = " + this.getParameter().getDataManager().getUpstreamId());
				}
				
				this.getStats().add("begin-CalcControl");
				// The implementation is chosen from controlData, and it gets the parameter and the
				// filtered models before being passed to lock.
				CalcControl calc = CalcControl.getInterface(controlData);
				calc.setParameter(this.getParameter());
				calc.setModels(models);
				this.lock(calc);
			}
			// Cleared before checkResult, so exceptions from the result check are not logged again
			// as control results.
			isBeforeException = false;
			this.checkResult(this.getParameter());
		} catch (KDBizException e) {
			if (isBeforeException)
				BgControlLogUtils.addDetail(this.getStats(), ControlLogTypeEnum.CONTROLRESULT, 2, null, e.getMessage(), null, false);
			// The exception is rethrown after logging, and the finally block still saves the
			// detail log.
			throw e;
		} finally {
			// Runs on every return and on any thrown exception, so the end marker, the stats dump
			// and the saved detail log exist for each exit.
			this.getStats().addInfo("end requestBudget.");
			logger.info(this.getStats().toString());
			BgControlLogUtils.finishInfo(this.getStats(), logger);
			
			BgControlLogUtils.saveDetailLog(this.getParameter().getGlobalId(), this.getStats(), logger);
		}
		return this.getParameter().getResult();
	}

	/**
	 * 特殊场景检查
	 * @param entityNumber 单据标识
	 * @param bill 单据数据
	 * @return false表示不控制
	 */
	protected boolean specialCheck(String entityNumber, DynamicObject bill) {
		// Returns true, meaning control, when the entity number is empty or no bill is given. For
		// the two project entity numbers, an entry collection that exists but is empty returns
		// false, while a value that is absent or not a collection still returns true.
		if (StringUtils.isEmpty(entityNumber)
				|| bill == null) {
			return true;
		} else if ("pmas_pro_approval".equals(entityNumber)) {
			//立项单 fundsourceentry
			Object obj = bill.get("fundsourceentry");
			// For example, a project approval bill whose fundsourceentry holds zero rows is logged
			// and not controlled.
			if (obj instanceof DynamicObjectCollection) {
				DynamicObjectCollection entry = (DynamicObjectCollection) obj;
				if (entry.isEmpty()) {
					this.getStats().addInfo(entityNumber + " fundsourceentry is null. is not control.");
					return false;
				}
			}
		} else if ("pmas_projfundsource".equals(entityNumber)) {
			//项目资金来源 fundentry
			Object obj = bill.get("fundentry");
			// The same rule applies here to the fundentry collection of the project fund source
			// bill.
			if (obj instanceof DynamicObjectCollection) {
				DynamicObjectCollection entry = (DynamicObjectCollection) obj;
				if (entry.isEmpty()) {
					this.getStats().addInfo(entityNumber + " fundentry is null. is not control.");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Delegates wholly to AbstractControlImpl, so the result checks are the parent's;
	 * requestBudget calls it only when no earlier step has returned.
	 */
	@Override
	protected void checkResult(IControlParameter parameter) {

		super.checkResult(parameter);
	}
	
}
