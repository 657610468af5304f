/*
 * Computes budget balances for a budget-control request: it matches the bill against control
 * schemes, builds one control parameter per matched scheme and business model, and collects the
 * budget-side and actual-side dimension members those parameters need. It then reads stored values
 * from the cube through one of three query paths and writes budget, in-transit occupation, actual
 * and group-rule values back onto the same parameter objects. The main path is calc: beforeCalc
 * filters dimensions, validates, builds parameters and members; then the optional lock is taken;
 * then lockDo aggregates EB-by-model cubes, runs queryOlap and fillValue. calcMember is a second
 * path that builds parameters directly from supplied member maps. The instance fields
 * controlParams and members carry state between these steps, so beforeCalc (or
 * builderMembersForReturn) must run before lockDo.
 */
package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.common.utils.obj.ObjectValueToMap;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.utils.BgControlLogAddUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.OQLBuilder;
import kd.epm.eb.control.utils.WriteOffsUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Works both as a Callable task and as a plain object whose query methods are called directly;
 * run() does nothing, so only call(), queryBudget(), queryMemberBudget(), queryOrgMembers() and
 * queryDimensionMember() produce results. Build steps append to controlParams instead of replacing
 * it, so a second request on the same instance would add to the first request's parameters.
 */
public class CalcBalance implements Runnable , Callable<Collection<IControlParam>> {

    private static final Log log = LogFactory.getLog(CalcBalance.class);

    /**
     * Cached log length limit; null means BgControlLogUtils has not been asked yet.
     */
    private Integer maxLength = null;

    /**
     * Reads the limit on first use and keeps it for the life of the instance. builderParams logs
     * the flattened property rows only when this value is above zero, and passes it to
     * JSONUtils.toString as the limit for the logged text.
     */
    public Integer getMaxLength(){
        if (maxLength == null){
            maxLength = BgControlLogUtils.getLogMaxLength();
        }
        return maxLength;
    }

    /**
     * Optional lock; may be null. When present, calc calls tryLock after beforeCalc, so scheme
     * matching and parameter building happen before the lock is taken and aggregation plus cube
     * queries after it.
     */
    private LockHandler handler = null;
    public LockHandler getHandler(){
        return this.handler;
    }

    /**
     * Request input: bill object or bill maps, entity number, control manager mode and the
     * adjust-check and rule-query flags read throughout. Every public entry point returns early
     * when it or controlData is null.
     */
    private IControlParameter parameter = null;

    protected IControlParameter getParameter() {
        return parameter;
    }

    /**
     * Per-request control data: the business models keyed by model key, the stats log, the control
     * process, the multi-control flag and the bill's org unit.
     */
    private BgControlData controlData = null;

    protected BgControlData getControlData() {
        return controlData;
    }

    /**
     * Stores the three collaborators without checks; a null parameter or control data makes the
     * entry points return early instead of failing.
     */
    public CalcBalance(IControlParameter parameter, BgControlData controlData, LockHandler handler){
        this.parameter = parameter;
        this.controlData = controlData;
        this.handler = handler;
    }

    /**
     * Parameters built by beforeCalc or calcMember and filled with values by fillValue; the same
     * objects are returned to the caller, so values written by queryOlap are visible there.
     */
    private Collection<IControlParam> controlParams = new LinkedList<>();
    public Collection<IControlParam> getControlParams(){
        return this.controlParams;
    }


    /**
     * Any Throwable from calc is logged and then rethrown unchanged; this compiles because calc
     * declares no checked exception. Logging here keeps failures visible when the task runs in an
     * executor thread.
     */
    @Override
    public Collection<IControlParam> call() {
        Collection<IControlParam> result = null;
        try {
            result = calc();
        }catch (Throwable ex){
            log.error(ex);
            throw ex;
        }

        return result;
    }

    /**
     * Same behaviour as call() for callers that run the calculation directly rather than through
     * an executor.
     */
    public Collection<IControlParam> queryBudget() {
        Collection<IControlParam> result = null;
        try {
            result = calc();
        }catch (Throwable ex){
            log.error(ex);
            throw ex;
        }

        return result;
    }

    /**
     * Goes straight to calcMember without the log-and-rethrow wrapper, so errors propagate without
     * being logged here.
     */
    public Collection<IControlParam> queryMemberBudget() {
        return calcMember();
    }

