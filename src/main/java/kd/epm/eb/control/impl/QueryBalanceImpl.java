/*
 * Runs budget balance queries for the parameter passed to AbstractControlImpl. Three entry points
 * start the same way: look up the organization and date properties registered for the entity, read
 * the default org unit and business time from the business data, check that both exist, build
 * BgControlData, then resolve the budget models for that time and filter them. After that, each
 * one runs a different calculator. queryMemberBalance instead takes a model id straight from a
 * CalcMemberParameter. Progress notes are collected in getStats() and logged.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.BalanceCheck;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class QueryBalanceImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(QueryBalanceImpl.class);

    public QueryBalanceImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * Returns org members grouped by CalcBalance, or null when there is no parameter or no model
     * matches; unlike the other queries, it does not reject more than one model.
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgNumbers() {
        if (getParameter() == null) {
            return null;
        }

        getStats().addInfo("begin queryOrgNumber");
        String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());// 唯一解析预算控制动作注册组织
        // Null props means the entity has no registered organization or date properties.
        if (props == null) {
            ControlException.notDefaultBizProp(getParameter().getEntityNumber());
        }
        Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);// 解析数据，取出默认组织和业务时间
        BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);// 检查默认组织、业务日期是否存在。
        // checkDefaultProps has already checked the values, and the casts rely on the order: index
        // 0 is the org unit and index 1 is the business time.
        BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
        Date bizTime = (Date) objProps[1];
        BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, getStats());
        Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);//唯一解析模型
        models = getParameter().getBizUtils().filterModel(models, controlData);
        if(models==null||models.isEmpty()){
            return null;
        } else {
            controlData.setBizModels(models);
            CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
            return calc.queryOrgMembers();
        }


    }

    /**
     * The stats note is added before the null check, and it uses the label "begin queryBalance".
     */
    public Collection<IControlParam> queryDimenMember() {
        getStats().addInfo("begin queryBalance");
        if (getParameter() == null) {
            return null;
        }
        String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());// 唯一解析预算控制动作注册组织
        if (props == null) {
            ControlException.notDefaultBizProp(getParameter().getEntityNumber());
        }
        Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);// 解析数据，取出默认组织和业务时间
        BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);// 检查默认组织、业务日期是否存在。
        BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
        Date bizTime = (Date) objProps[1];
        BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, getStats());
        Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);//唯一解析模型
        models = getParameter().getBizUtils().filterModel(models, controlData);
        if(models==null||models.isEmpty()){
            return null;
        } else {
            // More than one model is allowed only when the registered props mark the entity as
            // multi-control; otherwise existMoreModel receives the model list.
            if (models.size() > 1) {
                if (controlData.isMultiControl() == false) {
                    ControlException.existMoreModel(models);
                }
            }
            controlData.setBizModels(models);
            CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
            return calc.queryDimensionMember();
        }
    }

    /**
     * Never returns null: a missing parameter gives an empty list, and otherwise the list holds
     * the control params from CalcControl.
     */
    public Collection<IBudgetBalance> queryBalance() {
        getStats().addInfo("begin queryBalance");
        Collection<IBudgetBalance> balances = new ArrayList<>();

        // The finally block writes the stats to the log on every exit, including when a
        // ControlException is raised.
        try {
            if (getParameter() == null) {
                return balances;
            }

            String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());// 唯一解析预算控制动作注册组织
            if (props == null) {
                ControlException.notDefaultBizProp(getParameter().getEntityNumber());
            }
            Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);// 解析数据，取出默认组织和业务时间
            // Records the entity number in the stats before the default props are checked, so it
            // appears in the log even if that check fails.
            getStats().add(getParameter().getEntityNumber());
            BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);// 检查默认组织、业务日期是否存在。
            BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
            Date bizTime = (Date) objProps[1];
            BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime,getStats());
            getStats().add("bizOrgUnit(id = " + bizOrgUnit.getId() + "; number = " + bizOrgUnit.getNumber() + ")");
            getStats().add("bizTime = " + DateTimeUtils.format(DateTimeUtils.parse(bizTime)));

            // Fills controlData with the matching process schemes, using the parent org ids from
            // the base class.
            BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData),getStats());

            // When no process matches, the result is marked DONTCONTROL with code
            // "dont-control-process-scheme" before notControlProcess is called.
            if (controlData.getProcess() == null || controlData.getProcess().isEmpty()) {// 不匹配的时候 跳过
                getStats().addInfo("not suit control processes");
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                getParameter().getResult().setCode("dont-control-process-scheme");
                ControlException.notControlProcess();
            }

            // Models are resolved only after the process check, so a request with no matching
            // process never queries models.
            Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime,true);//解析模型
            models = getParameter().getBizUtils().filterModel(models,controlData);

            if(models==null||models.isEmpty()){
                // Unlike queryOrgNumbers and queryDimenMember, finding no matching model goes to
                // notModelOrVersion instead of returning null.
                ControlException.notModelOrVersion();
            } else {
                if (models.size() > 1) {
                    if (controlData.isMultiControl() == false) {
                    	ControlException.existMoreModel(models);
                    }
				}
                controlData.setBizModels(models);
                // getInterface picks the calculator from controlData. The parameter and models
                // must be set before handler() runs, and its control params become the balances.
                CalcControl calc = CalcControl.getInterface(controlData);
                calc.setParameter(getParameter());
                calc.setModels(models);
                calc.handler();
                balances.addAll(calc.getControlParams());
            }

            return balances;
        } finally {
            getStats().addInfo("end queryBalance.");
            log.info(getStats().toString());
            BgControlLogUtils.finishInfo(getStats(),log);


        }

    }

    /**
     * Needs a CalcMemberParameter whose check() passes; otherwise it returns an empty list. The
     * casts below throw ClassCastException for any other calc parameter type.
     */
    public Collection<IBudgetBalance> queryMemberBalance() {
        getStats().addInfo("begin queryMemberBalance");
        Collection<IBudgetBalance> balances = new ArrayList<>();
        if (getParameter() == null || getParameter().getCalcParameter() == null || !getParameter().getCalcParameter().check()) {
            return balances;
        }
        // This changes the shared parameter, and the change stays after the call returns.
        getParameter().setQueryCentralized(false);//不集中查询

        BizModel bizModel = ModelUtils.getBizModel(((CalcMemberParameter) getParameter().getCalcParameter()).getModelId());
        Long businessModelId = ((CalcMemberParameter) getParameter().getCalcParameter()).getBussinessModelId();
        // A null or zero business model id keeps the model's own control business model.
        if(businessModelId!=null && businessModelId  != 0l){
            bizModel.setControlBusModelId(businessModelId);
        }
        BgControlUtils.queryControlDimension(bizModel);
        Set<Long> controlDims = bizModel.getControlDims();
        // In adjust-check mode, a model that is not EB-by-model and has no control dimensions
        // gives an empty list without any calculation.
        if(getParameter().isHasAdjustCheck() && bizModel.isEBByModel() == false && controlDims == null) {
            return balances;
        }
        log.info("modelid:"+bizModel.getId()+"busmodel:"+bizModel.getControlBusModelId());
        if(controlDims!=null)log.info("controlDimIds"+ SerializationUtils.toJsonString(controlDims));
        // The control data is built from the model alone, with org unit and business time null,
        // because member queries are keyed by model.
        CalcBalance calc = new CalcBalance(getParameter(), new BgControlData(bizModel, null, null, getStats()),null);
        Collection<IControlParam> controlParams = calc.queryMemberBudget();
        BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats()).setParameter(getParameter()).setControlParams(controlParams);
        // Adjust checks run calc() and ordinary queries run check(), both over the params returned
        // by queryMemberBudget.
        if(getParameter().isHasAdjustCheck()){
            balanceCheck.calc();
        }else{
            balanceCheck.check();
        }


        // Unlike queryBalance, the stats are logged only when this method returns normally; an
        // exception skips the log.
        balances.addAll(calc.getControlParams());
        getStats().addInfo("end queryMemberBalance.");
        log.info(getStats().toString());
        return balances;
    }

}
