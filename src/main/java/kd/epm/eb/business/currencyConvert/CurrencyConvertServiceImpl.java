/*
 * Runs currency conversion for a budget model in three modes: by one scheme, by a set of
 * organisations, or by a template's dimension range. Each mode builds a map from entity number to
 * source currency to the conversion schemes that apply. Each mode then saves an in-progress log
 * record, wraps the work in Callable tasks (one per dataset for scheme and organisation modes, one
 * per version for range mode) and passes them to executeTask. executeTask runs the tasks on a
 * shared pool, waits on each in turn, and writes the gathered statistics plus a success or failure
 * status back onto that same log record.
 */
package kd.epm.eb.business.currencyConvert;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Keeps no per-call state of its own; the only instance field is the scheme service reference, so
 * concurrent calls on the single instance share nothing else.
 */
public class CurrencyConvertServiceImpl {
    public static final long USERID = 555555555555555555L;
    /**
     * Eager singleton; the private constructor below forces callers through getInstance.
     */
    private static final CurrencyConvertServiceImpl instance = new CurrencyConvertServiceImpl();
    private static final Log log = LogFactory.getLog(CurrencyConvertServiceImpl.class);

    private CurrencyConvertServiceImpl() {
    }

    public static CurrencyConvertServiceImpl getInstance() {
        return instance;
    }

    /**
     * Set while the singleton is constructed; all three modes use it to load schemes, and the
     * scheme mode also uses it to load the organisation range.
     */
    private CurrencyConvertSchemeServiceImpl currencyConvertSchemeService = CurrencyConvertSchemeServiceImpl.getInstance();

    /**
     * 按折算方案执行折算
     */
    public boolean executeConvertByScheme(Long modelId, Long schemeId) {
        // Returns false without creating a log when either id is null or zero; it also returns
        // false when the id resolves to no scheme.
        if (modelId == null || modelId == 0 || schemeId == null || schemeId == 0) {
            return false;
        }
        LogStats stats = new LogStats("bg-currency-convert-log : ");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        stats.addInfo("begin currencyConvert.  modelName : " + modelCache.getModelobj().getName());
        //获取折算方案
        List<CurrencyConvertScheme> schemes = currencyConvertSchemeService.getSchemeByIds(Collections.singletonList(schemeId.toString()));
        if (schemes.isEmpty()) {
            return false;
        }
        // Only the first scheme supplies the source currency key and the name for stats, but the
        // whole returned list is stored under that key.
        CurrencyConvertScheme currencyConvertScheme = schemes.get(0);
        //存储源币种对应的折算方案
        Map<String, List<CurrencyConvertScheme>> schemeMap = new HashMap<>(4);
        schemeMap.put(currencyConvertScheme.getSourceCurrency(), schemes);
        Set<String> currencySet = schemeMap.keySet();
        Map<String, Set<String>> otherFilter = new HashMap<>(16);
        // The currency filter is a key-set view of schemeMap, so it holds exactly the one source
        // currency.
        otherFilter.put(SysDimensionEnum.Currency.getNumber(), currencySet);
        //获取方案范围内的组织列表
        List<Member> schemeEntityRange = currencyConvertSchemeService.getSchemeRangeById(modelCache, schemeId);
        //存储实体对应的折算方案
        Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap = new HashMap<>(schemeEntityRange.size());
        // Every entity points at the same map instance, e.g. three organisations in range give
        // three keys all sharing one {sourceCurrency -> schemes} map.
        for (Member entity : schemeEntityRange) {
            entitySchemeMap.put(entity.getNumber(), schemeMap);
        }
        stats.addInfo("schemeName : " + currencyConvertScheme.getName());
        stats.add("end load scheme");
        Set<String> entitySet = entitySchemeMap.keySet();
        // One task per dataset of the whole model, unlike the organisation mode, which is limited
        // to one business model.
        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
        List<Callable> tasks = Lists.newArrayListWithCapacity(allDatasets.size());
        for (Dataset dataset : allDatasets) {
            CurrentConvertEntityThread task =
                    new CurrentConvertEntityThread(dataset.getId(), modelCache,
                            entitySet,
                            otherFilter,
                            entitySchemeMap
                    );
            tasks.add(task);
        }

        // The log is saved before any task starts, so it exists even if every task fails.
        DynamicObject savelog = createLog(null, modelId, 2, entitySet);

        // executeTask records failures in the log instead of throwing, so this still returns true
        // after a failed run.
        executeTask(stats, savelog, tasks);
        return true;
    }

