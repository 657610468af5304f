/*
 * Runs one data integration action: loads the enabled schemes named in an execute condition,
 * writes one WAIT log per scheme, and then runs each scheme. buildContext splits the schemes into
 * two lists: custom input schemes, which are handed to syncData and finish later through an
 * external callback, and all others, which a handler processes in read, convert, count, save
 * batches. insertMainLog fills logIdMap, which maps scheme id to log id, and both runners read it,
 * so logs must be inserted before either runner starts. Each scheme runs under a distributed lock
 * keyed by its id, released in finally. When async, each list runs on its own pool thread with the
 * caller's login IP and trace id copied in.
 */
package kd.epm.eb.business.dataintegration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.dataintegration.service.IntegrationHandlerFactory;
import kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DistributeSessionlessCacheUtils;

public class DataIntegrationStart {

    /**
     * Drives everything: the model, the action id, the target schemes and the input or output
     * direction all come from here.
     */
    private ExecuteCondition executeCondition;
    private static final Log log = LogFactory.getLog(DataIntegrationStart.class);
    /**
     * Defaults to asynchronous; run overwrites it on each call before any runner is built.
     */
    private boolean async = true;
    // <数据集成方案Id,日志ID>
    private Map<Long, Long> logIdMap = new HashMap<>(16);
    /**
     * Filled lazily by getModelCacheHelper from the condition's model id.
     */
    private IModelCacheHelper modelCacheHelper;

    public static DataIntegrationStart getInstance(ExecuteCondition executeCondition) {
        DataIntegrationStart start = new DataIntegrationStart(executeCondition);
        // The constructor already stores the condition; this second assignment leaves the same
        // value.
        start.setExecuteCondition(executeCondition);
        return start;
    }

    protected DataIntegrationStart(ExecuteCondition executeCondition) {
        this.executeCondition = executeCondition;
    }


    public void run(boolean async) {
        // Order matters: logs need the scheme lists from buildContext, and both runners look up
        // log ids that insertMainLog records.
        setAsync(async);
        // 源数据
        IntegrationContext context = buildContext();
        // 先插入任务日志
        insertMainLog(context);
        // 需要回调的
        runCallBackIntegration(context);
        // 直接的
        runDirectIntegration(context);
    }


    protected void runCallBackIntegration(IntegrationContext context) {
        // Does nothing when no custom input scheme was selected.
        if (context.getIscSysIntegrations().size() > 0) {
            // Cached under the action id so a later callback can rebuild this condition through
            // getExecConditionFromCache.
            addExecConditionToCache(context.getExecuteCondition(), getActionId());
            // Fetched here on the calling thread and captured by the runner.
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            // A pool thread has its own RequestContext, so login IP and trace id are captured now
            // and set again inside the runner.
            String loginIP = RequestContext.getOrCreate().getLoginIP();
            String traceId = RequestContext.getOrCreate().getTraceId();
            Runnable runner = () -> {
                RequestContext.getOrCreate().setLoginIP(loginIP);
                RequestContext.getOrCreate().setTraceId(traceId);
                context.getIscSysIntegrations().forEach(insideIntegration -> {
                    // In the base class this blocks until the scheme's lock is free; the finally
                    // block releases it whether syncData succeeds or throws.
                    DLock schemeLock = getSchemeLock(insideIntegration.getId());
                    try {
                        // The log is left in ING after syncData returns; the callback run later
                        // finds it by that status and completes it.
                        IntegrationLogHelper.markLogStatus(logIdMap.get(insideIntegration.getId()), IntegrationExecStatus.ING);
                        Map<String, List<Member>> memberFilters = EASDataIntegrationUtil.parserMemberFilter(insideIntegration, modelCacheHelper, context);
                        DataIntegrationInService.getInstance().syncData((DataIntegration) insideIntegration, memberFilters);
                    } catch (Exception e) {
                        // A failure marks only this scheme's log FAIL with the exception message;
                        // forEach then goes on to the next scheme.
                        IntegrationLogHelper.markLogStatus(logIdMap.get(insideIntegration.getId()), e.getMessage(), IntegrationExecStatus.FAIL);
                        log.error("runOutSignIntegration:" + insideIntegration.getId(), e);
                    } finally {
                        if (schemeLock != null) {
                            schemeLock.unlock();
                        }
                    }
                });
            };
            // With async the whole list runs once on a pool thread and this method returns at
            // once; otherwise the schemes run one by one on the caller's thread.
            if (async) {
                ThreadPools.executeOnce("execute_outsideIntegrations", runner);
            } else {
                runner.run();
            }
        }
    }