    /**
     * Returns, per scheme group key, a map from business model key (as text) to a map holding
     * "orgNumber" and "modelId"; null when parameter or control data is missing, or when no scheme
     * exists.
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgMembers() {
        if (getParameter() == null || getControlData() == null ){
            return null;
        }
        filterControlDims();
        return builderOrgParams();
    }

    /**
     * Loads a model's control dimensions only when it has none, then registers every model,
     * whether just loaded or not, in the data manager's model map under its key. The same BizModel
     * instances are put there, so later lookups by key see the dimensions set here.
     */
    private void filterControlDims(){
        for(BizModel bizModel : getControlData().getBizModels().values()){
            if (bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()){
                List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel,false);
                dimensions = bizModel.filterControlDims(dimensions);
                bizModel.setDimension(dimensions);
            }

            getParameter().getDataManager().getModel().put(bizModel.getKey(),bizModel);
        }
    }

    /**
     * Builds and validates control parameters without querying any cube values, for callers that
     * only need the resolved dimension members.
     */
    public Collection<IControlParam> queryDimensionMember(){
        if (getParameter() == null || getControlData() == null ){
            return null;
        }
        filterControlDims();

        checkControlManageId();

        getControlParams().addAll(builderParams());
        checkControlParams(getControlData().getBizModels(), getControlParams());

        return getControlParams();
    }

    /**
     * Every model that is not of the EB-by-model kind needs a control manager id; a null or zero
     * id is reported through ControlException.errorNoControlDimension.
     */
    private void checkControlManageId(){
        for(BizModel bizModel : getControlData().getBizModels().values()){
            if (!bizModel.isEBByModel() && (bizModel.getControlManagerId()==null || bizModel.getControlManagerId().longValue()==0)){
                ControlException.errorNoControlDimension();
            }
        }
    }

    /**
     * Does nothing, so submitting an instance as a Runnable computes nothing; work runs through
     * call().
     */
    @Override
    public void run() {

    }

    /**
     * Members to query, keyed by business model key. Each list holds the budget-side map at index
     * 0 and the actual-side map at index 1, both mapping dimension number to member number to
     * Member. Set by beforeCalc or builderMembersForReturn and read by lockDo.
     */
    private Map<Long, List<Map<String, Map<String, Member>>>> members = null;

    /**
     * Order matters: dimensions are filtered before builderParams because parameter keys and
     * builderMembers read bizModel.getDimensions(); buildNegativeOcc sums the parameters before
     * write-off parameters are appended; the leaf check and member collection run last, over the
     * complete list.
     */
    public void beforeCalc() {
        if (getParameter() == null || getControlData() == null ){
            return;
        }
        getControlData().getStats().add("begin calc Balance.");

        filterControlDims();

        checkControlManageId();

        getControlData().getStats().add("end filterControlDims&checkControlManageId.");

        getControlParams().addAll(builderParams());
        getControlData().getStats().add("end builder params.");
        buildNegativeOcc();
        // Write-off parameters are derived from the parameters just built and added to the same
        // collection, so checkControlParams and builderMembers cover them too.
        if (WriteOffsUtils.verifyWriteOffs(getParameter())){
            getControlParams().addAll(WriteOffsUtils.get().builderParams(getParameter() , getControlData(), getControlParams()));
            getControlData().getStats().add("end builder writeOffs params.");
        }
        checkControlParams(getControlData().getBizModels(), getControlParams());

        this.members = builderMembers(getControlData().getBizModels(), getControlParams());
        // The member map is logged only when the first parameter asks for logging; with no
        // parameters nothing is logged.
        if (!getControlParams().isEmpty()){
            BgControlLogUtils.info(log,getControlParams().iterator().next().isNeedLog(),JSONUtils.toString(this.members));
        }

        getControlData().getStats().add("end builderMembers.");
    }

    /**
     * Decides which business models carry negative occupation for this bill. In occupation mode
     * with negative occupation allowed, amounts are summed per model and member key and any
     * negative sum flags the model; in execute mode the decision comes from the bill's stored
     * control records. The resulting key set, empty in any other mode, is handed to the data
     * manager.
     */
    private void buildNegativeOcc(){
        Set<String> negativeOcc = new HashSet<>(16);

        if (getParameter().getControlManager().isOccupation()){
            if (getControlParams() != null && getParameter().getControlManager().isNegativeOcc()){
                //负占用
                Map<Long, Map<String, BigDecimal>> occvalues = new HashMap<>(10);
                for (IControlParam param : getControlParams()){
                    // Check-only and write-off parameters are left out of the sums, as are
                    // parameters lacking a model or an amount.
                    if (param.isOnlyCheck() || param.isWriteOffs()){
                        continue;
                    }
                    if(param.getBizModel()==null || param.getAmount()==null){
                        continue;
                    }

                    Map<String, BigDecimal> mvalue = occvalues.computeIfAbsent(param.getBizModel().getKey(), f->new HashMap<>(16));
                    String memberKey = param.getMemberKey(false, false, param.getBizModel().getDimensions());
                    // Example: two parameters on the same model and member key with amounts 100
                    // and -150 sum to -50, which flags the model; 100 and -50 sum to 50 and do
                    // not.
                    if (mvalue.get(memberKey)!=null){
                        mvalue.put(memberKey, mvalue.get(memberKey).add(param.getAmount()));
                    }else{
                        mvalue.put(memberKey, param.getAmount());
                    }
                }

                // One negative sum is enough to flag a model, so the inner loop breaks after
                // adding the key built from the bill id and model key.
                for (Map.Entry<Long, Map<String, BigDecimal>> be : occvalues.entrySet()){
                    for (BigDecimal e : be.getValue().values()){
                        if (e!=null && e.compareTo(BigDecimal.ZERO)<0){
                            negativeOcc.add(BgControlUtils.getNegativeOccKey(getParameter().getBizId(), be.getKey()));
                            break;
                        }
                    }

                }
            }
        }else if (getParameter().getControlManager().isExecute()){
            // Execute mode reads the bill's stored control records for these models and lets
            // BgControlUtils add the keys of models that had negative occupation.
            List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(), getControlData().getBizModels());
            BgControlUtils.buildHasNegativeOcc(records, negativeOcc);
        }

        log.info("budget-control-log : NegativeOcc:" + JSONUtils.toString(negativeOcc));
        getParameter().getDataManager().setNegativeOcc(negativeOcc);
    }

    /**
     * With inputs missing, the current parameter list (empty for a fresh instance) is returned
     * without building anything.
     */
    protected Collection<IControlParam> calc(){
        if (getParameter() == null || getControlData() == null ){
            return getControlParams();
        }

        beforeCalc();

        // The lock is attempted only after beforeCalc has built parameters and members, so only
        // the cube work in lockDo follows it.
        if (getHandler()!=null){
            getHandler().tryLock();
        }
        return lockDo();
    }

    /**
     * Relies on this.members having been set by beforeCalc or builderMembersForReturn; when it is
     * null or empty, aggregate and queryOlap return at once and the parameters keep no values.
     * Afterwards every parameter gets the same check-permission flag, derived from the manager
     * settings of the entity and the bill's org unit.
     */
    public Collection<IControlParam> lockDo() {
        long st = System.currentTimeMillis();
        // Aggregation comes before queryOlap, so on EB-by-model cubes the aggregation script has
        // run before values are read; other models are skipped inside aggregate.
        aggregate(getControlParams(),this.members);//if eb-model
        getControlData().getStats().add("end aggregate.");
        queryOlap(getControlData().getBizModels(), this.members);
        getControlData().getStats().add("end calc Balance.");

        Collection<IControlParam> params = getControlParams();
        // Permission flags and timing are applied only when parameters exist and the control data
        // has an org unit; otherwise parameters keep their current check-permission value.
        if (params!=null && !params.isEmpty() && getControlData().getBizOrgUnit() !=null) {
            //权限
            boolean[] _param = BgContParamUtils.getManagerParam(getParameter().getEntityNumber(), getControlData().getBizOrgUnit().getOrgId());
            boolean isCheckPermission = BgContParamUtils.isShowCheckMemPermission(_param);
            for (IControlParam param : params) {
                param.setCheckPermission(isCheckPermission);
            }

            st = System.currentTimeMillis() - st;
            BgControlLogUtils.info(getControlData().getStats(), params.iterator().next().isNeedLog(), "budget-control-log : use_time_lockDo:" + st);
        }

        return params;
    }

    /**
     * For each scheme group, the first scheme per business model maps the bill's organization
     * field to an entity member and records the mapped organization number and the model id.
     */
    protected Map<String, Map<String, Map<String,String>>> builderOrgParams(){
        Map<String, Collection<BgControlScheme>> schemes = BgControlSchemeUtils.query(getControlData(),getParameter().getEntityNumber(),true);

        // Without any scheme the missing mapping is logged and reported, and null is returned, so
        // callers must handle null.
        if (schemes==null || schemes.isEmpty()){
            BgControlLogAddUtils.addDetailModel(getControlData().getStats() ,getControlData().getBizModels().values());
            ControlException.notDimensionMappings(getParameter().getEntityNumber());
            return null;
        }

        DynamicObject model = null;

        Map<String, Map<String, Map<String,String>>> map = new HashMap<>(2);
        OQLBuilder oqlBuilder = new OQLBuilder();

        Set<Long> hasBizModel = new HashSet<>(10);
        BizModel bizModel = null;
        //分维度模型类型
        for (Map.Entry<String, Collection<BgControlScheme>> entry : schemes.entrySet()){
            // hasBizModel is reset for each group, so a model is mapped once per group rather than
            // once overall.
            hasBizModel.clear();
            for (BgControlScheme scheme : entry.getValue()){
                if (hasBizModel.contains(scheme.getBizModelKey())){
                    continue;
                }
                bizModel = getControlData().getBizModels().get(scheme.getBizModelKey());
                // Schemes whose model is not in this request's control data are logged and
                // skipped.
                if (bizModel == null){
                    BgControlLogUtils.info(getControlData().getStats() , true , "nofound-bizmodel=" + scheme.getBizModelKey());
                    continue;
                }

                String orgUnitFields = scheme.getOrgUnitFields();
                String orgUnitExtFields = scheme.getOrgUnitExtFields();

                // A null filter result ends the method early and returns whatever groups were
                // already mapped.
                model = ObjectUtils.filterObject(getParameter().getBizObj(), oqlBuilder.getBuilder().toArrays(),true);
                if (model == null){
                    return map;
                }
                // Only the first flattened row is used; when there is none this scheme is skipped
                // and the next one may map the model.
                List<Map<String, Object>> propsMap = ObjectUtils.toMap(model, new String[]{orgUnitFields,orgUnitExtFields});
                if (propsMap.isEmpty()){
                    continue;
                }
                Map<String, Object> propMap = propsMap.get(0);

                //获取各维度成员
                Dimension dimension = bizModel.getDimensionMap().get(SysDimensionEnum.Entity.getNumber());
                Member member = new Member(dimension);
                Object obj = propMap.get(orgUnitFields);
                // The org field must hold a DynamicObject whose "number" becomes the entity
                // member; any other value is reported through
                // ControlException.errorOrgNoDynamicObject.
                if(obj instanceof  DynamicObject){
                    DynamicObject o = (DynamicObject)obj;
                    member.setNumber(o.getString("number"));
                }else{
                    ControlException.errorOrgNoDynamicObject();
                }

                // The scheme maps the entity member using the row values; element 1 of the
                // returned member array is taken as the mapped organization member.
                Member[] _member = scheme.mapping(true, member, propMap).member;
                String number = _member[1].getNumber();
                // Nested maps are created on demand: group key, then model key as text, holding
                // "orgNumber" and "modelId".
                Map<String, String> _map = map
                        .computeIfAbsent(entry.getKey(), f-> new HashMap<>(10))
                        .computeIfAbsent(scheme.getBizModelKey().toString(), f-> new HashMap<>(2));
                _map.put("orgNumber", number);
                _map.put("modelId", bizModel.getId().toString());
                hasBizModel.add(scheme.getBizModelKey());
            }

        }

        return map;
    }

    /**
     * Matches the bill against the control schemes and builds control parameters. For each scheme
     * group, schemes are tried per business model until one yields rows; in single-control mode
     * the first scheme that produced parameters ends the group. Missing-member errors are gathered
     * across schemes and reported together, and mapping errors are raised only when no writing
     * (non check-only) scheme matched at all.
     */
    protected Collection<IControlParam> builderParams(){
        Map<String, Collection<BgControlScheme>> schemas = null;
        // Batch parameters bring their own schemes; otherwise schemes are queried for the entity
        // number.
        if (getParameter() instanceof IBatchControlParameter){
            schemas = ((IBatchControlParameter)getParameter()).getSchemes();
        }else {
            schemas = BgControlSchemeUtils.query(getControlData() , getParameter().getEntityNumber() , true);
        }

        // When a control process is set, schemes outside it are removed through the iterator and
        // groups left empty are dropped. Example: a group with scheme A (in the process) and
        // scheme B (not) keeps only A; a group holding only B disappears.
        if (schemas!=null && getControlData().getProcess()!=null){
            Long processId = IDUtils.toLong(getControlData().getProcess().get("controlprocess.id"));
            for (Iterator<Map.Entry<String, Collection<BgControlScheme>>> itG = schemas.entrySet().iterator(); itG.hasNext();) {
                Map.Entry<String, Collection<BgControlScheme>> gEntry = itG.next();
                if (gEntry.getValue()!=null){
                    for (Iterator<BgControlScheme> itS = gEntry.getValue().iterator(); itS.hasNext();) {
                        if (!itS.next().isInProcess(processId)){
                            itS.remove();
                        }
                    }
                }
                if (gEntry.getValue()==null || gEntry.getValue().isEmpty()){
                    itG.remove();
                }
            }
        }

        // No usable scheme: the models are logged, the missing mapping is reported and an empty
        // list is returned.
        if (schemas==null || schemas.isEmpty()){
            BgControlLogAddUtils.addDetailModel(getControlData().getStats() , getControlData().getBizModels().values());
            ControlException.notDimensionMappings(getParameter().getEntityNumber());
            return new LinkedList<>();
        }

        getControlData().getStats().add("end-query-scheme");

        DynamicObject model = null;
        boolean hasWriteSchema = false;
        List<Map<String, Object>> propsMap = new LinkedList<>();
        OQLBuilder oqlBuilder = new OQLBuilder();

        Collection<IControlParam> controlParams = new LinkedList<>();
        if (schemas == null || schemas.isEmpty()){
            return controlParams;
        }

        DynamicObject bizObjDyn = null;
        // Standard mode reads values from a DynamicObject. A supplied bizObj is used as is;
        // otherwise every field any scheme needs, plus parent fields, is collected first so the
        // bill is loaded once from cache. bizId must parse as a long on that path.
        if (getParameter().getControlManager().isStandard()){
            if (getParameter().getBizObj() == null) {
                Set<String> fields = new HashSet<>(10);
                for (Map.Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()){
                    for (BgControlScheme schema : subSchemes.getValue()){
                        oqlBuilder.builder(getParameter(),getParameter().getEntityNumber(),getControlData(),schema,true);
                        if (StringUtils.isNotEmpty(oqlBuilder.getFields())){
                            fields.addAll(Arrays.asList(oqlBuilder.getFields().split(",")));
                        }
                    }
                }
                OQLBuilder.addParentField(fields);

                //一次性加载
                bizObjDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(parameter.getBizId()),getParameter().getEntityNumber(),String.join(",", fields));

            }else{
                bizObjDyn = getParameter().getBizObj();
            }
        }

        // hasSchemeKeys is cleared per group, so each model gets at most one scheme per group.
        // hasCheckSchemeKeys is kept across groups and lists models matched by a writing scheme.
        // bizModelMap collects, per group, models not yet in hasCheckSchemeKeys. hasOnlyCheck
        // records "groupId!modelId" for matched check-only schemes.
        Set<Long> hasSchemeKeys = new HashSet<>(10);
        Set<Long> hasCheckSchemeKeys = new HashSet<>(10);
        BizModel bizModel = null;
        Map<String, Collection<BizModel>> bizModelMap = new HashMap<>(10);
        Set<String> hasOnlyCheck = new HashSet<>(10);

        // noMemberMsg gathers missing-member messages from all schemes; emptyEntryErr keeps the
        // last empty-entry message and is used only when no writing scheme matched.
        StringBuilder noMemberMsg = new StringBuilder();
        String parseErrMsg = null;
        String emptyEntryErr = null;

        for (Map.Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()){
            hasSchemeKeys.clear();
            for (BgControlScheme schema : subSchemes.getValue()){
                // Conversion errors are tracked per scheme and reset here, whereas emptyEntryErr
                // is not reset.
                parseErrMsg = null;
                if (hasSchemeKeys.contains(schema.getBizModelKey())){
                    continue;
                }
                bizModel = getControlData().getBizModels().get(schema.getBizModelKey());
                if (bizModel == null){
                    BgControlLogUtils.info(getControlData().getStats() , true , "nofound-scheme=" + schema.getBizModelKey());
                    continue;
                }

                // The row list is emptied for each scheme; in standard mode it may then be
                // replaced by the list that ObjectValueToMap returns.
                propsMap.clear();

                // The builder is rebuilt for this scheme, giving its filter conditions, field
                // list, property map and entry property used below.
                oqlBuilder.builder(getParameter(),getParameter().getEntityNumber(),getControlData(),schema,true);
                getControlData().getStats().add("begin-filterObject");

                if (getParameter().getControlManager().isStandard()){ //控制标准
                    if (bizObjDyn!=null) {
                        // The scheme's conditions filter the bill; a null result leaves the rows
                        // empty, so the scheme is skipped at the emptiness check.
                        model = ObjectUtils.filterObject(bizObjDyn, oqlBuilder.getBuilder().toArrays(), true);

                        if (model!=null){
                            ObjectValueToMap obj2Map = new ObjectValueToMap();
                            // Each row maps a field path to its value for the scheme's fields.
                            // Conversion errors are joined with line breaks and thrown only if
                            // this scheme ends up with rows.
                            propsMap = obj2Map.execute(model, oqlBuilder.getFields().split(","));

                            if (!obj2Map.getErrorMessage().isEmpty()){
                                parseErrMsg = StringUtils.join(obj2Map.getErrorMessage(),"\r\n");
                            }
                            if (obj2Map.emptyEntryErrMessage != null){
                                emptyEntryErr = obj2Map.emptyEntryErrMessage;
                            }
                        }

                    }
                }else{  //控制简单
                    // Simple mode copies each caller map with lower-cased keys, so later lookups
                    // use lower-case field paths; two keys differing only in case collapse, the
                    // later one winning. Example: {"Amount": 5} becomes {"amount": 5}.
                    Map.Entry<String,Object> entry = null;
                    Map<String, Object> propMap = null;
                    for(Map<String,Object> bizObj : getParameter().getBizObjMaps()) {
                        propMap = Maps.newLinkedHashMapWithExpectedSize(bizObj.size());
                        for (Iterator<Map.Entry<String, Object>> iter = bizObj.entrySet().iterator(); iter.hasNext(); ) {
                            entry = iter.next();
                            propMap.put(entry.getKey().toLowerCase(), entry.getValue());
                        }
                        propsMap.add(propMap);
                    }

                }

                getControlData().getStats().add("end-filterObject");

                // Logging is wrapped so a serialization failure cannot stop parameter building;
                // _propsMap is an effectively final copy of the reference for the lambda.
                try {
                    List<Map<String, Object>> _propsMap = propsMap;
                    BgControlLogUtils.infoThread(getControlData().getStats(),getMaxLength()>0,()-> JSONUtils.toString(_propsMap,getMaxLength()));
                }catch (Throwable e){

                }
                getControlData().getStats().add("end-log-propsMap");

                // Rows are tested against the scheme's QFilter only when both a condition text and
                // a parsed filter exist.
                if (StringUtils.isNotEmpty(schema.getCondition()) && schema.getFilter()!=null){
                    getControlData().getStats().addInfo("begin-run-condition.");
                    //条件过滤
                    BgControlLogUtils.info(getControlData().getStats() , true , "condition" + schema.getCondition());
                    List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
                    ConditionUtils utils = ConditionUtils.get();
                    ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
                    for (Map<String, Object> variable : propsMap){
                        evaluator.setValues(variable);
                        QFilter filter = schema.getFilter();
                        // In simple mode, nested conditions that compare a different property with
                        // the value "EMPTY" are removed from the filter before each row is
                        // evaluated.
                        if (!parameter.getControlManager().isStandard()) {  //非标准模式下，去掉value为空的条件
                            for (Iterator<QFilter.QFilterNest> iterator = filter.getNests(true).iterator(); iterator.hasNext();) {
                                QFilter.QFilterNest next = iterator.next();
                                QFilter nextFilter = next.getFilter();
                                if (nextFilter != null &&
                                        nextFilter.getValue() != null &&
                                        !filter.getProperty().equals(nextFilter.getProperty()) &&
                                        "EMPTY".equals(nextFilter.getValue().toString())) {
                                    next.remove();
                                }
                            }
                        }

                        if (utils.run(filter,evaluator)){
                            _filterProps.add(variable);
                        }
                    }

                    // onlycontrolsuit keeps only the matching rows; otherwise all rows are kept
                    // when any row matches and all are dropped when none does. Example: 3 rows
                    // with 1 match give 1 row with onlycontrolsuit and 3 rows without it.
                    if (schema.isOnlycontrolsuit()){
                        propsMap.clear();
                        propsMap.addAll(_filterProps);
                    }else{
                        if (_filterProps.isEmpty()){
                            propsMap.clear();
                        }
                    }

                    getControlData().getStats().add("end-run-condition.");
                }

                // A scheme with no rows does not mark its model, so a later scheme in the group
                // may still match that model.
                if (propsMap.isEmpty()){
                    getControlData().getStats().add("propsMap-isEmpty.");
                    continue;
                }
                // Conversion errors surface only for a scheme that applies, because the empty case
                // has already been skipped.
                if (parseErrMsg!=null){
                    throw new KDBizException(parseErrMsg);
                }

                //占用场景增加对多级分录的支持
                checkControlParam(getParameter(), oqlBuilder, propsMap);
                checkPropMap(getParameter(), oqlBuilder, schema, propsMap);

                // From here the model counts as taken for this group. Only writing schemes add to
                // hasCheckSchemeKeys and set hasWriteSchema; check-only schemes are recorded in
                // hasOnlyCheck instead.
                hasSchemeKeys.add(schema.getBizModelKey());
                if (!schema.isOnlyCheck()){
                    hasCheckSchemeKeys.add(schema.getBizModelKey());
                }

                if (schema.isOnlyCheck()){
                    hasOnlyCheck.add(schema.getGroupId()+"!"+schema.getModelId());
                }

                if (!schema.isOnlyCheck()){
                    hasWriteSchema = true;
                }

                // The scheme's member mapping is loaded for this model only when the scheme has
                // one for it.
                if (schema.hasMapping(bizModel)) {
                    schema.loadMapping(bizModel);
                }

                Collection<IControlParam> _params = null;
                try {
                    // The builder's property map is copied into a new HashMap before being passed
                    // on, so the parameters do not hold the map of the OQLBuilder that is rebuilt
                    // for the next scheme.
                    _params = builderParams(getParameter(), schema, getControlData(), new HashMap(oqlBuilder.getProps()), propsMap);
                }catch (KDBizException e){
                    if (e.getErrorCode()!=null && "error-not-exist-member".equals(e.getErrorCode().getCode())){
                        if (noMemberMsg.length()>0){
                            noMemberMsg.append("\r\n");
                        }
                        noMemberMsg.append(e.getMessage());
                        if (!getControlData().isMultiControl()){
                            break;
                        }
                    }else {
                        throw e;
                    }
                }

                // A null result adds nothing; the model is already marked, so further schemes for
                // it in this group are skipped.
                if (_params==null){
                    continue;
                }
                controlParams.addAll(_params);

                //单独报错处理
                if(!getControlData().isMultiControl()){
                    break;
                }
            }
            // After each group, models not yet matched by any writing scheme are listed under that
            // group's key for the mapping error below.
            for (BizModel _bizModel : getControlData().getBizModels().values()){
                if (!hasCheckSchemeKeys.contains(_bizModel.getKey())){
                    bizModelMap.computeIfAbsent(subSchemes.getKey(), f-> new ArrayList<>(10)).add(_bizModel);
                }
            }
        }

        // All gathered missing-member messages are reported in one call after every group has been
        // processed.
        if (noMemberMsg.length()>0){
            ControlException.notExistMember(noMemberMsg.toString());
        }

        // Mapping errors apply only when no writing scheme matched: an empty-entry message comes
        // first, then multi-control reports unmatched models per group together with the
        // check-only info, and single-control reports the first model when no parameter was built.
        if (!hasWriteSchema) {
            if (emptyEntryErr!=null){
                ControlException.nullEntityErr(emptyEntryErr);
            }

            if (getControlData().isMultiControl()){
                if(!bizModelMap.isEmpty()){
                    BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
                    ControlException.notDimensionMappings(bizModelMap,getParameter().getEntityNumber(),hasOnlyCheck);
                }
            }else{
                if (controlParams.isEmpty()) {
                    BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
                    ControlException.notDimensionMapping(getControlData().getBizModels().values().iterator().next(), getParameter().getEntityNumber());
                }
            }

        }

        // Detail logs cover all built parameters, including those from check-only schemes.
        BgControlLogAddUtils.addDetailLogs(getControlData().getStats(),  getControlData().isMultiControl(), controlParams, getParameter().getEntityNumber());

        return controlParams;
    }

    /**
     * Applies only in simple mode with deduct-by-entry: each row needs a non-empty entry
     * identifier under the builder's entry property, and identifiers must be unique across rows.
     * Example: ids "1", "2", "1" report the third row as repeated. Problems are reported through
     * ControlException, and the loop continues to the next row after each report.
     */
    protected void checkControlParam(IControlParameter parameter, OQLBuilder oqlBuilder, List<Map<String, Object>> propsMap) {
        if (!parameter.getControlManager().isStandard() && parameter.getControlManager().getDeductByEntry() ){
            //检查是否有分录标识字段

            Set<String> repeatEntryIds = new HashSet<>();
            for (Map<String, Object> prop : propsMap){
                String entryProp = oqlBuilder.getEntryProp();
                if(StringUtils.isEmpty(entryProp)){
                    ControlException.nullEntryId();
                    continue;
                }

                if (prop.get(oqlBuilder.getEntryProp())==null || "".equals(prop.get(oqlBuilder.getEntryProp()))) {
                    ControlException.nullEntryId();
                    continue;
                }
                String entryId = (String)prop.get(oqlBuilder.getEntryProp());
                if (repeatEntryIds.contains(entryId)){
                    ControlException.repeatEntryId();
                    continue;
                }
                repeatEntryIds.add(entryId);
            }
        }
    }

    /**
     * Reports required fields that are null or empty in any row. Required are "id" and the
     * bill-number field unless balance is being queried, plus every builder property except the
     * entry properties, keys starting with "userdefined" and keys ending in "Ext". The property
     * values, not their keys, are the field paths checked against the rows.
     */
    protected void checkPropMap(IControlParameter parameter , OQLBuilder oqlBuilder , BgControlScheme schema  , List<Map<String, Object>> propsMap){
        if (parameter!=null && propsMap!=null && !propsMap.isEmpty()) {
            Set<String> checkFields = Sets.newLinkedHashSetWithExpectedSize(oqlBuilder.getProps().size());

            if (!parameter.getControlManager().isQueryBalance()) {
                checkFields.add("id");
                checkFields.add(parameter.getBizUtils().getBillNumberField(parameter.getEntityNumber()));
            }

            Map.Entry<String, String> entry = null;
            for (Iterator<Map.Entry<String, String>> iterator = oqlBuilder.getProps().entrySet().iterator(); iterator.hasNext(); ) {
                entry = iterator.next();

                //需要排除分录以及边界成员字段，这些是不能校验的
                if (Arrays.asList(new String[]{"entryProp", "entrySeqProp"}).contains(entry.getKey())) {
                    continue;
                }

                //需要排除自定义类型字段，自定义类型多选基础，数据为空也不要校验了
                if (entry.getKey().startsWith("userdefined")) {
                    continue;
                }

                //排除扩展字段
                if (entry.getKey().endsWith("Ext")) {
                    continue;
                }

                checkFields.add(entry.getValue());
            }

            List<String> checkResult = new ArrayList<>();
            for (Map<String, Object> props : propsMap){

                Set<String> repeat = new HashSet<>(16);
                for (Map.Entry<String, Object> prop : props.entrySet()){
                    // An empty string counts as missing, the same as null.
                    if (checkFields.contains(prop.getKey()) && (prop.getValue()==null || "".equals(prop.getValue())) ) {
                        String propName = prop.getKey();

                        //对名称编码字段进行处理
                        String fieldNumber = "";
                        if (parameter.getControlManager().isStandard()) {
                            // In standard mode ".name" and ".number" are stripped so the entity
                            // property can be found and its display name used; the stripped path
                            // is also the de-duplication key within a row. Example: empty
                            // "org.name" and "org.number" in one row produce one entry, named with
                            // the suffix of whichever was seen first.
                            propName = propName.replaceAll("\\.name|\\.number", "");
                            fieldNumber = propName.replaceAll("\\.name|\\.number", "");
                            Optional<IDataEntityProperty> optional = Optional.ofNullable(DynamicObjectUtils.getEntityProperty(parameter.getBizObj(), propName));
                            if (optional.isPresent()) {
                                propName = DynamicObjectUtils.getDisplayName(optional.get());
                            }

                            if (prop.getKey().endsWith(".name")) {
                                propName = propName + ResManager.loadKDString(".名称", "CalcBalance_3",
                                        "epm-eb-business");
                            }

                            if (prop.getKey().endsWith(".number")) {
                                propName = propName + ResManager.loadKDString(".编码", "CalcBalance_4",
                                        "epm-eb-business");
                            }
                        }

                        // De-duplication is per row, so the same field missing in two rows appears
                        // twice in the joined message.
                        if (repeat.add(fieldNumber)) {
                            checkResult.add(propName);
                        }

                    }
                }
            }

            //拼装报错信息
            if (!checkResult.isEmpty()){
                ControlException.propValueIsNull(StringUtils.join(checkResult,","));
            }
        } else {
            // A null parameter or no rows is reported without field names.
            ControlException.propValueIsNull();
        }

    }

    /**
     * Builds parameters from member maps supplied in CalcMemberParameter instead of from a bill:
     * one OCCUPATION parameter per member map and setting type, all on the first business model.
     * Each gets fixed members, then the supplied members, then the dimension-number member for any
     * dimension left empty. Afterwards rules are looked up if asked, members are filled, and the
     * cube is aggregated and queried as in lockDo, but without the lock and without the
     * leaf-member check.
     */
    protected Collection<IControlParam> calcMember() {
        if (getParameter() == null || getControlData() == null || getControlData().getBizModels()==null || getControlData().getBizModels().isEmpty()){
            return getControlParams();
        }

        filterControlDims();

        CalcMemberParameter calcParam = (CalcMemberParameter)getParameter().getCalcParameter();
        Collection<String> types = calcParam.getTypes();
        // With no types supplied, only MONTH settings are built.
        if (types == null){
            types = new ArrayList<>();
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        }

        IControlParam controlParam = null;
        BgControlSetting setting = null;
        Member member = null;
        Dimension dimen = null;
        Calendar calendar = new GregorianCalendar();

        // Only the first model of the control data is used; any other model gets no parameters.
        BizModel bizModel = getControlData().getBizModels().values().iterator().next();
        Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();

        BgControlLogUtils.info(controlData.getStats() , true ,"controlDim" + SerializationUtils.toJsonString(dimensionMap.keySet()));

        // One parameter per member map and type. Example: 2 member maps and 2 types give 4
        // parameters.
        for (Map<String, String> memberObj : calcParam.getMembers()){
            for (String type : types){
                controlParam = new ControlParam();
                controlParam.setDefaultZero(getParameter() == null ? true:getParameter().isDefaultZero());
                ((ControlParam)controlParam).setStats(getControlData().getStats());

                controlParam.setBizModel(bizModel);
                Long modelId = bizModel.getId();
                //set control type
                controlParam.setControlType(ControlTypeEnum.OCCUPATION);
                //场景
                boolean ebByModel = controlParam.getBizModel().isEBByModel();
                // Scenario is NoScenario on both sides; change type is CurrentPeriod on the budget
                // side and EBChanges on the actual side.
                member = new Member(null,"NoScenario", "NoScenario");
                member.setDimension(dimensionMap.get(SysDimensionEnum.Scenario.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);

                //变更类型
                member = new Member(null,"CurrentPeriod" , "CurrentPeriod");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(true, member);

                member = new Member(null,"EBChanges", "EBChanges");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(false, member);

                //数据类型
                member = new Member(null,"Budget","Budget");
                member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
                controlParam.setMember(true, member);

                member = new Member(null,"Actual" , "Actual");
                member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
                controlParam.setMember(false, member);

                //流程 IRpt
                member = new Member(null, "IRpt" , "IRpt");
                member.setDimension(dimensionMap.get(SysDimensionEnum.Process.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);

                //审计轨迹 non-BM dimension
                member = new Member(null,"ATTotal","ATTotal");
                member.setDimension(dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);

                // The internal company member is set only when the model has that dimension.
                if (dimensionMap.containsKey(SysDimensionEnum.InternalCompany.getNumber())) {
                    //内部公司 non-BM dimension
                    member = new Member(null, "ICNone" , "ICNone");
                    member.setDimension(dimensionMap.get(SysDimensionEnum.InternalCompany.getNumber()));
                    controlParam.setMember(true, member);
                    controlParam.setMember(false, member);
                }

                //变更类型
                member = new Member(null,"EBChanges", "EBChanges");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(false, member);

                //各个维度并赋值
                dimen = null;
                // Each map's keys are dimension numbers and its values member numbers; keys naming
                // no control dimension of the model are skipped.
                for (Map.Entry<String,String> memberData : memberObj.entrySet()){
                    member = new Member(null,memberData.getValue(),memberData.getValue());
                    dimen = dimensionMap.get(memberData.getKey());
                    //如果不存在该维度，则直接跳过
                    if (dimen == null) {
                        continue;
                    }

                    //实体、科目成员补充长编码
                    getMemberLongNumberByEntityOrAccount(member, controlParam, memberData.getKey());
                    member.setDimension(dimen);
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimen)) {
                        controlParam.getQueryUserDefDims().add(dimen.getNumber());
                    }
                    //if the dimension is control type dimension
                    if (!memberData.getKey().equals(SysDimensionEnum.DataType.getNumber())){
                        controlParam.setMember(true, member);
                        controlParam.setMember(false, member);
                    }else{//use data type to switch
                        if (!ebByModel){
                            controlParam.setMember(true, member);
                        }
                    }

                    // Entity and Account members are also stored as request members; the continue
                    // after Entity just skips the Account test.
                    if (member.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())){
                        controlParam.setReqMember(member);
                        continue;
                    }
                    if (member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())){
                        controlParam.setReqMember(member);
                    }
                }

                //补充各维度的总计
                for(Dimension dimension : bizModel.getDimensions()) {
                    member = controlParam.getMember(true, dimension.getNumber()) ;
                    if (member == null){
                        member = new Member(null, dimension.getNumber() , dimension.getNumber());
                        getMemberLongNumberByEntityOrAccount(member, controlParam, dimension.getNumber());
                        member.setDimension(dimension);
                        controlParam.setMember(true, member);
                        controlParam.setMember(false, member);
                    }
                }

                //Version
                member = new Member(null,"ACTUAL", "ACTUAL");
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.Version.getNumber()));
                controlParam.setMember(false, member);

                //AuditTrail
                member = new Member(null,"EntityInput" , "EntityInput");
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(false, member);

                //year
                if (ebByModel){
                    String yearNum = controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber();
                    String periodNum = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
                    controlParam.setBizTime(parseBizTime(calendar,yearNum,periodNum));
                    setting = BgControlSetting.createDefault();
                    setting.setSettingType(BgControlSettingTypeEnum.valueOf(type));
                    //查询规则时按期间类型匹配
                    if (calcParam.isHasQuerySetRule()) {
                        if (periodNum.startsWith("M_")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
                        } else if (periodNum.startsWith("Q_")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.QUARTER);
                        } else if (periodNum.startsWith("HF_")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.HALFYEAR);
                        }
                    }
                }else{
                    String budgetPeriod = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();

                    // The budget period number is split on ".". Example: "FY2024.M_M03" gives year
                    // "FY2024" and period "M_M03"; a number without a dot gives an empty period,
                    // so parseBizTime returns the current time.
                    String[] arr = budgetPeriod.split("\\.");
                    String yearNum = arr[0];
                    String periodNum = "";

                    if (arr.length > 1) {
                        periodNum = arr[1];
                    }
                    controlParam.setBizTime(parseBizTime(calendar, yearNum, periodNum));
                    // With a user-defined period structure the business time is replaced by the
                    // period utils' parse of the full budget period number, or the actual one if
                    // the budget one is null.
                    if (controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
                        String pnumber = controlParam.getFullPeriodNumber(true);
                        if(pnumber==null){
                            pnumber = controlParam.getFullPeriodNumber(false);
                        }
                        controlParam.setBizTime(controlParam.getBizModel().getPeriodUtils().parseBizTime(pnumber));
                    }

                    setting = BgControlSetting.createDefault();
                    setting.setSettingType(BgControlSettingTypeEnum.valueOf(type));
                    //查询规则时按期间类型匹配
                    if (calcParam.isHasQuerySetRule()) {
                        // Non-EB period numbers are matched without the underscore: "M", "Q" or
                        // "HF".
                        if (periodNum.startsWith("M")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
                        } else if (periodNum.startsWith("Q")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.QUARTER);
                        } else if (periodNum.startsWith("HF")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.HALFYEAR);
                        }
                    }
                }
                controlParam.setSetting(setting);

                // 回退后预算总额校验
                if (getParameter().isHasAdjustCheck()) {
                    controlParam.setBizNumber(memberObj.get("billNumber"));
                    controlParam.setAdjustCheckFlag(true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    Map<String, Member> budgetMemberMap = (Map<String, Member>) ((BudgetBalance) controlParam).get("BUDGET_MEMBER");
                    Set<String> datasetdimnumber = null;
                    Member acc = budgetMemberMap.get(SysDimensionEnum.Account.getNumber());
                    if (acc != null) {
                        datasetdimnumber = Sets.newHashSet(modelCacheHelper.getDimensionNums(modelCacheHelper
                                .getMember(SysDimensionEnum.Account.getNumber(), null, acc.getNumber()).getDatasetId()));
                    }
                    int userDefinedDimCount = 0;
                    int userDefinedDimTotalCount = 0;
                    for (Map.Entry<String, Member> entry : budgetMemberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        Member budgetMember = entry.getValue();
                        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                        //科目对应的数据集的自定义维度才参与控制，否则跳过循环
                        if (!dimension.isPreset() && (datasetdimnumber == null || datasetdimnumber.contains(dimension.getNumber()))) {
                            userDefinedDimCount++;
                            // 判断预算总额是否选择总计成员
                            if (dimNumber.equals(budgetMember.getNumber())) {
                                userDefinedDimTotalCount++;
                            }
                        }
                    }
                    if (userDefinedDimCount > 0 && userDefinedDimCount == userDefinedDimTotalCount) {
                        controlParam.setAdjustCheckTotalFlag(true);
                    }
                }
                // The literal "null" bill number plus this flag lets the adjust-check methods
                // accept submitted values from any bill, since they admit values when either the
                // bill matches or this flag is set.
                if (getParameter().isHasQueryActControlRule() && getParameter().isHasQueryActControlRuleByBudOcc()) {
                    controlParam.setBizNumber("null");
                    controlParam.setQueryBalanceAndBudOccFlag(true);
                }

                //设置是否需要日志
                controlParam.setNeedLog(BgControlLogUtils.isNeedLog());

                this.controlParams.add(controlParam);
            }
        }
        // Rules are queried only when rule lookup was asked and either adjust check or actual-rule
        // query is on. Error code EB090002 propagates; any other failure is logged and the
        // parameters go on without rules.
        if (calcParam.isHasQuerySetRule() && (getParameter().isHasAdjustCheck() || getParameter().isHasQueryActControlRule())) {
            try {
                BgControlRuleUtils.getInterface().queryControlRule(getControlData(), this.controlParams);
            } catch (KDBizException e) {
                if ("EB090002".equals(e.getErrorCode().getCode())) {
                    throw e;
                } else {
                    log.error("query control rule error", e);
                }
            } catch (Exception e) {
                //规则查询失败只记录日志
                log.error("query control rule error", e);
            }
        }

        // Members and period members are filled before builderMembers reads the parameters' budget
        // and actual periods.
        BgControlParamUtils utils = BgControlParamUtils.get();
        utils.setParameter(getParameter());
        utils.fillMembers(getControlData(), this.controlParams);
        utils.fillPeriodMembers(bizModel,getControlData(), this.controlParams);

        // The member map is kept in a local variable here; this.members is not changed by this
        // path.
        Map<Long,List<Map<String, Map<String, Member>>>> dimMembers = builderMembers(getControlData().getBizModels(), getControlParams());
        aggregate(getControlParams(),dimMembers);//if eb-model
        BgControlLogUtils.infoThread(getControlData().getStats(),true,()-> "CalcBalance.queryOlap: " + dimMembers.toString());
        queryOlap(getControlData().getBizModels(), dimMembers);

        return this.controlParams;
    }

    /**
     * 实体、科目维度时按成员编码从模型缓存获取长编码并赋给成员
     * @param member 成员
     * @param controlParam 控制参数
     * @param dimNumber 维度编码
     */
    private void getMemberLongNumberByEntityOrAccount(Member member, IControlParam controlParam, String dimNumber) {
        if (member == null || controlParam == null || controlParam.getBizModel() == null ) {
            return;
        }
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) || SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(controlParam.getBizModel().getId());
            Long viewId = cacheHelper.getViewByBusModelAndDimNumber(controlParam.getBizModel().getControlBusModelId(), dimNumber);
            kd.epm.eb.common.cache.impl.Member cacheHelperMember = cacheHelper.getMember(dimNumber, viewId, member.getNumber());
            if (cacheHelperMember != null) {
                member.setLongNumber(cacheHelperMember.getLongNumber());
            }
        }
    }

    /**
     * Turns year and period numbers into the first day of the period's last month. Non-digits are
     * stripped from both; quarter and half-year periods map to their final month and "_YearTotal"
     * to December. Example: "FY2024" with "Q_Q2" gives 1 June 2024, with "M_M03" 1 March 2024,
     * with "HF_HF1" 1 June 2024, with "M_YearTotal" 1 December 2024.
     */
    private Date parseBizTime(Calendar calendar, String yearNum, String periodNum) {
        // A missing calendar, year or period yields the current time.
        if (calendar==null ||StringUtils.isEmpty(yearNum)||StringUtils.isEmpty(periodNum)) {
            return new java.util.Date();
        }

        String _year = "";
        String _month = "";
        StringBuilder str = new StringBuilder();
        for(int i=0,in=yearNum.length();i<in;i++){
            char _char = yearNum.charAt(i);
            if(Character.isDigit(_char)){
                str.append(_char);
            }
        }
        _year = str.toString();

        str.setLength(0);
        for(int i=0,in=periodNum.length();i<in;i++){
            char _char = periodNum.charAt(i);
            if(Character.isDigit(_char)){
                str.append(_char);
            }
        }
        _month = str.toString();

        // Prefixes are tested on the original period text, not the extracted digits.
        if(periodNum.startsWith("M_Q") || periodNum.startsWith("Q_Q")){
            //季度取季末月份：1季度3月，2季度6月，3季度9月，4季度12月
            if ("1".equals(_month)) {
                _month = "3";
            } else if ("2".equals(_month)) {
                _month = "6";
            } else if ("3".equals(_month)) {
                _month = "9";
            } else if ("4".equals(_month)) {
                _month = "12";
            }
        }
        else if(periodNum.startsWith("M_HF") || periodNum.startsWith("Q_HF") || periodNum.startsWith("HF_")){
            //半年取半年末月份：上半年6月，下半年12月
            if ("1".equals(_month)) {
                _month = "6";
            } else if ("2".equals(_month)) {
                _month = "12";
            }
        }else if(periodNum.endsWith("_YearTotal")){
            _month = "12";
        }

        // The calendar is shared across calls in calcMember, and only year, month and day are set,
        // so the time of day stays as when the calendar was created; getTime returns a new Date
        // each call. A period with no digits and no "_YearTotal" suffix makes parseInt fail with
        // NumberFormatException, which propagates.
        try {
            calendar.set(Calendar.YEAR, Integer.parseInt(_year));
            calendar.set(Calendar.MONTH, Integer.parseInt(_month) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }catch (Exception ex){
            throw ex;
        }
        return calendar.getTime();
    }

    /**
     * Runs an aggregation script for each EB-by-model business model, passing every member number
     * of both the budget and actual maps per dimension; other models and empty inputs are skipped.
     */
    public void aggregate(Collection<IControlParam> controlParams , Map<Long,List<Map<String, Map<String, Member>>>> members){
        if (controlParams==null ||controlParams.isEmpty()||members==null||members.isEmpty()){
            return;
        }
        for (Map.Entry<Long,List<Map<String, Map<String, Member>>>> entry : members.entrySet()){
            if (getControlData().getBizModels()==null ||getControlData().getBizModels().get(entry.getKey()) ==null
                    ||!(getControlData().getBizModels().get(entry.getKey()).isEBByModel()  )){
                continue;
            }

            AggregateExpr expr = new AggregateExpr();
            for(Map<String, Map<String, Member>> dimMember : entry.getValue()) {
                for (Map.Entry<String, Map<String, Member>> dim : dimMember.entrySet()) {
                    expr.addMembers(dim.getKey(), dim.getValue().keySet());
                }
            }

            List<IExpress> expresses = new ArrayList<>();
            expresses.add(expr);

            try {
                ScriptCommand command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(getControlData().getBizModels().get(entry.getKey()).getCubeNumber()));
                command.execute(getControlData().getBizModels().get(entry.getKey()).getId(), expresses);
            }catch (Throwable ex){
                log.error("command-execute-error:" , ex);
                if ( ex instanceof  ConnectException || ex instanceof OlapServerRuntimeException){
                     ControlException.connectOlapFail();
                     continue;
                }

                throw new KDBizException(new ErrorCode("EB040551",ex.getMessage()));
            }

        }
    }

    /**
     * For each model with members, reads stored values, groups them by data key and hands them to
     * fillValue together with the member numbers seen per dimension.
     */
    public void queryOlap(Map<Long,BizModel> bizModelMap, Map<Long,List<Map<String, Map<String, Member>>>> members) {
        if (bizModelMap==null || bizModelMap.isEmpty()
                || members==null || members.isEmpty()){
            return;
        }

        BizModel bizModel = null;
        String dataKey = null;
        Map<String, Collection<BgData>> bgDataMap = new HashMap<>();
        Collection<BgData> _bgDatas = null;

        //分维度模型类型
        for (Map.Entry<Long,List<Map<String, Map<String, Member>>>> entry : members.entrySet()) {

            // Models missing from the map are logged and skipped.
            bizModel = bizModelMap.get(entry.getKey());

            if (bizModel == null){
                BgControlLogUtils.info(getControlData().getStats(), true, "nofound-bizModel=" + entry.getKey());
                continue;
            }

            bgDataMap.clear();
            List<BgData> bgDatas = new LinkedList<>();

            // EB-by-model models are read with SQLBuilder from OLAP; otherwise the Shrek reader is
            // used when it is started, and the KD OLAP request otherwise.
            if (bizModel.isEBByModel()) {
                queryOlapByEb(bizModel, entry.getValue(), bgDatas);
            }else if (ShrekOlapServiceHelper.isStartShrek()){
                queryOlapByShrek(bizModel, entry.getValue(), bgDatas);
            } else{
                queryOlapByDB(bizModel, entry.getValue(), bgDatas);
            }

            // hasDataNumbers maps each dimension to every member number found in the returned
            // rows; fillValue uses it to skip group rules naming members with no data.
            Map<String,Set<String>> hasDataNumbers = new HashMap<>(10);
            for(BgData bgData : bgDatas) {
                // The data key is built over the model's control dimensions, so it can match the
                // keys parameters build with getBgDataKey and getAcDataKey; rows sharing a key are
                // kept together.
                dataKey = bgData.getDataKey(bizModel.getDimensions(),true);
                for (Map.Entry<String,String> entry2 : bgData.getMemberMap().entrySet()) {
                    hasDataNumbers.computeIfAbsent(entry2.getKey(),f-> new HashSet<>(10)).add(entry2.getValue());
                }
                if (bgDataMap.containsKey(dataKey)) {
                    _bgDatas = bgDataMap.get(dataKey);
                } else {
                    _bgDatas = new LinkedList<>();
                    bgDataMap.put(dataKey, _bgDatas);
                }
                _bgDatas.add(bgData);
            }

            //若当前控制规则使用了回退后预算总额校验功能且该bizModel相关数据为空，则需要将提交数据填充至参数集合并直接跳出循环
            if (getParameter().isHasAdjustCheck() && bgDataMap.isEmpty()) {
                fillValueByBudgetZeroAdjustCheck(bizModel,this.controlParams);
                return;
            }

            fillValue(bizModel , this.controlParams,bgDataMap, hasDataNumbers);
        }
    }

    /**
     * Queries the EB cube with one SQLBuilder statement selecting every control dimension,
     * filtered per dimension to the union of budget-side and actual-side member numbers, with the
     * money measure.
     */
    private void queryOlapByEb(BizModel bizModel , List<Map<String, Map<String, Member>>> members ,List<BgData> bgDatas){
        if (bizModel == null || bizModel.getDimensions()==null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas  == null){
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        Set<String> memberSet = new LinkedHashSet<>();

        SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());

        for (Dimension dimension : dimensions){
            builder.addSelectField(new String[]{dimension.getNumber()});

            memberSet.clear();
            // Both maps must contain every control dimension, since memberMap is used without a
            // null check.
            for(Map<String, Map<String, Member>> dimMembers : members) {
                Map<String, Member> memberMap = dimMembers.get(dimension.getNumber());
                memberSet.addAll(memberMap.keySet());
            }
            builder.addFilter(dimension.getNumber(),memberSet.toArray(new String[memberSet.size()]));
        }

        builder.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        MDResultSet rst = null;
        Long modelId = bizModel.getId();
        try {
            rst = OlapServiceHelper.queryData(builder);
            BgData bgData = null;
            // Each result row becomes one BgData with a member per control dimension; the result
            // set is closed in finally even when reading fails.
            while (rst.next()) {
                bgData = new BgData(modelId);

                for (Dimension dimension : dimensions){
                    bgData.setMember(dimension.getNumber(), rst.getString(dimension.getNumber()));
                }
                bgData.setValue(rst.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));

                bgDatas.add(bgData);
            }
        }finally {
            if (rst!=null){
                rst.close();
                rst = null;
            }
        }
    }

    /**
     * Reads from Shrek, one query per dataset. Requested accounts are grouped by their dataset;
     * each query selects the control dimensions that dataset has, and rows are widened so keys
     * built over all control dimensions can match.
     */
    private void queryOlapByShrek(BizModel bizModel , List<Map<String, Map<String, Member>>> members ,List<BgData> bgDatas){
        if (bizModel == null || bizModel.getDimensions()==null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas  == null){
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        Long modelId = bizModel.getId();
        kd.epm.eb.common.cache.impl.Dimension accountDim = bizModel.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        Map<Long, Set<String>> accountMap = Maps.newHashMapWithExpectedSize(16);
        // Account numbers not found in the model cache are dropped; when none is found, no query
        // runs and bgDatas stays empty.
        for(Map<String, Map<String, Member>> dimMembers : members) {
            Map<String, Member> memberMap = dimMembers.get(SysDimensionEnum.Account.getNumber());
            for (String memberNumber : memberMap.keySet()) {
                kd.epm.eb.common.cache.impl.Member member = accountDim.getMember(null,memberNumber);
                if (member!=null) {
                    Set<String> accounts = accountMap.computeIfAbsent(member.getDatasetId(), f -> Sets.newLinkedHashSet());
                    accounts.add(member.getNumber());
                }
            }
        }

        if (accountMap.isEmpty()){
            return;
        }

        BgData bgData = null;
        BigDecimal value = null;

        Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = bizModel.getModelCache().getDimensionMap(); //模型
        DimMembers dimMembers = new DimMembers();
        try {
            for(Map.Entry<Long, Set<String>> entry : accountMap.entrySet()){
                Long datasetId = entry.getKey();
                Set<String> accounts = entry.getValue();

                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));

                List<String> ctrlDims = dimensions.stream().map(d->d.getNumber()).collect(Collectors.toList());
                Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = bizModel.getModelCache().getDimensionMap(datasetId);

                //控制维度中数据集没有的维度
                ctrlDims.removeAll(datasetDimMap.keySet());
                boolean hasEqualsDims = !ctrlDims.isEmpty();
                if (hasEqualsDims){
                    dimMembers.clear();
                    for (String addDim : ctrlDims){
                        dimMembers.addMembers(Arrays.asList(new String[]{addDim,dimensionMap.get(addDim).getNoneNumber()}));
                    }
                }

                List<String> dimensionNums = Lists.newArrayListWithCapacity(dimensions.size());
                Map<String,Set<String>> membersMap = Maps.newHashMapWithExpectedSize(dimensions.size());
                // Selected dimensions are the control dimensions present in the dataset; the
                // account filter holds only this dataset's accounts, other filters the union of
                // budget and actual members.
                for (Dimension dimension : dimensions) {
                    //只取数据集包含的控制维度
                    if(datasetDimMap.containsKey(dimension.getNumber())) {

                        dimensionNums.add(dimension.getNumber());
                        Set<String> memberSet = membersMap.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                        for (Map<String, Map<String, Member>> _dimMembers : members) {
                            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                                memberSet.addAll(accounts);
                                continue;
                            }
                            Map<String, Member> memberMap = _dimMembers.get(dimension.getNumber());
                            memberSet.addAll(memberMap.keySet());
                        }
                    }
                }

                //数据集中不在控制维度里的维度补充默认成员
                for (String dimension : datasetDimMap.keySet()){
                    membersMap.computeIfAbsent(dimension, f-> {
                        Set<String> _members = new HashSet<>();
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension)) {
                            _members.add("ICNone");
                        } else {
                            _members.add(dimension);
                        }
                        return _members;
                    });
                }

                SelectCommandInfo queryInfo = new SelectCommandInfo();
                queryInfo.addDims(dimensionNums.toArray(new String[0]));
                queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                for (Map.Entry<String, Set<String>> dim : membersMap.entrySet()){
                    queryInfo.addFilter(dim.getKey(), dim.getValue().toArray(new String[0]));
                }

                // The reader is closed in finally for each dataset, even when reading fails.
                ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(Model.of(bizModel), dataset,queryInfo, getControlData().getStats());
                try {
                    while (reader.hasNext()) {
                        Object[] values = reader.next();

                        // values[0] is the measure and values[i + 1] the member of
                        // dimensionNums.get(i); rows with a null or non-numeric measure are
                        // skipped, and non-BigDecimal numbers are converted through their text.
                        if (values == null || values[0] == null) {
                            continue;
                        }

                        if (values[0] instanceof BigDecimal) {
                            value = (BigDecimal) values[0];
                        } else if (values[0] instanceof Number) {
                            value = new BigDecimal(values[0].toString());
                        } else {
                            value = null;
                        }

                        if (value == null) {
                            continue;
                        }

                        bgData = new BgData(modelId);
                        bgData.setValue(value);
                        for (int i = 0, in = dimensionNums.size(); i < in; i++) {
                            bgData.setMember(dimensionNums.get(i), (String) values[i + 1]);
                        }
                        // Rows are copied once per combination DimMembers yields, with the missing
                        // control dimensions set from it. Example: control dimensions Account,
                        // Entity and Project with Project absent from the dataset; row [100, "A1",
                        // "E1"] becomes a BgData with A1, E1, value 100 and Project set to its
                        // none-member number.
                        if (hasEqualsDims){
                            dimMembers.reset();
                            while(dimMembers.hasNext()){
                                String[] tmpNumbers = dimMembers.next();
                                BgData tmpData = bgData.clone();
                                for (int i = 0, in = ctrlDims.size(); i < in; i++) {
                                    tmpData.setMember(ctrlDims.get(i), tmpNumbers[i]);
                                }
                                bgDatas.add(tmpData);
                            }
                        }else {
                            bgDatas.add(bgData);
                        }
                    }
                }finally {
                    if (reader!=null){
                        reader.close();
                    }
                }
            }

        }catch (Exception ex){
            throw ex;
        }

    }

    /**
     * Reads through the KD OLAP service. Filters are built with SQLBuilder as in the EB path,
     * copied into a SelectCommandInfo, and the request is flagged to ignore dataset, calculation,
     * save and read-permission handling.
     */
    private void queryOlapByDB(BizModel bizModel , List<Map<String, Map<String, Member>>> members ,List<BgData> bgDatas){
        if (bizModel == null || bizModel.getDimensions()==null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas  == null){
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        BgData bgData = null;
        Set<String> memberSet = new HashSet<>();

        SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());

        for (Dimension dimension : dimensions){
            builder.addSelectField(new String[]{dimension.getNumber()});

            memberSet.clear();
            for(Map<String, Map<String, Member>> dimMembers : members) {
                Map<String, Member> memberMap = dimMembers.get(dimension.getNumber());
                memberSet.addAll(memberMap.keySet());
            }
            builder.addFilter(dimension.getNumber(),memberSet.toArray(new String[memberSet.size()]));
        }

        builder.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        Long modelId = bizModel.getId();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(builder.getSelectField());
        queryInfo.addMeasures(builder.getMeasures());
        builder.getFilters().forEach(p->queryInfo.addFilter((String) p.p1, (String[]) p.p2));

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        IKDOlapRequest request = KDOlapRequestUtils.of(cacheHelper, modelId, bizModel.getControlBusModelId(), null, queryInfo, null);
        request.getOlapQuery().setUseDimension(bizModel.getDimensionArrays());
        request.getOlapQuery().setDimensionMap(bizModel.getDimensionMap(cacheHelper));
        request.getProperties().setPropertyValue("IGNORE_DATASET",KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_CALC",KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_SAVE",KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_PERM_READ",KDValue.valueOf(BgConstant.TRUE_STR));
        IOlapServiceCaller caller = new OlapServiceCaller();
        List<IKDCell> cells = caller.query(request);
        if (cells!=null && !cells.isEmpty()){
            IKDCell cell = null;
            for(Iterator<IKDCell> iterator = cells.iterator(); iterator.hasNext();){
                cell = iterator.next();
                bgData = new BgData(modelId);
                // Cell member numbers are read by position; they line up with the control
                // dimensions because the select fields were added in that same order.
                for (int i = 0,in=dimensions.size(); i < in; i++){
                    bgData.setMember(dimensions.get(i).getNumber(), cell.getMeta().getNumber()[i]);
                }
                bgData.setValue(cell.getValue().getDecimal());
                bgDatas.add(bgData);
            }
        }
    }

    /**
     * Returns a new set of the given member numbers; no hierarchy is expanded and the dimension is
     * only checked for null.
     */
    protected Set<String> getChildren(Dimension dimension, Map<String, Member> members) {
        Set<String> children = new HashSet<>();
        if (dimension == null || members == null || members.isEmpty()){
            return children;
        }
        children.addAll(members.keySet());
        return children;
    }

    /**
     * Writes the grouped cube values onto each parameter of this model that queries budget. Budget
     * rows go to budget values, rows under the BudgetOccupation audit trail to occupation values,
     * actual rows to actual values per change type, and, for group rules, rows of sibling rules to
     * the Ext maps as marked copies. Adjust-check submitted and adjusted values are merged in
     * along the way.
     */
    protected void fillValue(BizModel bizModel ,  Collection<IControlParam> controlParams, Map<String, Collection<BgData>> bgDataMap , Map<String,Set<String>> hasNumbers){
        if (bizModel==null || controlParams==null||controlParams.isEmpty()||bgDataMap==null ||bgDataMap.isEmpty()){
            return;
        }
        long l = System.currentTimeMillis();
        String acDataKey = null;
        String bgDataKey = null;
        String yearNum = null;
        String periodNum = null;
        Collection<BgData> bgDatas = null;
        String changeType = null;
        String version = null;
        Map<String,BigDecimal> valueMap = null;
        int groupNo = 0;

        boolean isEbByModel = bizModel.isEBByModel();
        String AT_ATTotal = "AuditTrail_" + "ATTotal";
        String AT_BO = "AuditTrail_" + "BudgetOccupation";
        boolean hasAdjustCheck = getParameter().isHasAdjustCheck();
        boolean hasQueryActControlRule = getParameter().isHasQueryActControlRule();
        boolean hasQueryActControlRuleByBudOcc = getParameter().isHasQueryActControlRuleByBudOcc();
        // 回退后预算总额校验相关参数
        Map<String, BigDecimal> adjustValueMap = getParameter().getAdjustValueMap();
        // 控制单据数据
        Map<String, BigDecimal> submitValueMap = getParameter().getSubmitValueMap();
        List<Dimension> dimensions = bizModel.getDimensions();
        BgControlLogUtils.info(getControlData().getStats(), controlData.isNeedLog(), "bgDataKey-" + StringUtils.join(bgDataMap.keySet(),","));
        // existKeys is shared by all parameters of this call, so in EB mode an adjusted entry is
        // applied to one parameter only.
        Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());
        // Maps dimension id as text to dimension number, because group rule member maps key
        // dimensions by id, except Account which is keyed by number.
        Map<String,String> dimNumbers = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dim : dimensions) {
            dimNumbers.put(String.valueOf(dim.getId()), dim.getNumber());
        }
        for (IControlParam controlParam : controlParams){
            //模型包含此控制参数
            if (!controlParam.checkBizModel(bizModel)){
                continue;
            }

            controlParam.setEbByModel(isEbByModel);

            //非预算查询的参数跳过
            if (!controlParam.isQueryBudget()){
                continue;
            }

            //维度成员是否属于自定义维度
            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension: dimensions) {
               hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }
            // For cumulative parameters the budget side uses the actual periods too.
            List<List<String>> bgPeriods ;
            if (controlParam.isAddup()){
                bgPeriods = controlParam.getAcPeriod();
            }else{
                bgPeriods = controlParam.getBgPeriod();
            }

            List<List<String>> acPeriods = controlParam.getAcPeriod();

            String ctBgMemberNum = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber()).getNumber();
            controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber()).getNumber();
            String verBgMemberNum = controlParam.getVersion(true).getNumber();
            String verAcMemberNum = controlParam.getVersion(false).getNumber();
            // A rule with a group id builds the key from its one-by-one members and dimensions;
            // otherwise only the parameter's own members are used.
            if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
                bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam.getSetting(),controlParam,controlParam.getSetting().getOboMemberNumberMap(),controlParam.getSetting().getOboDimIds(),hasUserDefinedDimensionMap);
            } else {
                bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(),controlParam,hasUserDefinedDimensionMap);
            }

            if (bgDataMap.containsKey(bgDataKey)) {
                bgDatas = bgDataMap.get(bgDataKey);
                for(BgData data : bgDatas){
                    changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());

                    if (changeType==null || version == null) {
                        continue;
                    }
                    if (isEbByModel){
                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                        periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                    }else{
                        periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                    }

                    // Budget rows must carry the budget change type and version; EB rows must also
                    // match year and period, non-EB rows the budget period only. Values are stored
                    // by period key, and a later row with the same key overwrites the earlier one.
                    if (changeType.equals(ctBgMemberNum) && version.equals(verBgMemberNum)) {
                        for (List<String> period : bgPeriods) {
                            if (isEbByModel) {
                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                    controlParam.getBudgetValues().put(data.getPeriodKey(true), data.getValue());
                                }
                            }else{
                                if (periodNum.equals(period.get(1))) {
                                    controlParam.getBudgetValues().put(data.getPeriodKey(false), data.getValue());
                                }
                            }
                        }
                    }
                }
            }

            //回退后预算总额校验逻辑
            if (hasAdjustCheck) {
                dealAdjustCheckBudgetAmount(bizModel.getDimensions(), isEbByModel,adjustValueMap,submitValueMap,existKeys,controlParam,hasUserDefinedDimensionMap);
            }

            // Takes the first "AuditTrail_..." segment of the key, or "AuditTrail_ATTotal" when
            // there is none, and swaps it for the BudgetOccupation segment that builderMembers
            // added on the budget side. Example: "Account_A1!AuditTrail_ATTotal!Entity_E1!"
            // becomes "Account_A1!AuditTrail_BudgetOccupation!Entity_E1!". The swapped key
            // replaces bgDataKey from here on.
            String auditTrail = bgDataKey.contains("AuditTrail_") ?
                    Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() : "AuditTrail_ATTotal";
            if (bgDataKey.indexOf(auditTrail) >= 0) {
                bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
                if (bgDataMap.containsKey(bgDataKey)) {
                    bgDatas = bgDataMap.get(bgDataKey);
                    for(BgData data : bgDatas){
                        changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                        version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());

                        if (changeType==null || version == null) {
                            continue;
                        }
                        if (isEbByModel){
                            yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                            periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                        }else{
                            periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                        }

                        if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                            for (List<String> period : bgPeriods) {
                                if (isEbByModel) {
                                    if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                        controlParam.getBudgetOccupationValues().put(data.getPeriodKey(true), data.getValue());
                                    }
                                }else{
                                    if (periodNum.equals(period.get(1))) {
                                        controlParam.getBudgetOccupationValues().put(data.getPeriodKey(false), data.getValue());
                                    }
                                }
                            }
                        }
                    }
                }
                //若当前控制规则使用了回退后预算总额校验功能，则需要将提交数据填充至参数集合
                if (hasAdjustCheck || (hasQueryActControlRule && hasQueryActControlRuleByBudOcc)) {
                    dealAdjustCheckBudgetOccupation(bgPeriods, bgDataKey, isEbByModel,submitValueMap,controlParam,bizModel.getDimensions());
                }
            }

            // The actual key is built like the budget key, with or without the group's one-by-one
            // members.
            if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
                acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), controlParam.getSetting(),controlParam,controlParam.getSetting().getOboMemberNumberMap(),controlParam.getSetting().getOboDimIds(),hasUserDefinedDimensionMap);
            }else{
                acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(),controlParam,hasUserDefinedDimensionMap);
            }
            BgControlLogUtils.info(getControlData().getStats() , getControlData().isNeedLog() , "acDataKey-" + acDataKey);
            if (bgDataMap.containsKey(acDataKey)) {
                bgDatas = bgDataMap.get(acDataKey);
                for(BgData data : bgDatas){
                    changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());

                    if (changeType==null || version == null) {
                        continue;
                    }
                    if (isEbByModel){
                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                        periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                    }else{
                        periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                    }
                    // Actual rows need change type Execute, Occupation or ActualChanges and the
                    // actual version, and are nested by change type. Example: Execute 30 and
                    // Occupation 20 in one period give {Execute: {key: 30}, Occupation: {key:
                    // 20}}.
                    if (verifyActual(changeType, version, verAcMemberNum)) {
                        for (List<String> period : acPeriods) {
                            if (isEbByModel) {
                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                    valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f->new HashMap<>());
                                    valueMap.put(data.getPeriodKey(true), data.getValue());
                                }
                            }else{
                                if (period.get(1).equals(periodNum)) {
                                    valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f->new HashMap<>());
                                    valueMap.put(data.getPeriodKey(false), data.getValue());
                                }
                            }
                        }
                    }
                }
            }

            // A positive group number means the setting belongs to a group; the group's other
            // rules are read from the parameter's group rule map.
            groupNo = controlParam.getSetting().getGroupNo();
            if (groupNo > 0) {
                long l1 = System.currentTimeMillis();
                List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules !=null){
                    String ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel() ,controlParam.getControlScheme(), bizModel.getDimensions(), controlParam, controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),hasUserDefinedDimensionMap);
                    for(BgControlSetting rule : rules) {
                        boolean isExist = true;
                        String dimNumber = null;
                        // A rule is dropped when, for some dimension it names, rows came back for
                        // that dimension but none with the rule's member. Example: rule Project P2
                        // while returned rows only hold P1 drops it; a dimension with no returned
                        // rows does not drop it.
                        for (Map.Entry<String,String> entry : rule.getMemberMap().entrySet()){
                            if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())){
                                dimNumber = entry.getKey();
                            }else {
                                dimNumber = dimNumbers.get(entry.getKey());
                            }
                            if (hasNumbers.containsKey(dimNumber) && !hasNumbers.get(dimNumber).contains(entry.getValue())){
                                isExist = false;
                                break;
                            }

                        }
                        if(isExist) {
                            // ignore is true when the rule's key equals the parameter's own
                            // setting key, marking the copies that belong to the parameter's own
                            // rule.
                            boolean ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(), controlParam.getControlScheme(),bizModel.getDimensions(), controlParam, rule.getOboMemberNumberMap(),rule.getOboDimIds(),hasUserDefinedDimensionMap));
                            bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(),rule, controlParam,rule.getOboMemberNumberMap(),rule.getOboDimIds(),hasUserDefinedDimensionMap);
                            if (bgDataMap.containsKey(bgDataKey)) {
                                bgDatas = bgDataMap.get(bgDataKey);
                                for(BgData data : bgDatas){
                                    changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                    version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());

                                    if (changeType==null || version == null) {
                                        continue;
                                    }
                                    if (isEbByModel){
                                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                        periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                    }else{
                                        periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                                    }

                                    if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                                        for (List<String> period : bgPeriods) {
                                            if (isEbByModel) {
                                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                                    // Rows are cloned before being marked, so the shared
                                                    // rows in bgDataMap stay unchanged; copies are keyed
                                                    // by data key and later duplicates overwrite.
                                                    data = data.clone();
                                                    data.setIgnore(ignore);
                                                    controlParam.getExtBgData().put(data.getDataKey(bizModel.getDimensions()), data);
                                                }
                                            }else{
                                                if (period.get(1).equals(periodNum)) {
                                                    data = data.clone();
                                                    data.setIgnore(ignore);
                                                    controlParam.getExtBgData().put(data.getDataKey(bizModel.getDimensions()), data);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The audit-trail segment taken from the parameter's own key is
                            // swapped in the rule's key to read the rule's in-transit occupation
                            // into ExtBgOcData.
                            if (bgDataKey.indexOf(auditTrail) >= 0) {
                                bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
                                if (bgDataMap.containsKey(bgDataKey)) {
                                    bgDatas = bgDataMap.get(bgDataKey);
                                    for(BgData data : bgDatas){
                                        changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                        version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());

                                        if (changeType==null || version == null) {
                                            continue;
                                        }
                                        if (isEbByModel){
                                            yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                            periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                        }else{
                                            periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                                        }
                                        if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                                            for (List<String> period : bgPeriods) {
                                                if (isEbByModel) {
                                                    if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                                        data = data.clone();
                                                        data.setIgnore(ignore);
                                                        controlParam.getExtBgOcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                                    }
                                                }else{
                                                    if (period.get(1).equals(periodNum)) {
                                                        data = data.clone();
                                                        data.setIgnore(ignore);
                                                        controlParam.getExtBgOcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                //若当前控制规则使用了回退后预算总额校验功能，则需要将提交数据填充至参数集合
                                if (hasAdjustCheck || (hasQueryActControlRule && hasQueryActControlRuleByBudOcc)) {
                                    // Submitted occupation amounts for group rules are merged
                                    // under the same conditions as for the parameter's own rule.
                                    dealAdjustCheckGroupBudgetOccupation(bgPeriods, bgDataKey, isEbByModel,submitValueMap,controlParam,ignore,bizModel.getDimensions());
                                }
                            }
                            // The rule's actual rows go into ExtAcData, filtered like the
                            // parameter's own actual rows.
                            acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(),rule, controlParam,rule.getOboMemberNumberMap(),rule.getOboDimIds(),hasUserDefinedDimensionMap);
                            if (bgDataMap.containsKey(acDataKey)) {
                                bgDatas = bgDataMap.get(acDataKey);
                                for(BgData data : bgDatas){
                                    changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                    version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());

                                    if (changeType==null || version == null) {
                                        continue;
                                    }
                                    if (isEbByModel){
                                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                        periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                    }else{
                                        periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                                    }
                                    if (verifyActual(changeType, version, verAcMemberNum)) {
                                        for (List<String> period : acPeriods) {
                                            if (isEbByModel) {
                                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
                                                    data = data.clone();
                                                    data.setIgnore(ignore);
                                                    controlParam.getExtAcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                                }
                                            }else{
                                                if (period.get(1).equals(periodNum)) {
                                                    data = data.clone();
                                                    data.setIgnore(ignore);
                                                    controlParam.getExtAcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                l1 = System.currentTimeMillis() - l1;
                BgControlLogUtils.info(getControlData().getStats(), controlParam.isNeedLog(), "budget-control-log : use_time_fillValue_group:" + l1);
            }
        }

        l = System.currentTimeMillis() - l;
        if (controlParams!=null && !controlParams.isEmpty()) {
            BgControlLogUtils.info(getControlData().getStats(), controlParams.iterator().next().isNeedLog(), "budget-control-log : use_time_fillValue:" + l);
        }
    }
    /**
     * 获取可填报预算为0的回退后预算总额校验数据
     */
    protected void fillValueByBudgetZeroAdjustCheck(BizModel bizModel ,  Collection<IControlParam> controlParams){
        if (bizModel == null || controlParams==null || controlParams.isEmpty()) {
            return;
        }
        int groupNo = 0;
        boolean isEbByModel = bizModel.isEBByModel();
        String AT_ATTotal = "AuditTrail_" + "ATTotal";
        String AT_BO = "AuditTrail_" + "BudgetOccupation";
        boolean hasAdjustCheck = getParameter().isHasAdjustCheck();
        // 回退后预算总额校验相关参数
        Map<String, BigDecimal> adjustValueMap = getParameter().getAdjustValueMap();
        // 控制单据数据
        Map<String, BigDecimal> submitValueMap = getParameter().getSubmitValueMap();
        Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());
        for (IControlParam controlParam : controlParams){
            //模型包含此控制参数
            if (!controlParam.checkBizModel(bizModel)){
                continue;
            }

            controlParam.setEbByModel(isEbByModel);

            //非预算查询的参数跳过
            if (!controlParam.isQueryBudget()){
                continue;
            }
            List<Dimension> dimensions = bizModel.getDimensions();
            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension: dimensions) {
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }
            List<List<String>> bgPeriods ;
            if (controlParam.isAddup()){
                bgPeriods = controlParam.getAcPeriod();
            }else{
                bgPeriods = controlParam.getBgPeriod();
            }
            String bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(),controlParam,hasUserDefinedDimensionMap);
            String auditTrail = bgDataKey.contains("AuditTrail_") ?
                    Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() : "AuditTrail_ATTotal";
            // The key's audit-trail segment is swapped for the BudgetOccupation one before
            // submitted values are matched, as in fillValue.
            if (bgDataKey.indexOf(auditTrail) >= 0) {
                bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
                //若当前控制规则使用了回退后预算总额校验功能，则需要将提交数据填充至参数集合
                if (hasAdjustCheck) {
                    dealAdjustCheckBudgetOccupation(bgPeriods, bgDataKey, isEbByModel,submitValueMap,controlParam,bizModel.getDimensions());
                }
            }

            // Here occupation is merged before the amounts are zeroed and set; the two touch
            // different parameter values.
            if (hasAdjustCheck) {
                dealAdjustCheckBudgetAmount(bizModel.getDimensions(), isEbByModel,adjustValueMap,submitValueMap,existKeys,controlParam,hasUserDefinedDimensionMap);
            }

            // For group rules, submitted values are merged only when the current key still
            // contains the ATTotal segment.
            groupNo = controlParam.getSetting().getGroupNo();
            if (groupNo > 0) {
                List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules !=null){
                    String ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel() ,controlParam.getControlScheme(), bizModel.getDimensions(), controlParam, controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),hasUserDefinedDimensionMap);
                    for(BgControlSetting rule : rules) {
                        boolean ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(), controlParam.getControlScheme(),bizModel.getDimensions(), controlParam, rule.getOboMemberNumberMap(),rule.getOboDimIds(),hasUserDefinedDimensionMap));
                        if (bgDataKey.indexOf(AT_ATTotal) >= 0) {
                            bgDataKey = bgDataKey.replace(AT_ATTotal, AT_BO);
                            //若当前控制规则使用了回退后预算总额校验功能，则需要将提交数据填充至参数集合
                            if (hasAdjustCheck) {
                                dealAdjustCheckGroupBudgetOccupation(bgPeriods, bgDataKey, isEbByModel,submitValueMap,controlParam,ignore,bizModel.getDimensions());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理群组规则在途占用功能的回退后预算总额校验数据
     */
    private void dealAdjustCheckGroupBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey, boolean isEbByModel, Map<String, BigDecimal> submitValueMap, IControlParam controlParam, boolean ignore, List<Dimension> dimensions) {
        for (List<String> period : bgPeriods) {
            for(Map.Entry<String,BigDecimal> entry : submitValueMap.entrySet()){
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                // An empty bill-number segment leaves the key unchanged in replaceAll, since an
                // empty pattern replaced with nothing changes no text.
                String billNumberStr = getAdjustBillNumber(key);
                String billNumber = billNumberStr.replaceAll("billnumber_", "");
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                String[] split = periodStr.split("_");
                // EB: the period segment split on "_" needs at least 4 parts and parts 1 to 3 must
                // equal year and period. Example: "Period_FY2024_M_M03" gives "FY2024_M_M03",
                // matching year "FY2024" and period "M_M03".
                if(isEbByModel){
                    if (split.length < 4) {
                        continue;
                    }
                    String periodKey = split[1] + "_" + split[2] +"_" + split[3];
                    String FyPeriod = period.get(0) + "_" + period.get(1);
                    if(FyPeriod.equals(periodKey)){
                        String adjustMapKey = bgDataKey + periodStr +"!";
                        if(realKey.equals(adjustMapKey) && value != null){
                            boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && billNumber.equals(controlParam.getBizNumber());
                            if (!adjustCheckFlag && !controlParam.getQueryBalanceAndBudOccFlag()) {
                                // 不是当前单据不参与计算
                                continue;
                            }
                            BgData data = new BgData();
                            data.setIgnore(ignore);
                            data.setValue(value);
                            data.setMember(SysDimensionEnum.Year.getNumber(), period.get(0));
                            data.setMember(SysDimensionEnum.Period.getNumber(), period.get(1));
                            // Non-EB storage keys have the internal company segments removed; EB
                            // keys are stored as submitted.
                            if(!isEbByModel){
                                String ignoreICKey = key.replaceAll("!InternalCompany_InternalCompany", "").replaceAll("!InternalCompany_ICNone", "");
                                controlParam.getExtAdjustCheckBgOcData().put(ignoreICKey, data);
                            }else{
                                controlParam.getExtAdjustCheckBgOcData().put(key, data);
                            }
                        }
                    }
                }else{
                    if (split.length < 2) {
                        continue;
                    }
                    String periodKey = split[1];
                    if (periodKey.equals(period.get(1))) {
                        realKey = realKey.replaceAll(periodStr +"!", "");
                        String realKeyByControlDimension = getRealKeyByControlDimension(realKey, dimensions, controlParam);
                        realKeyByControlDimension = realKeyByControlDimension.replaceAll("!InternalCompany_InternalCompany","").replaceAll("!InternalCompany_ICNone", "");
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","").replaceAll("!InternalCompany_ICNone", "");
                        if(realKeyByControlDimension.equals(bgDataKey) && value != null){
                            boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && billNumber.equals(controlParam.getBizNumber());
                            if (!adjustCheckFlag && !controlParam.getQueryBalanceAndBudOccFlag()) {
                                // 不是当前单据不参与计算
                                continue;
                            }
                            // Values for the same key and period are summed. Example: submitted 40
                            // and 60 for one period give a single entry of 100.
                            String extAdjustCheckBgOcDataKey = bgDataKey + periodKey;
                            Map<String, BgData> extAdjustCheckBgOcData = controlParam.getExtAdjustCheckBgOcData();
                            if(extAdjustCheckBgOcData.containsKey(extAdjustCheckBgOcDataKey)){
                                BgData bgData = extAdjustCheckBgOcData.get(extAdjustCheckBgOcDataKey);
                                bgData.setValue(bgData.getValue().add(value));
                            }else{
                                BgData data = new BgData();
                                data.setIgnore(ignore);
                                data.setValue(value);
                                data.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), period.get(1));
                                controlParam.getExtAdjustCheckBgOcData().put(extAdjustCheckBgOcDataKey, data);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理回退后预算总额校验数据
     */
    private void dealAdjustCheckBudgetAmount(List<Dimension> dimensions, boolean isEbByModel, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap, Set<String> existKeys, IControlParam controlParam,Map<Long, Boolean> hasUserDefinedDimensionMap) {
        controlParam.setAmend(BigDecimal.ZERO);
        controlParam.setAmount(BigDecimal.ZERO);
        controlParam.setAdjustCheckAmount(BigDecimal.ZERO);
        controlParam.setAdjustCheckAmend(BigDecimal.ZERO);
        controlParam.setAdjustCheckFlag(true);
        // For non-EB models the internal company dimension is removed from a new list, so the
        // caller's dimension list is unchanged.
        if (!isEbByModel && dimensions != null) {
            dimensions = new ArrayList<>(dimensions);
            dimensions.removeIf(f -> SysDimensionEnum.InternalCompany.getNumber().equals(f.getNumber()));
        }
        if(adjustValueMap != null && adjustValueMap.size() > 0){
            String bgDataKey = controlParam.getBgDataKey(dimensions, controlParam,hasUserDefinedDimensionMap);
            for (Iterator<Map.Entry<String, BigDecimal>> iterator = adjustValueMap.entrySet().iterator();iterator.hasNext();) {
                Map.Entry<String, BigDecimal> entry = iterator.next();
                String key = entry.getKey();
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                if(isEbByModel){
                    String periodNumber = controlParam.getYear(true).getNumber() + "_" + controlParam.getPeriod(true).getNumber() ;
                    String[] split = periodStr.split("_");
                    if (split.length < 4) {
                        continue;
                    }
                    BigDecimal value = entry.getValue();
                    String billNumberStr = getAdjustBillNumber(key);
                    String realKey = key.replaceAll(billNumberStr, "");
                    String billNumber = billNumberStr.replaceAll("billnumber_", "");
                    String bgDataKeyByPeriod = bgDataKey + SysDimensionEnum.Period.getNumber() +"_" + periodNumber + "!";
                    BgControlLogUtils.info(getControlData().getStats(),true,"adjustCheck adjustValueMapKey " + key + " bgDataKey "+ bgDataKey + " realKey " + realKey + " bgDataKeyByPeriod " + bgDataKeyByPeriod);
                    // EB: the key without its bill segment must equal the budget key plus the
                    // Period dimension number, year and period; the bill must match and the key
                    // must not be used yet. Later matches overwrite earlier ones.
                    if(realKey.equals(bgDataKeyByPeriod) && value != null && billNumber.equals(controlParam.getBizNumber()) && !existKeys.contains(key)){
                        controlParam.setAdjustCheckAmount(value);
                        controlParam.setAdjustCheckAmend(value);
                        existKeys.add(key);
                    }
                }else{
                    String periodNumber = controlParam.getPeriod(true).getNumber();
                    String[] split = periodStr.split("_");
                    if (split.length < 2) {
                        continue;
                    }
                    if (periodNumber.equals(split[1])) {
                        BigDecimal value = entry.getValue();
                        String billNumberStr = getAdjustBillNumber(key);
                        String realKey = key.replaceAll(billNumberStr, "").replaceAll(periodStr+"!", "");
                        String realKeyByControlDimension = getRealKeyByControlDimension(realKey, dimensions, controlParam);
                        String billNumber = billNumberStr.replaceAll("billnumber_", "");
                        BgControlLogUtils.info(getControlData().getStats(),true,"adjustCheck adjustValueMapKey " + key + " bgDataKey "+ bgDataKey + " realKey " + realKey + " realKeyByControlDimension " + realKeyByControlDimension);
                        realKeyByControlDimension = realKeyByControlDimension.replaceAll("!InternalCompany_InternalCompany","").replaceAll("!InternalCompany_ICNone", "");
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","").replaceAll("!InternalCompany_ICNone", "");
                        // Non-EB: the first match sets the amounts, removes the entry from the map
                        // returned by getAdjustValueMap, and ends the method.
                        if(realKeyByControlDimension.equals(bgDataKey) && value != null && billNumber.equals(controlParam.getBizNumber()) ){
                            controlParam.setAdjustCheckAmount(value);
                            controlParam.setAdjustCheckAmend(value);
                            iterator.remove();
                            return;
                        }
                    }
                }
            }
        }
    }
    /**
     * getRealKeyByControlDimension
     *
     * @param realKey 以!分隔的维度成员key，如 Account_xxx!Entity_xxx!
     * @param controlDimensions  控制维度
     * @param controlParam 控制参数包括科目
     * @return 按控制维度重组后的dataKey
     */
    private String getRealKeyByControlDimension(String realKey, List<Dimension> controlDimensions , IControlParam controlParam){
        List<String> controlDimNumbers = controlDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
        Long modelId = controlParam.getBizModel().getId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member account = controlParam.getAccount(true);
        kd.epm.eb.common.cache.impl.Member cacheAccount = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, account.getNumber());
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(cacheAccount.getDatasetId());
        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        String[] split = realKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        Map<String,String> existDimAndMemberMap = new HashMap<>(split.length);
        for (int i =0 ; i < split.length ;i++){
            String dimAndMember = split[i];
            // The text before the first "_" names the dimension, so member numbers containing "_"
            // stay whole in the stored segment.
            String[] split1 = dimAndMember.split("_");
            if (split1.length == 1) {
                realKeySb.append(split1[0]).append("!");
            }
            existDimAndMemberMap.put(split1[0],dimAndMember);
        }

        //数据集中不存在的控制维度
        controlDimNumbers.removeAll(dimNumbers);
        for (Dimension controlDimension : controlDimensions) {
            Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
            if (ignDimNumbers != null && ignDimNumbers.contains(controlDimension.getNumber())) continue;
            String controlDimensionNumber = controlDimension.getNumber();
            if (SysDimensionEnum.InternalCompany.getNumber().equals(controlDimensionNumber)) {
                realKeySb.append(SysDimensionEnum.InternalCompany.getNumber()).append("_").append(SysDimensionEnum.InternalCompany.getNumber()).append("!");
                continue;
            }
            if( existDimAndMemberMap.containsKey(controlDimensionNumber)){
                realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                continue;
            }
            if (controlDimNumbers.contains(controlDimensionNumber)) {
                    realKeySb.append(controlDimensionNumber).append("_").append(controlDimensionNumber).append("!");
                    continue;
            }
        }
        return realKeySb.toString();
    }


    /**
     * Like the group version, but stores plain amounts in AdjustCheckBudgetOccupationValues: EB
     * amounts under "year_period", overwriting; non-EB amounts under the budget period number,
     * summed.
     */
    private void dealAdjustCheckBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey, boolean isEbByModel, Map<String, BigDecimal> submitValueMap, IControlParam controlParam, List<Dimension> dimensions) {
        for (List<String> period : bgPeriods) {
            for(Map.Entry<String,BigDecimal> entry : submitValueMap.entrySet()){
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                String billNumberStr = getAdjustBillNumber(key);
                String billNumber = billNumberStr.replaceAll("billnumber_", "");
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                String[] split = periodStr.split("_");
                if(isEbByModel){
                    if (split.length < 4) {
                        continue;
                    }
                    String periodKey = split[1] + "_" + split[2] +"_" + split[3];
                    String FyPeriod = period.get(0) + "_" + period.get(1);
                    if(FyPeriod.equals(periodKey)){
                        String adjustMapKey = bgDataKey + periodStr +"!";
                        if(realKey.equals(adjustMapKey) && value != null){
                            boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && billNumber.equals(controlParam.getBizNumber());
                            if (!adjustCheckFlag && !controlParam.getQueryBalanceAndBudOccFlag()) {
                                // 不是当前单据不参与计算
                                continue;
                            }
                            controlParam.getAdjustCheckBudgetOccupationValues().put(FyPeriod, value);
                        }
                    }
                }else{
                    if (split.length < 2) {
                        continue;
                    }
                    String periodKey = split[1];
                    if (periodKey.equals(period.get(1))) {
                        realKey = realKey.replaceAll(periodStr +"!", "");
                        String realKeyByControlDimension = getRealKeyByControlDimension(realKey, dimensions, controlParam);
                        realKeyByControlDimension = realKeyByControlDimension.replaceAll("!InternalCompany_InternalCompany","").replaceAll("!InternalCompany_ICNone", "");
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","").replaceAll("!InternalCompany_ICNone", "");
                        if(realKeyByControlDimension.equals(bgDataKey) && value != null){
                            boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && billNumber.equals(controlParam.getBizNumber());
                            if (!adjustCheckFlag && !controlParam.getQueryBalanceAndBudOccFlag()) {
                                // 不是当前单据不参与计算
                                continue;
                            }
                            Map<String, BigDecimal> adjustCheckBudgetOccupationValues = controlParam.getAdjustCheckBudgetOccupationValues();
                            if(adjustCheckBudgetOccupationValues.containsKey(periodKey)){
                                BigDecimal bigDecimal = adjustCheckBudgetOccupationValues.get(periodKey);
                                adjustCheckBudgetOccupationValues.put(periodKey,bigDecimal.add(value));
                            }else{
                                adjustCheckBudgetOccupationValues.put(periodKey,value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the last segment starting with the Period dimension number (EB) or the BudgetPeriod
     * number; "" when none, which splits to one part and is skipped by the callers' length checks.
     */
    private String getAdjustPeriodKey(String key, boolean isEbByModel) {
        String periodStr = "";
        String[] split = key.split("!");
        for(String s : split){
            if(isEbByModel){
                if(s.startsWith(SysDimensionEnum.Period.getNumber())){
                    periodStr = s;
                }
            }else{
                if(s.startsWith(SysDimensionEnum.BudgetPeriod.getNumber())){
                    periodStr = s;
                }
            }
        }
        return periodStr;
    }

    /**
     * Returns the last segment starting with "billnumber", or "" when there is none.
     */
    private String getAdjustBillNumber(String key) {
        String billNumberStr = "";
        String[] split = key.split("!");
        for(String s : split){
            if(s.startsWith("billnumber")){
                billNumberStr = s;
            }
        }
        return billNumberStr;
    }

    /**
     * Budget rows match only when both change type and version equal the parameter's budget-side
     * members.
     */
    protected boolean verifyBudget(@NotNull String changeType, @NotNull String ctrlParamChangeType, @NotNull String version, @NotNull String ctrlParamVersion) {
        return changeType.equals(ctrlParamChangeType) && version.equals(ctrlParamVersion);
    }

    /**
     * Actual rows match any of the three actual change types and the parameter's actual version.
     */
    protected boolean verifyActual(@NotNull String changeType, @NotNull String version, @NotNull String ctrlParamVersion) {
        return (changeType.equals("Execute") || changeType.equals("Occupation") || changeType.equals("ActualChanges")) && version.equals(ctrlParamVersion);
    }

    /**
     * Builds one scheme's parameters through BgControlParamUtils, then sets display names of
     * budget-side members of several system dimensions and of the actual audit trail from the
     * model cache. Model and business model names are read in two batch queries and written into
     * each parameter's model object and start version. The scheme gets its own LogStats sharing
     * the control data's log list, restored in finally.
     */
    protected Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme scheme , BgControlData controlData
            , Map<String, String> props, List<Map<String, Object>> propsMap){
        LogStats schemeStats = new LogStats("budget-control-log : ");
        schemeStats.addInfo("begin-builderParams");
        if (controlData.getStats().getLogs()!=null){
            schemeStats.setLogs(controlData.getStats().getLogs());
        }
        if (scheme!=null) {
            scheme.setStats(schemeStats);
        }
        try {
            Collection<IControlParam> params = BgControlParamUtils.get().setParameter(parameter).setScheme(scheme).builderParams(controlData, props, propsMap);

            if (params != null){
                Map<Long,String> bussModelNames = new HashMap<>(10);
                Map<Long,String> modelNames = new HashMap<>(10);
                // Cache helpers are kept per model id, so each model's helper is created once per
                // call.
                Map<Long,IModelCacheHelper> cacheHelpers = new HashMap<>(10);
                IModelCacheHelper cacheHelper = null;

                for (IControlParam param : params){
                    if (param.getBizModel() == null){
                        continue;
                    }

                    cacheHelper = cacheHelpers.get(param.getBizModel().getId());
                    if (cacheHelper == null){
                        cacheHelper = ModelCacheContext.getOrCreate(param.getBizModel().getId());
                        cacheHelpers.put(param.getBizModel().getId() , cacheHelper);
                    }

                    // Ids are gathered with null names first; the batch queries below fill the
                    // names in.
                    modelNames.put(param.getBizModel().getId(),null);
                    if (param.getBizModel().getStartVersion()!=null){
                        Long busId = IDUtils.toLong(param.getBizModel().getStartVersion().get("bussmodel.id"));
                        if (IDUtils.isNotNull(busId)){
                            bussModelNames.put(busId,null);
                        }
                    }

                    setName(param,true, SysDimensionEnum.Version.getNumber(),cacheHelper);
                    setName(param,true, SysDimensionEnum.DataType.getNumber(),cacheHelper);
                    setName(param,true, SysDimensionEnum.Currency.getNumber(),cacheHelper);
                    setName(param,true, SysDimensionEnum.ChangeType.getNumber(),cacheHelper);
                    setName(param,true, SysDimensionEnum.AuditTrail.getNumber(),cacheHelper);
                    setName(param,false, SysDimensionEnum.AuditTrail.getNumber(),cacheHelper);
                    setName(param,true, SysDimensionEnum.BudgetPeriod.getNumber(),cacheHelper);
                    setName(param,true, SysDimensionEnum.Year.getNumber(),cacheHelper);
                    setName(param,true, SysDimensionEnum.Period.getNumber(),cacheHelper);
                }

                // One query per entity type loads all names at once; ids the query does not return
                // keep a null name.
                if (!bussModelNames.isEmpty()){
                    try(DataSet ds = QueryServiceHelper.queryDataSet("queryBusModel","eb_businessmodel","id,name",new QFilter("id","in",new HashSet<>(bussModelNames.keySet())).toArray(),null);){
                        while(ds!=null && ds.hasNext()){
                            Row r = ds.next();
                            bussModelNames.put(r.getLong("id") ,r.getString("name"));
                        }
                    }
                }
                if (!modelNames.isEmpty()){
                    try(DataSet ds = QueryServiceHelper.queryDataSet("queryModel","epm_model","id,name",new QFilter("id","in",new HashSet<>(modelNames.keySet())).toArray(),null);){
                        while(ds!=null && ds.hasNext()){
                            Row r = ds.next();
                            modelNames.put(r.getLong("id") ,r.getString("name"));
                        }
                    }
                }

                for (IControlParam param : params){
                    if (param.getBizModel() == null || param.getBizModel().getStartVersion()==null){
                        continue;
                    }

                    Long busId = IDUtils.toLong(param.getBizModel().getStartVersion().get("bussmodel.id"));
                    if (IDUtils.isNotNull(busId)){
                        param.getBizModel().getStartVersion().set("bussmodel.name",bussModelNames.get(busId));
                    }

                    if (param.getBizModel().getObject()!=null){
                        param.getBizModel().getObject().set("name",modelNames.get(param.getBizModel().getId()));
                    }
                }
            }
            return params;
        }finally {
            if (scheme!=null){
                scheme.setStats(controlData.getStats());

                BgControlLogUtils.info(getControlData().getStats() , true , schemeStats.toString());
            }
        }
    }

    /**
     * Copies the member's name from the cache, searched in any view of the control business model;
     * the name stays unchanged when the member or the cache entry is missing.
     */
    private void setName(IControlParam param ,boolean isBudget, String dimNumber,IModelCacheHelper cacheHelper){
        if (param==null || StringUtils.isEmpty(dimNumber) || cacheHelper==null){
            return;
        }
        Member m = param.getMember(isBudget ,dimNumber);
        if (m!=null){
            kd.epm.eb.common.cache.impl.Member _m = cacheHelper.getMemberByAnyView(param.getBizModel().getControlBusModelId(), dimNumber, m.getNumber());
            if (_m!=null){
                m.setName(_m.getName());
            }
        }
    }

    /**
     * Collects actual-side members that are not leaves, per model and dimension name, skipping
     * Version, Year and BudgetPeriod. Unless a share query is on, each model with such members is
     * reported through ControlException.notExistMember with a header line and one numbered line
     * per dimension.
     */
    protected void checkControlParams(Map<Long,BizModel> bizModels , Collection<IControlParam> controlParams){
        if (bizModels==null || bizModels.isEmpty()||controlParams==null||controlParams.isEmpty()){
            return;
        }

        Member member = null;
        BizModel bizModel = null;
        Map<Long,Map<String,List<String>>> notLeafMemberMap = Maps.newLinkedHashMap();
        for (IControlParam controlParam : controlParams){
            if (controlParam.getBizModel()==null){
                continue;
            }

            bizModel = bizModels.get(controlParam.getBizModel().getKey());
            if (bizModel == null){
                BgControlLogUtils.info(getControlData().getStats() , true , "nofound-bizModel=" + controlParam.getBizModel().getKey());
                continue;
            }

            Map<String,List<String>> subMap = notLeafMemberMap.computeIfAbsent(bizModel.getKey() , f-> new HashMap<>(10));

            for (Dimension dimension : bizModel.getDimensions()){
                List<String> notLeafMemberList = null;
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())
                    ||  SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                ){
                    continue;
                }
                member = controlParam.getMember(false , dimension.getNumber());
                if (member!=null && !member.isLeaf()){
                    notLeafMemberList = subMap.computeIfAbsent(dimension.getName() , f->Lists.newLinkedList());
                    notLeafMemberList.add(ControlException.memberNameAndNumberFormat(member));
                }
            }
        }

        if (getParameter().isHasShareQuery()) {
            return;
        }

        for (Map.Entry<Long,Map<String,List<String>>> entryMap : notLeafMemberMap.entrySet()){
            if (entryMap.getValue()==null || entryMap.getValue().isEmpty()){
                continue;
            }

            int i = 1;
            StringBuilder str = new StringBuilder();
            List<String> notLeafMemberDimNames = new ArrayList<>(entryMap.getValue().keySet());
            str.append(ControlException.notLeafByMemberFirst(notLeafMemberDimNames, bizModels.get(entryMap.getKey()))).append("\r\n");
            for (Map.Entry<String,List<String>> entry : entryMap.getValue().entrySet()) {
                String dimName = entry.getKey();
                List<String> notLeafMembers = entry.getValue();
                str.append(ControlException.notLeafMemberByDim(i++,dimName,notLeafMembers)).append("\r\n");
            }

            // Drops the last character of the message text before reporting it.
            str.setLength(str.length()-1);
            ControlException.notExistMember(str.toString());
        }
    }

    /**
     * Sets this.members from the given models and parameters, so lockDo can run without
     * beforeCalc.
     */
    public void builderMembersForReturn(Map<Long,BizModel> bizModelMap, Collection<IControlParam> controlParams){
        members = builderMembers(bizModelMap,controlParams);
    }

    /**
     * Collects, per model, the budget-side and actual-side members to query from each parameter
     * that queries budget. Year members are taken from the Period periods, the actual change type
     * is widened to the three actual types, the budget audit trail gets BudgetOccupation, and
     * group rules add their accounts and custom-dimension members. The list for a model holds the
     * budget map at index 0 and the actual map at index 1.
     */
    public Map<Long,List<Map<String, Map<String, Member>>>> builderMembers(Map<Long,BizModel> bizModelMap, Collection<IControlParam> controlParams){

        Map<Long,List<Map<String, Map<String, Member>>>> members = new HashMap<>(10);
        Map<String,Map<String,Member>> bgMemberMap = new HashMap<>(16);
        Map<String, Map<String, Member>> acMemberMap = new HashMap<>(16);

        if (bizModelMap == null || bizModelMap.isEmpty() || controlParams==null ||controlParams.isEmpty()){
            return members;
        }

        BizModel bizModel = null;
        Map<String, Member> memberMap = null;
        Member member = null;
        kd.epm.eb.common.cache.impl.Member cacheMember = null;
        List<Dimension> dimensions;
        List<List<String>> periods;
        Map<String,Member> yearMap;
        Map<String,Member> periodMap ;

        // Added to every budget-side audit trail, so in-transit occupation rows come back for
        // fillValue to read.
        Member budgetOccupation = new Member(0L, ResManager.loadKDString("在途占用预算","CalcBalance_1", "epm-eb-business"),"BudgetOccupation");

        for (IControlParam controlParam : controlParams){
            // Parameters that do not query budget are only logged.
            if (!controlParam.isQueryBudget()){
                BgControlLogUtils.infoThread(getControlData().getStats(),true,()-> SerializationUtils.toJsonString(controlParam.toMap()));
                continue;
            }

            bizModel = bizModelMap.get(controlParam.getBizModel().getKey());
            if (bizModel == null){
                BgControlLogUtils.info(getControlData().getStats() , true , "nofound-bizmodel=" + controlParam.getBizModel().getKey()) ;
                continue;
            }

            List<Map<String, Map<String, Member>>> subMembers = members.get(bizModel.getKey());
            // The first parameter of a model creates its budget and actual maps; later parameters
            // of the same model add to them.
            if (subMembers==null){
                subMembers = new ArrayList<>(20);
                members.put(bizModel.getKey(), subMembers);
                bgMemberMap = new HashMap<>();
                subMembers.add(bgMemberMap);
                acMemberMap = new HashMap<>();
                subMembers.add(acMemberMap);
            }else{
                bgMemberMap = subMembers.get(0);
                acMemberMap = subMembers.get(1);
            }

            dimensions = bizModel.getDimensions();
            for (Dimension dimension : dimensions){

                // Year is skipped here because its members are filled together with Period.
                if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())){
                    continue;
                }

                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())){
                    yearMap = getMembers(SysDimensionEnum.Year.getNumber(),bgMemberMap);
                    periodMap = getMembers(SysDimensionEnum.Period.getNumber(),bgMemberMap);

                    // Each period entry holds year, period number and a leaf flag as text.
                    // Example: ["FY2024", "M_M03", "true"] adds year FY2024 as a leaf and period
                    // M_M03 with leaf true.
                    periods = controlParam.getBgPeriod();
                    for (List<String> period : periods){
                        member = new Member(dimension);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(),member);

                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(),member);
                    }

                    yearMap = getMembers(SysDimensionEnum.Year.getNumber(),acMemberMap);
                    periodMap = getMembers(SysDimensionEnum.Period.getNumber(),acMemberMap);

                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods){
                        member = new Member(dimension);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(),member);

                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(),member);
                    }
                }else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
                    periodMap = getMembers(SysDimensionEnum.BudgetPeriod.getNumber(),bgMemberMap);

                    periods = controlParam.getBgPeriod();
                    for (List<String> period : periods){
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(),member);
                    }
                    periodMap = getMembers(SysDimensionEnum.BudgetPeriod.getNumber(),acMemberMap);
                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods){
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(),member);
                    }
                }else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
                    memberMap = getMembers(dimension.getNumber(),bgMemberMap);
                    member = controlParam.getMember(true,SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(),member);

                    memberMap = getMembers(dimension.getNumber(),acMemberMap);
                    member = controlParam.getMember(false,SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(),member);

                    // Execute, Occupation and ActualChanges are added on the actual side when
                    // absent, matching the change types verifyActual accepts.
                    if(!memberMap.containsKey("Execute")){
                        member = new Member(null,"Execute","Execute");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("Execute",member);
                    }
                    if(!memberMap.containsKey("Occupation")){
                        member = new Member(null,"Occupation","Occupation");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("Occupation",member);
                    }
                    if(!memberMap.containsKey("ActualChanges")){
                        member = new Member(null,"ActualChanges","ActualChanges");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("ActualChanges",member);
                    }
                }else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())
                        ||  SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())
                ){
                    memberMap = getMembers(dimension.getNumber(),bgMemberMap);
                    member = controlParam.getMember(true,dimension.getNumber());
                    memberMap.put(member.getNumber(),member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);
                }else if(SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())){
                    memberMap = getMembers(dimension.getNumber(),bgMemberMap);
                    member = controlParam.getMember(true,SysDimensionEnum.AuditTrail.getNumber());
                    memberMap.put(member.getNumber(),member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, SysDimensionEnum.AuditTrail.getNumber());
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(),bgMemberMap);
                    memberMap.put(budgetOccupation.getNumber(),budgetOccupation);
                }else{
                    memberMap = getMembers(dimension.getNumber(),bgMemberMap);
                    member = controlParam.getMember(true,dimension.getNumber());
                    memberMap.put(member.getNumber(),member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);
                }
            }

            if (controlParam != null && controlParam.isNeedLog()) {
                log.info("groupRuleMap," + JSONUtils.toString(controlParam.getGroupRuleMap(),getMaxLength()));
            }

            // Group rules for the parameter's group number add members on the budget side only.
            if (!controlParam.getGroupRuleMap().isEmpty()){
                int groupNo = controlParam.getSetting().getGroupNo();
                List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules!=null) {
                    Long modelId = controlParam.getBizModel().getId();
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    String userDefined = null;
                    String userDefName = null;
                    String userDefNumber = null;
                    String groupAccountNumber = null;
                    String groupAccountName = null;
                    Long userDefinedId = null;

                    // One-by-one members are read from the first rule; where one equals the
                    // parameter's budget member, a member with the cache name is put under that
                    // number.
                    Map<Long,Set<String>> oboMemberNumberMap = rules.get(0).getOboMemberNumberMap();
                    Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
                    for (Dimension dimension: dimensions){
                        member = controlParam.getMember(true,dimension.getNumber());
                        if (CollectionUtils.isNotEmpty(oboMemberNumberMap.get(dimension.getId()))) {
                            for (String oboMemberNumber : oboMemberNumberMap.get(dimension.getId())){
                                memberMap = getMembers(dimension.getNumber(),bgMemberMap);
                                kd.epm.eb.common.cache.impl.Member oboMember = modelCacheHelper.getMemberByAnyView(bizModel.getControlBusModelId(),dimension.getNumber(),oboMemberNumber);
                                if (oboMember!=null && oboMember.getNumber().equals(member.getNumber())){
                                    member = new Member(null, oboMember.getName(),oboMember.getNumber());
                                    memberMap.put(member.getNumber(),member);
                                }
                            }
                        }
                        hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
                    }

                    // Each rule's account, its group account when set, is added to the budget-side
                    // accounts.
                    for (BgControlSetting setting : rules) {
                        memberMap = getMembers(SysDimensionEnum.Account.getNumber(), bgMemberMap);
                        groupAccountNumber = setting.getGroupAccountNumber();
                        if (StringUtils.isNotEmpty(groupAccountNumber)) {
                            groupAccountName = setting.getGroupAccountName();
                            member = new Member(null, groupAccountName, groupAccountNumber);
                        } else {
                            member = new Member(null, setting.getAccountName(), setting.getAccountNumber());
                        }
                        memberMap.put(member.getNumber(), member);

                        // With adjust check or rule query on, each of the 7 custom slots of the
                        // rule is tested per custom dimension: a slot naming this dimension adds
                        // its member when number and name are both set; any other slot adds the
                        // dimension's root member unless the dimension is one of the rule's
                        // one-by-one dimensions.
                        if (getParameter().isHasAdjustCheck() || getParameter().isHasQueryActControlRule()) {
                            for (Dimension dimension : dimensions) {
                                if (hasUserDefinedDimensionMap.get(dimension.getId())) {
                                    for (int i = 1; i <= 7; i++) {
                                        member = null;
                                        userDefinedId = setting.getObject().getDynamicObject("userDefinedRuleField").getLong("dimentions.userdefineddimid" + i);
                                        memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                                        if (userDefinedId != null && userDefinedId.equals(dimension.getId())) {
                                            //设置自定义成员
                                            userDefNumber = setting.getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.userdefined" + i + ".number");
                                            userDefName = setting.getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.userdefined" + i + ".name");
                                            if (StringUtils.isNotEmpty(userDefNumber) && StringUtils.isNotEmpty(userDefName)) {
                                                member = new Member(null, userDefName, userDefNumber);
                                            }
                                        } else {
                                            List<Long> groupRuleOboDimIdList = setting.getOboDimIds();
                                            if (CollectionUtils.isNotEmpty(groupRuleOboDimIdList) && groupRuleOboDimIdList.contains(dimension.getId())) {
                                                continue;
                                            }
                                            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModel.getControlBusModelId(), dimension.getNumber());
                                            cacheMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);
                                            member = new Member(null, cacheMember.getName(), cacheMember.getNumber());
                                        }
                                        if (member != null) {
                                            memberMap.put(member.getNumber(), member);
                                        }
                                    }
                                }

                            }
                        } else {
                            // Otherwise slots map dimension id to number and name; a configured
                            // number adds that member, its name defaulting to the number. Without
                            // one, members whose number equals the dimension number are added as
                            // found per view, unless the dimension is one-by-one.
                            Map<Long, String[]> userDefinedMapNew = new HashMap<>(7);
                            for (int i = 1; i <= 7; i++) {
                                if (setting.getObject() == null || setting.getObject().getDynamicObject("userDefinedRuleField") == null) {
                                    continue;
                                }
                                DynamicObject dynamicObject = setting.getObject().getDynamicObject("userDefinedRuleField");
                                if (dynamicObject.get("dimentions.userdefineddimid" + i) == null ||
                                        dynamicObject.get("dimentions.userdefined" + i + ".number") == null) {
                                    continue;
                                }
                                userDefinedMapNew.put(dynamicObject.getLong("dimentions.userdefineddimid" + i),
                                        new String[]{dynamicObject.getString("dimentions.userdefined" + i + ".number"),
                                                dynamicObject.getString("dimentions.userdefined" + i + ".name")});
                            }

                            for (Dimension dimension : dimensions) {
                                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                    member = null;
                                    String[] userdefs = userDefinedMapNew.get(dimension.getId());
                                    if(userdefs != null && userdefs.length >= 2){
                                        userDefNumber = userDefinedMapNew.get(dimension.getId())[0];
                                        userDefName = userDefinedMapNew.get(dimension.getId())[1];
                                    }else{
                                        userDefNumber = null;
                                        userDefName = null;
                                    }
                                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                                    if (StringUtils.isNotEmpty(userDefNumber)) {
                                        if (StringUtils.isEmpty(userDefName)) {
                                            userDefName = userDefNumber;
                                        }
                                        member = new Member(null, userDefName, userDefNumber);
                                    } else {
                                        List<Long> oboDimIdList = setting.getOboDimIds();
                                        if (CollectionUtils.isNotEmpty(oboDimIdList) && oboDimIdList.contains(dimension.getId())) {
                                            continue;
                                        }
                                        List<Pair<kd.epm.eb.common.cache.impl.Member, Long>> pairs = ModelCacheServiceHelper.getMemberByAnyViewPair(modelCacheHelper.getModelobj(), bizModel.getControlBusModelId(), dimension.getNumber(), dimension.getNumber(), false);
                                        if (pairs != null) {
                                            for (Pair<kd.epm.eb.common.cache.impl.Member, Long> p : pairs) {
                                                member = new Member(null, p.p1.getName(), p.p1.getNumber());
                                                memberMap.put(member.getNumber(), member);
                                            }
                                        }
                                    }

                                    if (member != null) {
                                        memberMap.put(member.getNumber(), member);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // When no parameter reached member collection both maps are still the initial empty ones,
        // and the result is cleared to empty.
        if (bgMemberMap.isEmpty() && acMemberMap.isEmpty()) {
            members.clear();
        }
        return members;
    }

    /**
     * Delegates by the dimension's number.
     */
    private Map<String,Member> getMembers1(Dimension dimenion, Map<String, Map<String, Member>> dimMembers){
        return getMembers(dimenion.getNumber(), dimMembers);
    }

    /**
     * Returns the inner map for the dimension, creating it on first use; a null map or empty
     * dimension number raises KDBizException.
     */
    private Map<String,Member> getMembers(String dimNumber, Map<String, Map<String, Member>> dimMembers){
        if (StringUtils.isEmpty(dimNumber)||dimMembers==null){
            throw new KDBizException("error members parameter.");
        }

        return dimMembers.computeIfAbsent(dimNumber, f-> new HashMap<>());
    }
}