    /**
     * 按组织执行折算
     */
    public boolean executeConvertByEntity(Long modelId, Long datasetid, String templateNumber, Set<String> versionSet, Set<String> entitySet) {
        // A null or zero model id, or a null or empty entity set, returns false before anything is
        // loaded or logged.
        if (modelId == null || modelId == 0 || CollectionUtils.isEmpty(entitySet)) {
            return false;
        }
        LogStats stats = new LogStats("bg-currency-convert-log : ");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        stats.addInfo("begin currencyConvert.  modelName : " + modelCache.getModelobj().getName());
        Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap = currencyConvertSchemeService.getSchemeByModelIdAndEntityCollection(modelId, entitySet);
        if (entitySchemeMap.isEmpty()) {
            // Thrown when none of the requested organisations has a scheme.
            throw new CurrencyConvertException(ResManager.loadKDString("无折算方案", "CurrencyConvertServiceImpl_0", "epm-eb-business"));
        }

        stats.add("end load scheme");
        // Replacing entitySet with the map's keys drops organisations without a scheme, so the log
        // and the tasks cover only those that can be converted.
        entitySet = entitySchemeMap.keySet();
        Map<String, Long> viewIds = modelCache.getViewsByDataSet(datasetid);
        getEntityName(modelCache, viewIds, entitySet);
        // The currency filter is the union of source currencies across all entities; the version
        // filter is taken directly from the caller's versionSet.
        Set<String> currencySet = getCurrencySet(entitySchemeMap);
        Map<String, Set<String>> otherFilter = new HashMap<>(1);
        otherFilter.put(SysDimensionEnum.Currency.getNumber(), currencySet);
        otherFilter.put(SysDimensionEnum.Version.getNumber(), versionSet);
        stats.addInfo(",versionNumber" + versionSet + ",currencys : " + currencySet);
        Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetid);
        // Tasks are built for every dataset of the business model that owns datasetid, not only
        // for datasetid itself.
        List<Long> allDataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId);
        DynamicObject savelog = createLog(templateNumber, modelId, 0, entitySet);

        List<Callable> tasks = Lists.newArrayListWithCapacity(allDataSetIds.size());
        for (Long dataSetId : allDataSetIds) {
            CurrentConvertEntityThread task =
                    new CurrentConvertEntityThread(dataSetId, modelCache,
                            entitySet,
                            otherFilter,
                            entitySchemeMap
                    );
            tasks.add(task);
        }
        stats.add("end createThread");
        executeTask(stats, savelog, tasks);

        return true;

    }


    /**
     * 按模板范围执行折算
     */
    public boolean executeConvertByRange(Long modelId, Long dataSetId, String templateNumber, Map<String, Set<String>> range) {
        // Returns false when the model id is null or zero, or when the range is null or empty.
        if (modelId == null || modelId == 0 || MapUtils.isEmpty(range)) {
            return false;
        }
        LogStats stats = new LogStats("bg-currency-convert-log : ");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        stats.addInfo("begin currencyConvert." + "modelName : " + modelCache.getModelobj().getName() + ",temolateNumber = " + templateNumber);
        stats.addInfo("template range:" + range);
        // Throws unless every dimension of the dataset has a non-empty member set in range, which
        // is what lets the range lookups below use those sets directly.
        chackRange(modelId, dataSetId, range);
        Set<String> entitySet = range.get(SysDimensionEnum.Entity.getNumber());
        Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap = currencyConvertSchemeService.getSchemeByModelIdAndEntityCollection(modelId, entitySet);
        if (entitySchemeMap.isEmpty()) {
            throw new CurrencyConvertException(ResManager.loadKDString("无折算方案", "CurrencyConvertServiceImpl_0", "epm-eb-business"));
        }
        Set<String> currSet = range.get(SysDimensionEnum.Currency.getNumber());
        Set<String> periodSet = range.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Map<String, Map<String, List<CurrencyConvertScheme>>> newEntrySchemeMap = Maps.newHashMapWithExpectedSize(entitySchemeMap.size());
        // For each entity, keeps only currencies in the range and, within them, only schemes whose
        // periods overlap the range periods. For example, with E1 = {C1:[s1(P1,P2)], C2:[s2(P3)]},
        // currencies {C1,C2} and periods {P2}, E1 becomes {C1:[s1]}; an entity left with nothing
        // is dropped.
        for (Entry<String, Map<String, List<CurrencyConvertScheme>>> entityEntry : entitySchemeMap.entrySet()) {
            Map<String, List<CurrencyConvertScheme>> value = entityEntry.getValue();
            Map<String, List<CurrencyConvertScheme>> newSchemeMap = Maps.newHashMapWithExpectedSize(value.size());
            for (Entry<String, List<CurrencyConvertScheme>> currencyEntry : value.entrySet()) {
                String currencyNumber = currencyEntry.getKey();
                if (currSet.contains(currencyNumber)) {
                    List<CurrencyConvertScheme> schemes = currencyEntry.getValue();
                    List<CurrencyConvertScheme> newSchemes = Lists.newArrayListWithExpectedSize(schemes.size());
                    for (CurrencyConvertScheme scheme : schemes) {
                        Set<String> allPeriodNumbers = scheme.getAllPeriodNumbers();
                        if (allPeriodNumbers.stream().anyMatch(periodSet::contains)) {
                            newSchemes.add(scheme);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(newSchemes)) {
                        newSchemeMap.put(currencyNumber, newSchemes);
                    }
                }
            }
            if (!newSchemeMap.isEmpty()) {
                newEntrySchemeMap.put(entityEntry.getKey(), newSchemeMap);
            }
        }
        if (newEntrySchemeMap.isEmpty()) {
            // Thrown when the currency and period filter removes every entity.
            throw new CurrencyConvertException(ResManager.loadKDString("无折算方案", "CurrencyConvertServiceImpl_0", "epm-eb-business"));
        }
        entitySchemeMap = newEntrySchemeMap;
        //最终的币种
        Set<String> containsCurrency = new HashSet<>(16);
        for (Map<String, List<CurrencyConvertScheme>> entry : entitySchemeMap.values()) {
            containsCurrency.addAll(entry.keySet());
        }
        //过滤掉无用的币种
        currSet.retainAll(containsCurrency);
        stats.add("end load scheme");
        // Range now lists only the surviving entities, so the tasks receive the filtered scope.
        range.put(SysDimensionEnum.Entity.getNumber(), entitySchemeMap.keySet());
        DynamicObject savelog = createLog(templateNumber, modelId, 1, entitySchemeMap.keySet());

        //以下为多线程执行拆分(按版本拆分)
        List<Callable> tasks = new ArrayList<>(10);
        // Version is nulled in the shared range before tasks are built; each task gets a single
        // version id instead, e.g. versions {V1,V2} give two tasks that share one range map and
        // one scheme map.
        Set<String> versionSet = range.get(SysDimensionEnum.Version.getNumber());
        range.put(SysDimensionEnum.Version.getNumber(), null);
        for (String versionNumber : versionSet) {
            Member versionMember = modelCache.getMember(SysDimensionEnum.Version.getNumber(), null, versionNumber);
            CurrentConvertExecuteThread task =
                    new CurrentConvertExecuteThread(entitySchemeMap,
                            range, modelCache,
                            dataSetId, versionMember.getId());
            tasks.add(task);
        }
        executeTask(stats, savelog, tasks);
        return true;
    }

    /**
     * 校验页面传参 dataset维度是否都存在
     */
    private void chackRange(Long modelId, Long dataSetId, Map<String, Set<String>> range) {
        // Checks only the dataset's own dimensions and throws on the first one whose entry is
        // absent or empty; extra keys in range are not checked.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        for (Dimension dimension : dimensionList) {
            if (CollectionUtils.isEmpty(range.get(dimension.getNumber()))) {
                throw new CurrencyConvertException(ResManager.loadResFormat("执行范围中存在不存在的维度%1", "CurrencyConvertServiceImpl_10", "epm-eb-business", dimension.getNumber()));
            }
        }
    }

    /**
     * Duplicate currencies collapse in the set, e.g. E1 {C1,C2} and E2 {C2} give {C1,C2}.
     */
    private Set<String> getCurrencySet(Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap) {
        Set<String> currencys = new HashSet<>(16);
        for (Map<String, List<CurrencyConvertScheme>> value : entitySchemeMap.values()) {
            currencys.addAll(value.keySet());
        }
        return currencys;
    }

    /**
     * Resolves each entity number to its member name through the Entity view id for the dataset.
     */
    private Set<String> getEntityName(IModelCacheHelper modelCache, Map<String, Long> viewIds, Set<String> entitySet) {
        Set<String> entityName = new HashSet<>();
        entitySet.forEach(entityNumber -> {
            entityName.add(modelCache.getMember("Entity", viewIds.get("Entity"), entityNumber).getName());
        });

        return entityName;
    }

    /**
     * Stamps the current user and time and an in-progress status. Converttype 0, 1 and 2 select
     * the organisation, template and scheme labels; any other value leaves type and range unset.
     */
    private DynamicObject createLog(String templateNumber, Long modelId, int converttype, Set<String> entitySet) {
        DynamicObject dojLog = BusinessDataServiceHelper.newDynamicObject("eb_currencyconvertlog");
        dojLog.set("executor", UserUtils.getUserId());
        dojLog.set("executedate", TimeServiceHelper.now());
        if (converttype == 0) {
            dojLog.set("converttype", ResManager.loadKDString("按组织范围", "CurrencyConvertServiceImpl_1", "epm-eb-business"));
            dojLog.set("convertrange", ResManager.loadResFormat("模板编码：%1,组织编码范围：%2", "CurrencyConvertServiceImpl_2", "epm-eb-business", templateNumber, entitySet));
        } else if (converttype == 1)
        {
            dojLog.set("converttype", ResManager.loadKDString("按模板范围", "CurrencyConvertServiceImpl_4", "epm-eb-business"));
            dojLog.set("convertrange", ResManager.loadResFormat("模板编码：%1,组织编码范围：%2", "CurrencyConvertServiceImpl_2", "epm-eb-business", templateNumber, entitySet));
        }
        else if (converttype == 2)
        {
            dojLog.set("converttype", ResManager.loadKDString("按方案", "CurrencyConvertServiceImpl_5", "epm-eb-business"));
            dojLog.set("convertrange", ResManager.loadResFormat("组织编码范围：%1", "CurrencyConvertServiceImpl_6", "epm-eb-business", entitySet));
        }
        dojLog.set("status", ResManager.loadKDString("折算中", "CurrencyConvertServiceImpl_7", "epm-eb-business"));
        dojLog.set("model", modelId);
        SaveServiceHelper.save(new DynamicObject[]{dojLog});
        return dojLog;
    }

    /**
     * 执行任务
     */
    private void executeTask(LogStats stats, DynamicObject savelog, List<Callable> tasks) {
        // All tasks are submitted before any wait, so they run concurrently. Results are then read
        // in list order, and each returned string is appended to stats.
        try {
            List<Future<String>> submits = Lists.newArrayListWithExpectedSize(tasks.size());
            for (Callable task : tasks) {
                submits.add(EpmThreadPools.CommPools.submit(task));
            }
            for (Future<String> submit : submits) {
                stats.addInfo(submit.get());
            }
        } catch (Throwable e) {
                // Any Throwable from submit or get ends the wait at the first failure, without
                // cancelling tasks already submitted. Only an Exception has its stack trace logged
                // and added to stats; an Error goes straight to the failure status.
                if (e instanceof Exception)
                {
                    log.error("折算失败", ExceptionUtils.getExceptionStackTraceMessage((Exception)e));
                    stats.addInfo(ExceptionUtils.getExceptionStackTraceMessage((Exception)e));

                }
                printlog(stats,savelog,ResManager.loadKDString("折算失败", "CurrencyConvertServiceImpl_8", "epm-eb-business"));
                // Returning here keeps the success status below from overwriting the failure.
                return;
        }
        printlog(stats,savelog,ResManager.loadKDString("折算成功", "CurrencyConvertServiceImpl_9", "epm-eb-business"));
    }

    private void printlog(LogStats stats,DynamicObject savelog,String staus) {
        // Writes the final stats to the application log, overwrites status and convertlog on the
        // object createLog saved, and saves that same object again.
        stats.addInfo("end currencyConvert");
        String statLog = stats.toString();
        log.info(statLog);
        savelog.set("status", staus);
        savelog.set("convertlog", statLog);
        SaveServiceHelper.save(new DynamicObject[]{savelog});
    }

}