    protected void runDirectIntegration(IntegrationContext context) {
        if (context.getFiSysIntegrations().size() > 0) {
            // Built from the model id on each call instead of through the cached
            // getModelCacheHelper field.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(context.getExecuteCondition().getModelId());
            String loginIP = RequestContext.getOrCreate().getLoginIP();
            String traceId = RequestContext.getOrCreate().getTraceId();
            Runnable runner = () -> {
                RequestContext.getOrCreate().setLoginIP(loginIP);
                RequestContext.getOrCreate().setTraceId(traceId);
                for (AbstractDataIntegration integration : context.getFiSysIntegrations()) {
                    // Null when no log was recorded for this scheme.
                    Long mainLogId = logIdMap.get(integration.getId());
                    DLock schemeLock = null;
                    DataIntegrationHandler handler = null;
                    IntegrationCusContext cusContext = null;
                    try {
                        // Taken inside try, so a failing getHandler or init still reaches finally,
                        // which unlocks only if the lock was obtained.
                        schemeLock = getSchemeLock(integration.getId());
                        handler = IntegrationHandlerFactory.getHandler(context, integration);
                        handler.setModelCacheHelper(modelCacheHelper);
                        handler.setMainLogId(mainLogId);
                        // A null cusContext skips the batch loop, and finish is then called with
                        // null.
                        cusContext = handler.init(context);
                        boolean isEnd = false;
                        // Each pass handles one batch; readData returns true on the last batch,
                        // and that batch is still converted, counted and saved before the loop
                        // stops.
                        while (cusContext != null && !isEnd) {
                            // 读数据
                            isEnd = handler.readData(context, cusContext);
                            // 选择维度成员，转换数据等
                            handler.convertData(context, cusContext);
                            // 查询影响数量
                            handler.selDataCountInfo(cusContext);
                            // 原始数据不要了
                            cusContext.setSourceRowData(null);
                            handler.saveData(context, cusContext, integration.getNumber());
                            // 目标数据已保存，释放
                            cusContext.setTargetRowData(null);
                            handler.afterSaveData(context, cusContext);
                        }
                        // 处理最终的日志
                        handler.finish(context, cusContext);
                    } catch (Throwable e) {
                        // Catching Throwable also marks the log FAIL on Errors such as out of
                        // memory, and the loop moves on to the next scheme.
                        IntegrationLogHelper.markLogStatus(mainLogId, e.getMessage(), IntegrationExecStatus.FAIL);
                        log.error("runInSignIntegration:" + integration.getId(), e);
                        try {
                            // 处理日志
                            if (handler != null) {
                                // Only when a handler was created; errors thrown while handling
                                // the log are swallowed so the lock is still released.
                                handler.handleLog(context, cusContext);
                            }
                        }catch (Exception ex){

                        }
                    } finally {
                        if (schemeLock != null) {
                            schemeLock.unlock();
                        }
                    }
                }
            };
            if (async) {
                ThreadPools.executeOnce("execute_insideIntegrations", runner);
            } else {
                runner.run();
            }
        }
    }


    /**
     * Blocks until the lock for "fi/epm/eb/dataintegrationin/" plus the scheme id is free; callers
     * must unlock it. The callback subclass returns null and the runners skip unlocking.
     */
    protected DLock getSchemeLock(Long integrationSchemeId) {
        DLock lock = DLock.create("fi/epm/eb/dataintegrationin/" + integrationSchemeId);
        lock.lock();
        return lock;
    }

    protected IntegrationContext buildContext() {
        IntegrationContext context = new IntegrationContext();
        ExecuteCondition executeCondition = getExecuteCondition();
        context.setExecuteCondition(executeCondition);
        // Set first, because selRange2Str reads isFilterMemberPerm while the logs are built.
        executeCondition.setFilterMemberPerm(CommonUtils.integraitonFilterswitch(executeCondition.getModelId()));
        // 数据集成的id
        Collection<Long> targetSchemeIds = executeCondition.getTargetSchemeIds();
        // The direction flag picks which scheme type is loaded for the target ids.
        DataIntegrationType type = executeCondition.isOut() ? DataIntegrationType.OUTPUT : DataIntegrationType.INPUT;
        List<AbstractDataIntegration> allDataIntegration = DataIntegrationQueryService.getInstance().getDataIntegrationObjects(type, targetSchemeIds, true);
        for (AbstractDataIntegration integrationPJ : allDataIntegration) {
            // Schemes whose status is false are skipped, so they get no log and never run.
            if(!integrationPJ.getStatus()){
                continue;
            }
            // Only INPUT schemes of CUSTOM type take the callback path; every other enabled
            // scheme, including all OUTPUT schemes, goes to the direct list.
            if (DataIntegrationType.INPUT == integrationPJ.getIntegrationType() && integrationPJ.getScheme() == IntegrationSchemeType.CUSTOM) {
                context.getIscSysIntegrations().add(integrationPJ);
            } else {
                context.getFiSysIntegrations().add(integrationPJ);
            }
        }
        // 解析成员过滤
        Map<String, List<Member>> memberFilter = EASDataIntegrationUtil.parserMemberFilter(executeCondition);
        context.setMemberFilters(memberFilter);
        return context;
    }


