/*
 * Routes budget-control calls from business bills to the control engines: request, return, close,
 * reopen, balance, mapping and dimension queries, the over-balance check, and transaction rollback
 * or success. Each public method builds a fresh ControlParameter, or a BatchControlParameter for
 * mapping queries. It attaches a calc parameter describing its input: a bill id, a loaded
 * DynamicObject, a list of field maps, one entry id, or a set of dimension members. It then sets
 * flags on the control or data manager, usually writes a control log, and hands the parameter to
 * one impl class, whose result it returns. No state is kept between calls apart from the static
 * logger, so calls are independent of one another.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.BatchControlParameter;
import kd.epm.eb.control.impl.BeyondBalanceImpl;
import kd.epm.eb.control.impl.BudgetTransactionImpl;
import kd.epm.eb.control.impl.CalcBizIdParameter;
import kd.epm.eb.control.impl.CalcBizIdSetParameter;
import kd.epm.eb.control.impl.CalcEntryIdParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.CloseBudgetImpl;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.QueryMappingsImpl;
import kd.epm.eb.control.impl.ReopenBudgetImpl;
import kd.epm.eb.control.impl.RequestBudgetImpl;
import kd.epm.eb.control.impl.ReturnBudgetImpl;
import kd.epm.eb.control.utils.QueryFieldByBill;

/**
 * <p>Title: 预算控制调用接口实现类</p>
 */
public class BgControlCallerImpl extends AbstractBgControlCaller {

    /**
     * Used only by the member-balance query overloads that wrap their work in try/catch, for an
     * info line with the submitted value maps and for error output before a generic message
     * replaces the failure.
     */
    private static final Log log = LogFactory.getLog(BgControlCallerImpl.class);

