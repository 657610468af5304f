/*
 * Holds the state of one budget control request: a calc parameter carrying the business data,
 * control and data managers and a result object created with each instance, and a set of flags and
 * value maps. Most business getters keep no value of their own; they test the calc parameter's
 * concrete type (CalcBizIdParameter, CalcObjectParameter, CalcEntryIdParameter,
 * CalcBizIdSetParameter) and forward to it, returning null when no branch matches.
 * setCalcParameter should therefore run before those getters. getBizId and getBizNumber call the
 * calc parameter directly and throw NullPointerException while it is unset. The BizUnitUtils
 * helper is built from this object on first use.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.ICalcParameter;
import kd.epm.eb.control.face.IControlManager;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.epm.eb.control.utils.BizUnitUtils;

public class ControlParameter implements IControlParameter,Serializable {

    private static final long serialVersionUID = -4874224819715764388L;

    public ControlParameter() {
    }

    /**
     * Sets only the global id; the calc parameter stays null until setCalcParameter is called.
     */
    public ControlParameter(long globalId) {
        this.globalId = globalId;
    }

    /**
     * Stays 0 when the no-argument constructor is used and setGlobalId is never called.
     */
    private long globalId = 0;
    @Override
    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }
    @Override
    public long getGlobalId() {
        return globalId;
    }

    private ICalcParameter calcParameter = null;
    @Override
    public void setCalcParameter(ICalcParameter calcParameter) {
        this.calcParameter = calcParameter;
    }
    @Override
    public ICalcParameter getCalcParameter() {
        return calcParameter;
    }

    /**
     * Each instance creates its own manager at construction, and there is no setter, so the
     * instance stays tied to this request.
     */
    private IControlManager controlManager = new ControlManagerImpl();
    @Override
    public IControlManager getControlManager() {
        return controlManager;
    }

    /**
     * The data manager is created here too and has no setter; all callers of this parameter share
     * the same caches and field sets.
     */
    private IDataManager dataManager = new DataManagerImpl();
    @Override
    public IDataManager getDataManager() {
        return dataManager;
    }

    /**
     * Callers write outcomes into this object; QueryBalanceImpl sets the DONTCONTROL result and a
     * code here when no control process matches.
     */
    private IControlResult result = new ControlResult();
    @Override
    public IControlResult getResult() {
        return result;
    }


    private BizUnitUtils bizUnitUtils = null;
    @Override
    public BizUnitUtils getBizUtils() {
        // Built on first call and cached; passing this lets the helper read the same parameter,
        // including its calc parameter and data manager.
        if(bizUnitUtils==null) {
            bizUnitUtils = new BizUnitUtils(this);
        }
        return bizUnitUtils;
    }

    @Override
    public String getEntityNumber() {
        // instanceof is false for null, so an unset calc parameter or any other type falls through
        // to null.
        if(getCalcParameter() instanceof CalcBizIdParameter){
            return  ((CalcBizIdParameter)getCalcParameter()).getEntityNumber();
        }else if(getCalcParameter() instanceof CalcObjectParameter){
            return ((CalcObjectParameter)getCalcParameter()).getEntityNumber();
        }else if(getCalcParameter() instanceof CalcEntryIdParameter){
            return ((CalcEntryIdParameter)getCalcParameter()).getEntityNumber();
        } else if(getCalcParameter() instanceof CalcBizIdSetParameter){
            return  ((CalcBizIdSetParameter)getCalcParameter()).getEntityNumber();
        }
        return null;
    }
    @Override
    public String getBizId() {
        // Unlike the type-checked getters, this has no null guard and fails when no calc parameter
        // has been set.
        return getCalcParameter().getBizId();
    }
    @Override
    public String getEntryId() {
        // Only entry-id parameters carry entry ids; the value is a comma-separated string, as
        // split by getEntryIdArr.
        if(getCalcParameter() instanceof CalcEntryIdParameter){
            return  ((CalcEntryIdParameter)getCalcParameter()).getEntryId();
        }
        return null;
    }

    @Override
    public List<String> getEntryIdArr() {
        // For example, "11,12" gives ["11","12"]; parts are not trimmed, and an empty string gives
        // [""]. The split result is a fixed-size list whose add and remove throw, while the null
        // case returns a mutable empty ArrayList.
        String entryIds = getEntryId();
        if(entryIds == null){
            return new ArrayList<>(16);
        }
        return Arrays.asList(entryIds.split(","));
    }

    /**
     * Stored on this object, separate from getBizNumber, which reads from the calc parameter.
     */
    private String bizNo = null;
    @Override
    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    @Override
    public String getBizNo() {
        return this.bizNo;
    }

    @Override
    public String getBizNumber() {
        return getCalcParameter().getBizNumber();
    }

    @Override
    public DynamicObject getBizObj() {
        if(getCalcParameter() instanceof CalcObjectParameter){
            return  ((CalcObjectParameter)getCalcParameter()).getBizObj();
        }
        return null;
    }

    @Override
    public LinkedHashMap<String, List<Map<String,Object>>> getWriteoffMaps(){
        if(getCalcParameter() instanceof CalcObjectParameter){
            return  ((CalcObjectParameter)getCalcParameter()).getWriteoffMaps();
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> getBizObjMaps() {
        if(getCalcParameter() instanceof CalcObjectParameter){
            return  ((CalcObjectParameter)getCalcParameter()).getBizObjMaps();
        }
        return null;
    }

    @Override
    public String getOperation() {
        // Entry-id parameters store no operation, so the fixed value "releaseEntry" is returned
        // for them.
        if(getCalcParameter() instanceof CalcBizIdParameter){
            return  ((CalcBizIdParameter)getCalcParameter()).getOperation();
        } else if(getCalcParameter() instanceof CalcObjectParameter){
            return ((CalcObjectParameter)getCalcParameter()).getOperation();
        }else if (getCalcParameter() instanceof CalcEntryIdParameter) {
            return "releaseEntry";
        }
        return null;
    }

    @Override
    public void setOperation(String operation) {
        // Calls are ignored for entry-id, bizIdSet and other calc parameter types, so getOperation
        // may not return the value just set.
        if (getCalcParameter() instanceof CalcBizIdParameter) {
            ((CalcBizIdParameter) getCalcParameter()).setOperation(operation);
        } else if (getCalcParameter() instanceof CalcObjectParameter) {
            ((CalcObjectParameter)getCalcParameter()).setOperation(operation);
        }
    }

    private boolean hasShareQuery = false;
    @Override
    public boolean isHasShareQuery() {
        return hasShareQuery;
    }

    @Override
    public void setHasShareQuery(boolean hasShareQuery) {
        this.hasShareQuery = hasShareQuery;
    }

    private boolean hasAdjustCheck = false;
    /**
     * The getter returns the live map so callers can fill it in place; the setter replaces the
     * whole map reference.
     */
    private Map<String, BigDecimal> adjustValueMap = new HashMap<>(16);
    @Override
    public boolean isHasAdjustCheck() {
        return hasAdjustCheck;
    }

    @Override
    public void setHasAdjustCheck(boolean hasAdjustCheck) {
        this.hasAdjustCheck = hasAdjustCheck;
    }

    @Override
    public Map<String, BigDecimal> getAdjustValueMap() {
        return adjustValueMap;
    }

    @Override
    public void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap) {
        this.adjustValueMap = adjustValueMap;
    }

    /**
     * Same pattern as adjustValueMap: the getter returns the live map and the setter swaps the
     * whole map.
     */
    private Map<String, BigDecimal> submitValueMap = new HashMap<>(16);

    @Override
    public Map<String, BigDecimal> getSubmitValueMap() {
        return submitValueMap;
    }

    @Override
    public void setSubmitValueMap(Map<String, BigDecimal> submitValueMap) {
        this.submitValueMap = submitValueMap;
    }

    private boolean hasQueryActControlRule = false;

    @Override
    public boolean isHasQueryActControlRule() {
        return hasQueryActControlRule;
    }

    @Override
    public void setHasQueryActControlRule(boolean hasQueryActControlRule) {
        this.hasQueryActControlRule = hasQueryActControlRule;
    }

    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    boolean isCheckIdempotent = false;

    @Override
    public boolean isCheckIdempotent() {
        return isCheckIdempotent;
    }

    @Override
    public void setCheckIdempotent(boolean isCheckIdempotent) {
        this.isCheckIdempotent = isCheckIdempotent;
    }

    private boolean hasQueryActControlRuleByBudOcc = false;

    @Override
    public boolean isHasQueryActControlRuleByBudOcc() {
        return hasQueryActControlRuleByBudOcc;
    }

    @Override
    public void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc) {
        this.hasQueryActControlRuleByBudOcc = hasQueryActControlRuleByBudOcc;
    }
    private boolean isNeedMappingData = false;
    @Override
    public void setNeedMappingData(boolean isNeedMappingData){
        this.isNeedMappingData = isNeedMappingData;
    }
    @Override
    public boolean isNeedMappingData(){
        return isNeedMappingData;
    }

    private boolean isNotFillPeriod = false;
    @Override
    public void setNotFillPeriod(boolean isNotFillPeriod){
        this.isNotFillPeriod = isNotFillPeriod;
    }
    @Override
    public boolean isNotFillPeriod(){
        return isNotFillPeriod;
    }

    /**
     * Defaults to true; QueryBalanceImpl.queryMemberBalance sets it to false on the shared
     * parameter.
     */
    private boolean isQueryCentralized = true;
    @Override
    public boolean isQueryCentralized() {
        return isQueryCentralized;
    }

    @Override
    public void setQueryCentralized(boolean isQueryCentralized) {
        this.isQueryCentralized = isQueryCentralized;
    }
    /**
     * Defaults to true when not set.
     */
    private boolean isDefaultZero = true;
    @Override
    public boolean isDefaultZero() {
        return isDefaultZero;
    }
    @Override
    public void setDefaultZero(boolean isDefaultZero) {
        this.isDefaultZero = isDefaultZero;
    }

    private String applier = null;

    @Override
    public String getApplier() {
        return applier;
    }

    @Override
    public void setApplier(String applier) {
        this.applier = applier;
    }
}