    /**
     * With no schemes the array is empty; with one or more, toArray returns a sized
     * array.
     */
    protected void insertMainLog(IntegrationContext context) {
        // Direct schemes come first, then callback schemes; all logs are saved in one call.
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (AbstractDataIntegration integration : context.getFiSysIntegrations()) {
            logObjs.add(buildLogObj(integration, context));
        }
        for (AbstractDataIntegration integration : context.getIscSysIntegrations()) {
            logObjs.add(buildLogObj(integration, context));
        }
        SaveServiceHelper.save(logObjs.toArray(new DynamicObject[0]));
    }

    private DynamicObject buildLogObj(AbstractDataIntegration integration, IntegrationContext context) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
        // The id is generated before saving so it can go into logIdMap at once.
        Long id = GlobalIdUtil.genGlobalLongId();
        logObj.set("createrfield", UserUtils.getUserId());
        logObj.set("createdatefield", TimeServiceHelper.now());
        logObj.set("actionid", getActionId());
        // Every log starts as WAIT; the runners later mark it ING or FAIL.
        logObj.set("status", IntegrationExecStatus.WAIT.getVal());
        logObj.set("integration", integration.getId());
        logObj.set("id", id);
        logObj.set("scope", selRange2Str(integration, context));
        logIdMap.put(integration.getId(), id);
        return logObj;
    }

    /**
     * Builds the scope text stored on the log; returns null when integration is null.
     */
    private String selRange2Str(AbstractDataIntegration integration, IntegrationContext context) {
        String result = null;
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (integration != null) {
            boolean filterPerm = context.getExecuteCondition().isFilterMemberPerm();
            boolean isOut = context.getExecuteCondition().isOut();
            Long bizModelId = context.getExecuteCondition().getBizModelId();
            // Indexes the run's filters by dimension number; Collectors.toMap throws
            // IllegalStateException if two filters share a dimension number.
            Map<String, DataIntegrationQuery> filters = context.getFilters().stream().collect(Collectors.toMap(DataIntegrationQuery::getDimNumber, q -> q));
            List<DataIntegrationQuery> queryList = new ArrayList<>(16);
            for (IntegrationRange range : integration.getIntegrationRanges()) {
                // A CONDITION range uses the run-time filter for its dimension and is left out
                // when none was given; any other range lists its fixed members with their range
                // codes.
                if (range.getGetValType() == DataIntegrationGetValType.CONDITION) {
                    DataIntegrationQuery query = filters.get(range.getDimNumber());
                    if (query != null) {
                        queryList.add(query);
                    }
                } else {
                    List<DataIntegrationMemberPojo> memberPojos = range.getRangeMembers().stream().map(member -> new DataIntegrationMemberPojo(member.getNumber(), member.getRange())).collect(Collectors.toList());
                    DataIntegrationQuery query = new DataIntegrationQuery();
                    query.setDimNumber(range.getDimNumber());
                    query.setDataIntegrationMemberPojoList(memberPojos);
                    queryList.add(query);
                }
            }
            result = EASDataIntegrationUtil.parserRange2Show(queryList, modelCacheHelper, isOut, filterPerm, bizModelId);
        }
        return result;
    }


    public void setExecuteCondition(ExecuteCondition executeCondition) {
        this.executeCondition = executeCondition;
    }

    public ExecuteCondition getExecuteCondition() {
        return executeCondition;
    }


    public static void addExecConditionToCache(ExecuteCondition executeCondition, Long actionId) {
        // Serialized to JSON, then gzip-compressed and Base64-encoded into a string stored under
        // the prefix plus action id.
        String str = GZIPUtils.zipAndBase64(SerializationUtils.toJsonString(executeCondition));
        DistributeSessionlessCacheUtils.put("DATA_INTEGRATION_QUERY_LIST" + actionId, str);
    }


    public static ExecuteCondition getExecConditionFromCache(Long actionId) {
        String str = DistributeSessionlessCacheUtils.get("DATA_INTEGRATION_QUERY_LIST" + actionId);
        // Reverses addExecConditionToCache: decode and unzip, then parse the JSON back into an
        // ExecuteCondition.
        str = GZIPUtils.unZipAndBase64(str);
        return SerializationUtils.fromJsonString(str, ExecuteCondition.class);
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public Long getActionId() {
        return getExecuteCondition().getActionId();
    }

    protected Map<Long, Long> getLogIdMap() {
        return logIdMap;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Created once from the condition's model id and reused by later calls.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(executeCondition.getModelId());
        }
        return modelCacheHelper;
    }


}