    /**
     * Validates the entity number, bill id and operation, then wraps them in a CalcBizIdParameter,
     * so the engine works from the id rather than a loaded object. It logs the call and returns
     * RequestBudgetImpl's result unchanged; no control-manager flag is changed from its default.
     */
    @Override
    public IControlResult requestBudget(String entityNumber, String bizId, String operation) {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));

        writeControlLog(parameter, operation);

        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Same path as the single-object requestBudget, except that the control manager is marked as a
     * user request before the calc parameter is attached; that flag is the only difference between
     * the two.
     */
    @Override
    public IControlResult requestBudgetUser(DynamicObject bizObj, String operation) {
        checkBizParam(bizObj);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setUserRequest(true);
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));

        writeControlLog(parameter, operation);

        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Object form of the request with default control-manager flags; the array and per-bill
     * overloads build on the same sequence of validate, build, log and run.
     */
    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operation) {
        checkBizParam(bizObj);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));

        writeControlLog(parameter, operation);

        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Each element goes through the single-object overload, so every bill gets its own parameter,
     * control log and engine run, and any exception from one bill stops the loop before later
     * bills are processed.
     */
    @Override
    public IControlResult requestBudget(DynamicObject[] bizObjects, String operation) {
        checkBizParam(bizObjects);
        checkBizParam(operation);
        // Each bill is controlled on its own; their causes and warning fields are gathered in the first result.
        IControlResult result = null;
        for (DynamicObject bizObj : bizObjects) {
            // The first result object becomes the combined result. For three bills, bills two and
            // three have their causes appended to bill one's result.
            IControlResult one = requestBudget(bizObj, operation);
            if (result == null) {
                result = one;
            } else {
                one.getCauses().forEach(result::addCause);
                // putAll means a warning key reported by a later bill replaces the value stored
                // under the same key by an earlier bill.
                result.getWarningResult().putAll(one.getWarningResult());
            }
        }
        // With an empty array the loop never runs and null is returned; otherwise this is the
        // first bill's result, now holding everyone's causes and warnings.
        return result;
    }

    /**
     * Adds an upstream id to the single-object request. StringUtils.isNotEmpty means null and ""
     * both leave the data manager's upstream id unset, unlike getControlParameter, which sets any
     * non-null value.
     */
    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operation,String upstreamId) {
        checkBizParam(bizObj);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        if(StringUtils.isNotEmpty(upstreamId)){
            parameter.getDataManager().setUpstreamId(upstreamId);
        }
        writeControlLog(parameter, operation);

        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Runs the normal request engine with the negative-occupation flag on, for a bill identified
     * by entity number and id.
     */
    @Override
    public IControlResult negativeBudget(String entityNumber, String bizId, String operation) {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setNegativeOcc(true);
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));

        writeControlLog(parameter, operation);

        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Object form of negativeBudget; apart from the CalcObjectParameter it is built the same way
     * as the id form.
     */
    @Override
    public IControlResult negativeBudget(DynamicObject bizObj, String operation) {
        checkBizParam(bizObj);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setNegativeOcc(true);
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));

        writeControlLog(parameter, operation);

        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Shortest occupation overload; passes null write-off maps down the chain.
     */
    @Override
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry){
    	return occupationBudget(bizObjMaps,upstreamId,isdelEntry,null);
    }

    /**
     * Adds write-off maps and passes a null applier and isNegativeOcc false to the full overload.
     */
    @Override
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,List<Map<String, Object>> writeoffMaps) {
        return occupationBudget(bizObjMaps,upstreamId,isdelEntry,writeoffMaps,null,false);
    }

    /**
     * getControlParameter receives the literal "occupationBudget", which selects its occupation
     * flag. The negative-occupation flag is then set from the argument, so the shorter overloads
     * always run with it off.
     */
    @Override
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,List<Map<String, Object>> writeoffMaps,String budgetappliernumber,boolean isNegativeOcc){
        IControlParameter parameter = getControlParameter(bizObjMaps,"occupationBudget",upstreamId,isdelEntry,writeoffMaps,budgetappliernumber);
        parameter.getControlManager().setNegativeOcc(isNegativeOcc);
        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Shortest execution overload; continues with null write-off maps.
     */
    @Override
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry){
    	return executeBudget(bizObjMaps,upstreamId,isdelEntry,null);
    }

    /**
     * Continues with a null applier number.
     */
    @Override
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,List<Map<String, Object>> writeoffMaps){
        return executeBudget(bizObjMaps,upstreamId,isdelEntry,writeoffMaps,null);
    }

    /**
     * The literal "executeBudget" sends getControlParameter to its else branch, which sets the
     * execute flag; no negative-occupation flag is set on this path.
     */
    @Override
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,List<Map<String, Object>> writeoffMaps,String budgetappliernumber){
        IControlParameter parameter = getControlParameter(bizObjMaps,"executeBudget",upstreamId,isdelEntry,writeoffMaps,budgetappliernumber);
        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Like the object request, but the control manager's calc-balance flag is turned off after the
     * calc parameter is attached; everything else matches requestBudget(DynamicObject, String).
     */
    @Override
    public IControlResult specialBudget(DynamicObject bizObj, String operation) {
        checkBizParam(bizObj);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        parameter.getControlManager().setCalcBalance(false);
        writeControlLog(parameter, operation);

        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * Id-based return: query-centralized is switched off before the calc parameter is set, and
     * ReturnBudgetImpl returns nothing to the caller.
     */
    @Override
    public void returnBudget(String entityNumber, String bizId, String operation) {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(false);
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));

        writeControlLog(parameter, operation);

        new ReturnBudgetImpl(parameter).returnBudget();
    }

    /**
     * isReleaseByEntry chooses between returning one bill entry and returning the whole list; the
     * entry branch reads only the first map, and any other maps are ignored.
     */
    @Override
    public void returnBudget(List<Map<String, Object>> bizObjMaps) {
        if(isReleaseByEntry(bizObjMaps)){
            // The "id", "bostype" and "entryId" values are cast to String, so a map holding, for
            // example, a Long id fails with ClassCastException here.
            Map<String, Object> bizObject = bizObjMaps.get(0);
            String bizId = (String)bizObject.get("id");;
            String entityNumber = (String)bizObject.get("bostype");
            String entryId = (String)bizObject.get("entryId");
            IControlParameter parameter = new ControlParameter();
            // CalcEntryIdParameter narrows the calc parameter to a single entry of the bill, and
            // the standard flag is turned off as for the other list-based paths.
            parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber,bizId,entryId));
            parameter.getControlManager().setStandard(false);
            writeControlLog(parameter, "returnEntryBudget");

            new ReturnBudgetImpl(parameter).returnBudget();
        }else {
            // Whole-list branch: the control log is written first with the label "returnBudget",
            // then query-centralized and standard are switched off and the operation is fixed as
            // "delete".
            IControlParameter parameter = new ControlParameter();
            writeControlLog(parameter, bizObjMaps, "returnBudget");
            parameter.setQueryCentralized(false);
            parameter.getControlManager().setStandard(false);
            parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
            parameter.setOperation("delete");

            new ReturnBudgetImpl(parameter).returnBudget();
        }
    }

    /**
     * Id-based close; unlike the id-based return and reopen, it leaves query-centralized at its
     * default.
     */
    @Override
    public void closeBudget(String entityNumber, String bizId, String operation) {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        writeControlLog(parameter, operation);

        new CloseBudgetImpl(parameter).closeBudget();

    }

    /**
     * Delegates with a null applier number.
     */
    @Override
    public void closeBudget(List<Map<String, Object>> bizObjMaps) {
        closeBudget(bizObjMaps,null);
    }

    /**
     * Same branching as returnBudget(List). The entry branch ignores budgetappliernumber and logs
     * "releaseEntryBudget", the label releaseEntryBudget also uses, but here the standard flag is
     * turned off as well.
     */
    @Override
    public void closeBudget(List<Map<String, Object>> bizObjMaps,String budgetappliernumber) {
        if(isReleaseByEntry(bizObjMaps)){
            Map<String, Object> bizObject = bizObjMaps.get(0);
            // Only the first map is read, and its values must be Strings for these casts to
            // succeed.
            String bizId = (String)bizObject.get("id");;
            String entityNumber = (String)bizObject.get("bostype");
            String entryId = (String)bizObject.get("entryId");
            IControlParameter parameter = new ControlParameter();
            parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber,bizId,entryId));
            parameter.getControlManager().setStandard(false);
            writeControlLog(parameter, "releaseEntryBudget");

            new CloseBudgetImpl(parameter).closeBudget();
        }else {
            // The applier is set even when null, and the operation is fixed as "close" before
            // CloseBudgetImpl runs.
            IControlParameter parameter = new ControlParameter();
            writeControlLog(parameter, bizObjMaps, "closeBudget");
            parameter.setApplier(budgetappliernumber);
            parameter.getControlManager().setStandard(false);
            parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
            parameter.setOperation("close");

            new CloseBudgetImpl(parameter).closeBudget();
        }
    }

    /**
     * Only entity number and bill id are validated here; the operation goes into
     * CalcBizIdParameter and the control log unchecked, so a null operation passes through.
     */
    @Override
    public void reopenBudget(String entityNumber, String bizId, String operation) {
        checkBizParam(entityNumber, bizId);

        IControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(false);
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        writeControlLog(parameter, operation);
        new ReopenBudgetImpl(parameter).reopenBudget();


    }

    /**
     * In the entry branch no checkBizParam call is made; the list is validated only in the
     * whole-list branch, after isReleaseByEntry has already looked at it.
     */
    @Override
    public void reopenBudget(List<Map<String, Object>> bizObjMaps) {
        if(isReleaseByEntry(bizObjMaps)){
            Map<String, Object> bizObject = bizObjMaps.get(0);
            // Only the first map's values are used, cast to String.
            String bizId = (String)bizObject.get("id");;
            String entityNumber = (String)bizObject.get("bostype");
            String entryId = (String)bizObject.get("entryId");
            IControlParameter parameter = new ControlParameter();
            parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber,bizId,entryId));
            parameter.getControlManager().setStandard(false);
            writeControlLog(parameter, "reopenEntryBudget");
            new ReopenBudgetImpl(parameter).reopenBudget();
        }else {
            checkBizParam(bizObjMaps);

            // The operation is fixed as "reopenBudget", and query-centralized and standard are
            // both off, matching the list form of returnBudget.
            IControlParameter parameter = new ControlParameter();
            writeControlLog(parameter, bizObjMaps, "reopenBudget");
            parameter.setQueryCentralized(false);
            parameter.getControlManager().setStandard(false);
            parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
            parameter.setOperation("reopenBudget");

            new ReopenBudgetImpl(parameter).reopenBudget();
        }

    }

    /**
     * Balance lookup for a bill by id: the operation given to CalcBizIdParameter is null, and the
     * query-balance flag tells the engine this is a read.
     */
    @Override
    public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {
        checkBizParam(entityNumber, bizId);

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
        parameter.getControlManager().setQueryBalance(true);

        return new QueryBalanceImpl(parameter).queryBalance();
    }

    /**
     * 查询被占用单据的源端单据和业务模型信息
     *
     * @param entityNumber
     * @param bizIds
     * @return
     */
    public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId) {
        // Delegates with a null business model id, which the full overload turns into 0L.
        return queryMapping(entityNumber, bizIds, bizModelId, null);
    }

    /**
     * 查询被占用单据的源端单据和业务模型信息
     *
     * @param entityNumber
     * @param bizIds
     * @return
     */
    public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId, Long bussModelId) {
        // A null or empty id set returns an empty map at once, before any validation or parameter
        // is built.
        if (bizIds == null || bizIds.isEmpty()) {
            return new HashMap<>(1);
        }
        if (bussModelId == null) {
            bussModelId = 0L;
        }
        // Only the first id from the set's iterator is validated and placed in the calc parameter;
        // for a set {"A","B"} that is whichever the iterator yields first. All ids still reach the
        // engine through setBizIds.
        String bizId = bizIds.iterator().next();

        checkBizParam(entityNumber, bizId);
        IBatchControlParameter parameter = new BatchControlParameter();
        // Mapping data is requested on a BatchControlParameter, and both model ids are set before
        // the calc parameter; bussModelId is 0 when the caller passed null.
        parameter.setNeedMappingData(true);
        parameter.setBizModelId(bizModelId);
        parameter.setBussModelId(bussModelId);
        parameter.setBizIds(bizIds);
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
        parameter.getControlManager().setQueryBalance(true);

        return new QueryMappingsImpl(parameter).queryMappings();
    }

    /**
     * A null object, or one without a data entity type, is reported through
     * ControlException.errorDynamicObject() before any parameter is built.
     */
    @Override
    public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj) {

        if (bizObj == null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);

        return new QueryBalanceImpl(parameter).queryBalance();
    }

    /**
     * Same setup as queryBalance(DynamicObject), but it calls queryDimenMember, returning the
     * resolved control parameters rather than balances.
     */
    public Collection<IControlParam> queryDimensionMember(DynamicObject bizObj) {

        if (bizObj == null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);

        return new QueryBalanceImpl(parameter).queryDimenMember();
    }

    /**
     * The caller's field names are added to the data manager's apply fields before the query, so
     * they join whatever fields the parameter already holds.
     */
    public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject bizObj,Set<String> appilyValue) {

        if (bizObj == null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getDataManager().getApplyFields().addAll(appilyValue);
        parameter.getControlManager().setQueryBalance(true);

        return new QueryBalanceImpl(parameter).queryDimenMember();
    }

    /**
     * Returns QueryBalanceImpl's three-level map unchanged.
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgNumbers(DynamicObject bizObj) {
        if (bizObj == null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);

        Map<String, Map<String, Map<String, String>>> map = new QueryBalanceImpl(parameter).queryOrgNumbers();
        return map;
    }

    /**
     * Picks one inner map from queryOrgNumbers, which repeats the same object check. For
     * {k1:{a:null, b:{}}, k2:{c:{"x":"y"}}} it skips a and b and returns {"x":"y"}. The result
     * depends on the iteration order of the outer and middle maps.
     */
    public Map<String, String> queryOrgNumber(DynamicObject bizObj) {
        if (bizObj == null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }
        Map<String, Map<String, Map<String, String>>> map = queryOrgNumbers(bizObj);
        if(map==null || map.isEmpty()){
            return new HashMap<>(1);
        }
        for(Map<String, Map<String, String>> subMap : map.values()){
            if(subMap==null){
                continue;
            }
            for(Map<String, String> rMap : subMap.values()){
                if(rMap==null || rMap.isEmpty()){
                    continue;
                }
                // The inner map itself is returned, not a copy.
                return rMap;
            }
        }
        // Reached when every inner map is null or empty; callers get an empty map, never null.
        return new HashMap<>(1);
    }

    /**
     * A null or empty list is reported through errorDynamicObject; otherwise the list is queried
     * with the standard flag off.
     */
    @Override
    public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps) {
        if (bizObjMaps == null || bizObjMaps.isEmpty()) {
            ControlException.errorDynamicObject();
        }

        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        parameter.getControlManager().setQueryBalance(true);

        return new QueryBalanceImpl(parameter).queryBalance();
    }

    /**
     * Delegates with hasQuerySetRule false.
     */
    @Override
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types) {
        return queryBalance(modelId, members, types, false);
    }

    /**
     * A modelId of 0 or a null or empty member list yields an empty list without querying. Because
     * modelId is a Long compared with 0L, a null modelId is unboxed and throws
     * NullPointerException.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        if (modelId == 0L || members == null || members.isEmpty()) {
            return balances;
        }

        IControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(false);
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));

        return new QueryBalanceImpl(parameter).queryMemberBalance();
    }
    
    /**
     * Same as the four-argument form, with businessModelId also passed to CalcMemberParameter.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, Long businessModelId) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        if (modelId == 0L || members == null || members.isEmpty()) {
            return balances;
        }

        IControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(false);
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule,businessModelId));

        return new QueryBalanceImpl(parameter).queryMemberBalance();
    }

    /**
     * Runs BeyondBalanceImpl with the valid-balance flag on; unlike the request paths, no control
     * log is written.
     */
    @Override
    public IControlResult isBeyond(DynamicObject bizObj, String operation) {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        parameter.getControlManager().setValidBalance(true);

        return new BeyondBalanceImpl(parameter).isBeyond();
    }

    /**
     * Adjust-check balance query. It logs both value maps as JSON, sorts members in place, and
     * passes the adjust and submit maps with hasAdjustCheck on. Failures are mapped to
     * KDBizException as in the catch blocks below.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, Long businessModelId, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (modelId == 0L || members == null || members.isEmpty()) {
                return balances;
            }

            log.info("adjustCheck adjustValueMap " + JSONUtils.toString(adjustValueMap) + " submitValueMap " + JSONUtils.toString(submitValueMap));
            // Sorting reorders the caller's list itself and runs before CalcMemberParameter is
            // built, so the engine receives members grouped by bill and ordered by period.
            sortMembersByPeriod(modelId, members);

            IControlParameter parameter = new ControlParameter();
            parameter.setHasAdjustCheck(true);
            parameter.setQueryCentralized(false);
            parameter.setAdjustValueMap(adjustValueMap);
            parameter.setSubmitValueMap(submitValueMap);
            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));

            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            // A KDBizException whose code is "EB090002" is rethrown with its own message; any
            // other code is logged and replaced by the generic localized message.
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("adjustment check error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        } catch (Exception e) {
            log.error("adjustment check error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        }
    }

    /**
     * 根据时间维，对Members进行排序
     */
    private void sortMembersByPeriod(Long modelId, List<Map<String, String>> members) {
        // The model's isModelByEB flag decides which dimensions the comparator reads: Year and
        // Period when true, BudgetPeriod otherwise.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();

        // Collections.sort is stable, so members that compare as 0 (same bill and missing or equal
        // period values) keep their original relative order.
        Collections.sort(members, (map1, map2) -> {
            int result = 0;
            String billNumber1 = map1.get("billNumber");
            String billNumber2 = map2.get("billNumber");

            if (StringUtils.equals(billNumber1, billNumber2)) {
                if (modelByEB) {
                    String year1 = map1.get(SysDimensionEnum.Year.getNumber());
                    String year2 = map2.get(SysDimensionEnum.Year.getNumber());
                    String period1 = map1.get(SysDimensionEnum.Period.getNumber());
                    String period2 = map2.get(SysDimensionEnum.Period.getNumber());

                    // Years are compared first, and periods only break a year tie. If either year
                    // is missing, periods alone are compared, and if those are missing too the
                    // pair counts as equal.
                    if (StringUtils.isNotEmpty(year1) && StringUtils.isNotEmpty(year2)) {
                        // String.compareTo orders by characters, so "FY2023" sorts before "FY2024"
                        // because the texts differ only in the last digit.
                        result = year1.compareTo(year2);
                        if (result == 0 && StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)) {
                            result = period1.compareTo(period2);
                        }
                    } else if (StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)) {
                        result = period1.compareTo(period2);
                    }
                } else {

                    String budgetPeriod1 = map1.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    String budgetPeriod2 = map2.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // In non-EB models only the BudgetPeriod value orders members of the same
                    // bill; if either value is empty, the pair is treated as equal.
                    if (StringUtils.isNotEmpty(budgetPeriod1) && StringUtils.isNotEmpty(budgetPeriod2)) {
                        result = budgetPeriod1.compareTo(budgetPeriod2);
                    }
                }
            } else {
                // Different bills are ordered by billNumber text; a null billNumber1 here throws
                // NullPointerException from compareTo.
                result = billNumber1.compareTo(billNumber2);
            }

            return result;
        });
    }

    /**
     * Adds the act-control-rule flag to the plain member query and applies the same error mapping
     * as the adjust-check overload.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (modelId == 0L || members == null || members.isEmpty()) {
                return balances;
            }

            IControlParameter parameter = new ControlParameter();
            parameter.setQueryCentralized(false);
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));

            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("query members balance by control rule error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        } catch (Exception e) {
            log.error("query members balance by control rule error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        }
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule,
                                                   Long businessModelId) {
        // Delegates with isNotFillPeriod false.
        return queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, false, businessModelId);
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule,
                                                   boolean isNotFillPeriod, Long businessModelId) {
        // Delegates with isDefaultZero true.
        return queryBalance(modelId,members,types,hasQuerySetRule,hasQueryActControlRule,isNotFillPeriod,businessModelId,true);
    }

    /**
     * 查询可用余额
     * @param modelId
     * @param members
     * @param types
     * @param hasQuerySetRule
     * @param hasQueryActControlRule
     * @param isNotFillPeriod
     * @param businessModelId
     * @param isDefaultZero
     * @return
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule,
                                                   boolean isNotFillPeriod, Long businessModelId, boolean isDefaultZero) {
        // Most complete rule-based member query. It sets default-zero, not-fill-period and
        // act-control-rule flags plus the business model id, and returns an empty list for a zero
        // modelId or no members.
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (modelId == 0L || members == null || members.isEmpty()) {
                return balances;
            }

            IControlParameter parameter = new ControlParameter();
            parameter.setDefaultZero(isDefaultZero);
            parameter.setQueryCentralized(false);
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            parameter.setNotFillPeriod(isNotFillPeriod);
            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));

            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("query members balance by control rule error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        } catch (Exception e) {
            log.error("query members balance by control rule error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        }
    }

    /**
     * Budget-occupation variant: the by-budget-occupation rule flag is always switched on and the
     * submit map is logged and passed through; no business model id is given.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Map<String, BigDecimal> submitValueMap) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (modelId == 0L || members == null || members.isEmpty()) {
                return balances;
            }

            log.info("query members balance by control rule and budget occupation submitValueMap " + JSONUtils.toString(submitValueMap));
            IControlParameter parameter = new ControlParameter();
            parameter.setQueryCentralized(false);
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            parameter.setHasQueryActControlRuleByBudOcc(true);
            parameter.setSubmitValueMap(submitValueMap);
            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));

            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        } catch (Exception e) {
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        }
    }

    /**
     * Same as the previous overload, with businessModelId added to CalcMemberParameter.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId,
                                                   Map<String, BigDecimal> submitValueMap) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (modelId == 0L || members == null || members.isEmpty()) {
                return balances;
            }

            log.info("query members balance by control rule and budget occupation submitValueMap " + JSONUtils.toString(submitValueMap));
            IControlParameter parameter = new ControlParameter();
            parameter.setQueryCentralized(false);
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            parameter.setHasQueryActControlRuleByBudOcc(true);
            parameter.setSubmitValueMap(submitValueMap);
            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));

            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        } catch (Exception e) {
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business"));
        }
    }

    /**
     * Closes one bill entry without validating its arguments and without turning the standard flag
     * off, unlike the entry branch of closeBudget(List, String).
     */
    @Override
    public void releaseEntryBudget(String entityNumber, String bizId, String entryId) {
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber,bizId,entryId));
        writeControlLog(parameter, "releaseEntryBudget");
        new CloseBudgetImpl(parameter).closeBudget();
    }

    /**
     * A null requestId is replaced by the current request's trace id, so the rollback is keyed to
     * the running request; no control log is written.
     */
    @Override
    public void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId) {
        IControlParameter parameter = new ControlParameter();
        if(requestId == null){
            requestId = RequestContext.get().getTraceId();
        }
        parameter.setCalcParameter(new CalcBizIdSetParameter(entityNumber,bizIds,requestId));
        new BudgetTransactionImpl(parameter).rollBack();
    }

    /**
     * Uses the same request-id defaulting as budgetRollBack, then calls requestSuccess on the
     * transaction engine.
     */
    @Override
    public void requestSuccess(String entityNumber, Set<String> bizIds, String requestId) {
        IControlParameter parameter = new ControlParameter();
        if(requestId == null){
            requestId = RequestContext.get().getTraceId();
        }
        parameter.setCalcParameter(new CalcBizIdSetParameter(entityNumber,bizIds,requestId));
        new BudgetTransactionImpl(parameter).requestSuccess();
    }

    /**
     * Shared builder for occupation and execution. Any operation other than "occupationBudget"
     * sets the execute flag. Write-off maps travel inside CalcObjectParameter, and the applier is
     * set even when null. The parameter is returned before the engine runs, so callers can add
     * flags such as negative occupation.
     */
    private IControlParameter getControlParameter(List<Map<String, Object>> bizObjMaps,String operation,String upstreamId,
                                                  Boolean isdelEntry,List<Map<String, Object>> writeoffMaps,String budgetappliernumber){
        checkBizParam(bizObjMaps);

        IControlParameter parameter = new ControlParameter();
        // The control log is written right after the parameter is created, before the standard,
        // occupation or execute flags and the calc parameter are set.
        writeControlLog(parameter, bizObjMaps, operation);
        parameter.getControlManager().setStandard(false);
        if("occupationBudget".equals(operation)){
            parameter.getControlManager().setOccupation(true);
        }else{
            parameter.getControlManager().setExecute(true);
        }
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps,writeoffMaps));
        parameter.setOperation(operation);
        // Only null is skipped here; an empty string is still stored as the upstream id.
        if(upstreamId != null){
            parameter.getDataManager().setUpstreamId(upstreamId);
        }
        parameter.getControlManager().setDelEntry(isdelEntry);
        parameter.setApplier(budgetappliernumber);
        return parameter;
    }

    @Override
    public Set<String> getQueryField(String entityNumber) {
        // Passes the entity number to QueryFieldByBill.queryFieldByDefault with the flags true and
        // false and returns its set unchanged.
        return QueryFieldByBill.queryFieldByDefault(entityNumber,true,false);
    }

}
