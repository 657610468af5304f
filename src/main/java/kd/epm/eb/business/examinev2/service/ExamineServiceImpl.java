/*
 * Loads reconciliation rules ("eb_examine") and their categories ("eb_examinecategory") for a
 * model and caches them. Rules are cached per node in a Guava LoadingCache, and categories as JSON
 * in a shared cache. A version string in the shared cache, keyed per model, decides when a node's
 * local context is stale. listExamineFromDB turns each stored rule into an ExamineDto: it merges
 * category ranges into the rule's scope, pulls variable and exclusion conditions, and attaches
 * distribution and apply template ids. After any write, callers must call clearExamineCache or
 * clearExamineGroupCache so every node rebuilds its rule context from the database.
 */
package kd.epm.eb.business.examinev2.service;

import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.cache.ExamineCacheContextV2;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Stateless service reached through getInstance; the only shared state is the static local cache
 * and the entries in the shared caches.
 */
public class ExamineServiceImpl {

    private final static Log log = LogFactory.getLog(ExamineServiceImpl.class);
    /**
     * Prefixes for the shared-cache keys; getExamineCacheKey and getExamineGroupCacheKey append
     * the model id and a fixed suffix.
     */
    private final static String CACHE_EXAMINE_KEY = "epm:cacheExamine:";
    private final static String CACHE_EXAMINEGROUP_KEY = "epm:cacheExamineGroup:";
    /**
     * Created eagerly, so the cache loader below can call getInstance().initCache while the class
     * is still initialising.
     */
    private final static ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    /**
     * 缓存版本
     */
    public static final String CACHE_RULE_GRAPHNODE_Version_KEY = CACHE_EXAMINE_KEY+"v";


    public static ExamineServiceImpl getInstance(){
        return INSTANCE;
    }

    /**
     * Private so that the single INSTANCE is the only object; all callers share it.
     */
    private ExamineServiceImpl(){}


    //模型级别缓存容量
    private static final long MODEL_MAX_SIZE = 16;
    //模型超出缓存时间，2小时后失效
    private static final long MODEL_OVER_TIME = 2;

    /**
     * Holds one rule context per model id, at most 16 models, each dropped two hours after its
     * last access. A miss calls initCache, so a load failure reaches callers of get as an
     * ExecutionException.
     */
    private static LoadingCache<Long, ExamineCacheContextV2> caches = CacheBuilder.newBuilder()
            .maximumSize(MODEL_MAX_SIZE)
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS)
            .build(new CacheLoader<Long, ExamineCacheContextV2>() {
                @Override
                public ExamineCacheContextV2 load(Long modelId) {
                    return getInstance().initCache(modelId);
                }
            });

    static{
        try {
            // Guava evicts expired entries only during cache activity, so this task calls cleanUp
            // every 30 minutes, starting 10 minutes after class load. This removes idle models
            // even when nobody reads the cache.
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("定时清理勾稽缓存");
                caches.cleanUp();
            }, 10, 30, TimeUnit.MINUTES);
        }catch (Exception e){
            log.warn("定时清理勾稽缓存任务失败", e);
        }
    }

    /**
     * 初始化勾稽缓存
     * @param modelId
     * @return
     */
    public ExamineCacheContextV2 initCache(@NotNull Long modelId){
        // Builds a fresh context from the database. A zero id is rejected here, and a null id
        // fails when it is unboxed for the comparison.
        if (modelId==0) {
            throw new NullPointerException("getFromCache error.(modelId is null)");
        }
        ExamineCacheContextV2 examineCacheContextV2 = new ExamineCacheContextV2();
        // The version is read, or created, before the rules are loaded. The stored version
        // therefore equals the shared value at build time, which listExamineFromLocalCache later
        // compares against.
        String versionNum = getVersionFromRedis(modelId);//这里需要优化
        log.info("规则缓存版本号："+versionNum);
        examineCacheContextV2.setVersionId(versionNum);//缓存版本id

        // Only rules whose status is "1" are cached. Rules created by getCopyScheme carry status
        // "0" and stay out until their status changes.
        List<ExamineDto> examineDtos = listExamineFromDB(modelId,"1",null);
        ExamineCache examineCache = ExamineCache.init(modelId, examineDtos.size());
        for (ExamineDto examineDto : examineDtos) {
            examineCache.addExamine(examineDto);
        }
        // The list is wrapped unmodifiable because the same context object is handed to every
        // caller on this node.
        examineCacheContextV2.setExamineDtoList(Collections.unmodifiableList(examineDtos));
        examineCacheContextV2.setExamineCache(examineCache);

        return examineCacheContextV2;
    }

    /**
     * 得到模型上 勾稽缓存信息
     */
    public ExamineCacheContextV2 listExamineFromLocalCache(Long modelId) {
        ExamineCacheContextV2 examineCacheContextV2 = null;
        try {
            // Loads through initCache on a miss; the loader's failure is rethrown as
            // KDBizException with the cause's message.
            examineCacheContextV2 = caches.get(modelId);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }

        // 此处需要优化
        String versionNum = getVersionFromRedis(modelId);

        if (examineCacheContextV2 != null && !examineCacheContextV2.getVersionId().equals(versionNum)) {
            // LoadingCache.refresh reloads through initCache, so the next get returns a context
            // built under the current shared version.
            caches.refresh(modelId);//刷新本地缓存
            try {
                examineCacheContextV2 = caches.get(modelId);
            } catch (ExecutionException ex) {
                log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        // Falls back to an empty context so callers can read getExamineDtoList without a null
        // check on the context.
        if (examineCacheContextV2!=null) {
            return examineCacheContextV2;
        }
        else{
            return new ExamineCacheContextV2();
        }

    }

    //得到模型上 勾稽缓存版本号，不存在时生成新版本号
    private String getVersionFromRedis(Long modelId) {
        // The shared version string is the coordination point between nodes. Deleting it
        // (clearExamineCache) forces the next reader to write a new generated id, which makes
        // every existing local context mismatch.
        String versionStr = Cache.get().get(getExamineCacheKey(modelId));
        if (StringUtils.isNotEmpty(versionStr)){
            return versionStr;
        }else{
            String newVersionNum = DBServiceHelper.genStringId();
            Cache.get().set(getExamineCacheKey(modelId), newVersionNum);
            return newVersionNum;
        }
    }


    /**
     * 指定模板方案获取相关的变量
     *
     * @param modelId 体系ID
     * @param temIds  模板方案ID
     * @return 变量编码
     */
    public Set<String> listExamineVarInfos(Long modelId, Set<Long> temIds){
        // Returns the variable member numbers used by rules distributed to any of the given
        // templates, merged across all dimensions. The result is empty when the model has no
        // cached rules or no template ids are given.
        List<ExamineDto> examineDtos = listExamineFromLocalCache(modelId).getExamineDtoList();
        Set<String> vars = new HashSet<>(16);
        // Rules with no distribution-template rows keep a null list from listExamineFromDB, which
        // is why the null test comes first below.
        if (CollectionUtils.isEmpty(examineDtos) || CollectionUtils.isEmpty(temIds)) {
            return vars;
        }
        for (ExamineDto examineDto : examineDtos) {
            // 分发范围不存在
            if (examineDto.getDisTempIds() == null||org.apache.commons.collections4.CollectionUtils.isEmpty(examineDto.getDisTempIds())) {
                continue;
            }
            // 不包含参数范围内的参数勾稽规则
            if (Sets.intersection(temIds, examineDto.getDisTempIds().stream().collect(Collectors.toSet())).size() <= 0) {
                continue;
            }

            // Collects variables from two sources: range conditions marked as variables
            // (collectVarScope) and variable members found in quoted formula segments
            // (mapDimVarNums).
            for (Map.Entry<String, List<MemberCondition>> e : examineDto.getVarConditions().entrySet()) {
                vars.addAll(e.getValue().stream().map(x->x.getNumber()).collect(Collectors.toSet()));
            }
            // 公式中的变量
            if (examineDto.getFormulaVar() != null) {
                for (Map.Entry<String, Set<String>> entry : examineDto.getFormulaVar().entrySet()) {
                    vars.addAll(entry.getValue());
                }
            }

        }
        return vars;
    }

    /**
     * 指定模板方案获取相关的变量
     *
     * @param modelId 体系ID
     * @param temIds  模板方案ID
     * @return 变量编码
     */
    public Map<String, Set<String>> getExamineVarMap(Long modelId, Set<Long> temIds) {
        // Same selection as listExamineVarInfos, but keeps variables grouped by dimension number.
        // Any exception is logged, and the map built so far is returned instead of failing.
        Map<String, Set<String>> map = new HashMap<>(16);
        try {
            List<ExamineDto> examineDtos = listExamineFromLocalCache(modelId).getExamineDtoList();
            if (CollectionUtils.isEmpty(examineDtos) || CollectionUtils.isEmpty(temIds)) {
                return map;
            }
            for (ExamineDto examineDto : examineDtos) {
                // 分发范围不存在
                if ((examineDto.getDisTempIds() == null || org.apache.commons.collections4.CollectionUtils.isEmpty(examineDto.getDisTempIds()))
                        // 不包含参数范围内的参数勾稽规则
                        || temIds.stream().noneMatch(examineDto.getDisTempIds()::contains)) {
                    continue;
                }

                for (Map.Entry<String, List<MemberCondition>> e : examineDto.getVarConditions().entrySet()) {
                    // computeIfAbsent lets several rules add to one dimension's set; duplicates
                    // collapse in the set.
                    Set<String> vars = map.computeIfAbsent(e.getKey(), e1 -> new HashSet<>(16));
                    vars.addAll(e.getValue().stream().map(x->x.getNumber()).collect(Collectors.toSet()));
                }
                // 公式中的变量
                for (Map.Entry<String, Set<String>> entry : examineDto.getFormulaVar().entrySet()) {
                    Set<String> vars = map.computeIfAbsent(entry.getKey(), e1 -> new HashSet<>(16));
                    vars.addAll(entry.getValue());
                }

            }
        } catch (Exception e) {
            log.error("examine var is error", e);
        }
        return map;
    }



    /**
     * Category JSON key; clearExamineGroupCache removes it together with the rule version.
     */
    private String getExamineGroupCacheKey(Long modelId){
        return CACHE_EXAMINEGROUP_KEY+modelId +"v2";
    }

    /**
     * Rule version key read by getVersionFromRedis and removed by clearExamineCache.
     */
    private String getExamineCacheKey(Long modelId){
        return CACHE_EXAMINE_KEY+modelId +"v3";
    }

    /**
     * Categories feed rule scopes in listExamineFromDB, so dropping them also has to drop the rule
     * cache, or rules would keep stale category ranges.
     */
    public void clearExamineGroupCache(Long modelId){
        CacheServiceHelper.remove(getExamineGroupCacheKey(modelId));
        clearExamineCache(modelId);
    }

    /**
     * Removes the shared version and this node's entry. Other nodes detect the change on their
     * next listExamineFromLocalCache call through the version mismatch.
     */
    public void clearExamineCache(Long modelId){
        if (modelId == null) {
            return;
        }
        Cache.get().remove(getExamineCacheKey(modelId));
        caches.invalidate(modelId);
    }


    /**
     * 根据模型获取勾稽规则
     * @param modelId
     * @param examineId
     * @return
     */
    public ExamineDto getExamineFromCache(Long modelId,Long examineId) {
        // Reads from the local context, so only status "1" rules of this model can be found.
        // Whatever getExamineById returns for an unknown id is passed through.
        ExamineCache examineCache = getInstance().listExamineFromLocalCache(modelId).getExamineCache();
        return examineCache.getExamineById(examineId);


    }



    /**
     * @param modelId   模型
     * @param status    空查全部，有状态查单个
     * @param ids       can null
     * @return
     */
    public List<ExamineDto> listExamineFromDB(Long modelId, String status, Set<Long> ids){
        // The filter always restricts to the model. Status and id filters are added only when
        // given, so a null or empty status and null or empty ids mean all rules of the model.
        QFilter qFilter = new QFilter("model","=",modelId);

        if (org.apache.commons.lang.StringUtils.isNotEmpty(status)){
            qFilter.and("status","=",status);
        }
        if (ids != null && !ids.isEmpty()) {//勾稽条件id(非空数组[long])
            qFilter.and("id", "in", ids);
        }


        // Model and member-property caches are fetched once and reused for every rule's range
        // parsing below.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache =  MemberPropCacheService.getOrCreate(modelId);

        // Categories come from the shared cache (or the database) and are indexed by id.
        // Collectors.toMap requires category ids to be unique.
        List<ExamineGroup> examineGroups = listExamineGroupFromRedis(modelId);
        Map<Long, ExamineGroup> examineGroupMap = examineGroups.stream().collect(Collectors.toMap(ExamineGroup::getId, v -> v));


        // Insertion order keeps the load order, and the id key lets the template steps below
        // attach data per rule.
        Map<Long, ExamineDto> examineDtoMap = new LinkedHashMap<>(16);

        String tempSql = "id, name,number, rangediminfo, formula, failoverval,checkinfluence,group,mutigroup.fbasedataid_id,failoverway,maindimension,model.id,explain,formulaextend";
        // Only these columns are loaded, so any property read below must appear in this list.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_examine", tempSql, qFilter.toArray());
        for (DynamicObject dynamicObject : objectDynamicObjectMap.values()){
            ExamineDto obj = new ExamineDto();
            obj.setId(dynamicObject.getLong("id"));
            obj.setModelId(dynamicObject.getLong("model.id"));
            obj.setNumber(dynamicObject.getString("number"));
            log.info("正在处理勾稽关系："+obj.getNumber());
            obj.setName(dynamicObject.getString("name"));
            obj.setExamineCheckTypeEnum(ExamineCheckTypeEnum.getEnumsByValue(dynamicObject.getString("failoverway")));
            obj.setFormulaStr(dynamicObject.getString("formula"));

            String mainDimension = dynamicObject.getString("maindimension");
            if (org.apache.commons.lang.StringUtils.isNotEmpty(mainDimension)){
                // The stored value must contain '-', and the segment after the first '-' is kept.
                // For example "x-Entity" gives "Entity". A blank value defaults to the Account
                // dimension.
                String[] split = mainDimension.split("-");
                obj.setMainDimension(split[1]);
            }else{
                obj.setMainDimension(SysDimensionEnum.Account.getNumber());
            }

            String formulaextend = dynamicObject.getString("formulaextend");
            if (org.apache.commons.lang.StringUtils.isNotEmpty(formulaextend)) {
                // Optional JSON list of formula extensions; left unset when the column is empty.
                List<ExamineFormulaExtend> examineFormulaExtends = JsonUtils.readValue(formulaextend, new TypeReference<List<ExamineFormulaExtend>>() {});
                obj.setExamineFormulaExtends(examineFormulaExtends);
            }

            obj.setExplain(dynamicObject.getString("explain"));

            // The stored tolerance text must parse as a decimal, or BigDecimal throws and the
            // whole load fails.
            obj.setTolerance(new BigDecimal(dynamicObject.getString("failoverval")));
            obj.setExamineBehaviorEnum(ExamineBehaviorEnum.getEnumsByValue(dynamicObject.getString("checkinfluence")));
            // The rule's category ids: the single group plus the multi-group entries. They drive
            // the business-model choice, scope merging and the variable and exclusion lists.
            Set<Long> groupIds = getGroupIds(dynamicObject);
            // Chooses the business model from the first of the rule's categories found in the map,
            // or 0 when there is none. The choice affects how the range is expanded below.
            Long bizModelId = getBizModelIdByGroup(groupIds, examineGroupMap);

            Map<String, List<MemberCondition>> parseDimRangeMap = null;
            Map<String, Set<String>> rangeDimInfo;
            try {
                // A range that cannot be parsed stops the whole load with a message asking the
                // user to upgrade the rule.
                parseDimRangeMap = ObjectSerialUtil.parseObject(dynamicObject.getString("rangediminfo"), new com.alibaba.fastjson.TypeReference<Map<String, List<MemberCondition>>>() {}, new Feature[0]);
            } catch (Exception e) {
                log.error("parseExamineRange is error", e);
                throw new KDBizException(ResManager.loadKDString("勾稽关系维度范围解析失败，请前往勾稽关系列表升级勾稽关系。", "ExamineServiceImpl_0", "epm-eb-formplugin"));
            }
            try {
                // Expands the parsed conditions into member numbers per dimension. A failure names
                // the rule number in the thrown message.
                rangeDimInfo = ExamineUtils.parseDimRangeStrToMap(parseDimRangeMap, memberPropCache, modelCache, bizModelId);

            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("勾稽关系【%1】范围解析异常，请检查或者删除重写。", "ExamineServiceImpl_1", "epm-eb-formplugin", obj.getNumber()));
            }
            // Adds each category's expanded members into the rule's own scope map in place. The
            // rule's effective scope is the union of its range and all its categories' ranges.
            for (Long id : groupIds) {
                ExamineGroup examineGroup = examineGroupMap.get(id);
                if (examineGroup != null) {
                    Map<String, Set<String>> dimMemberRangeMap =  examineGroup.getDimMemberRangeMap();
                    appendInRange(rangeDimInfo, dimMemberRangeMap);
                }
            }
            obj.setScopes(rangeDimInfo);

            // Variables are read from the raw formula text, independently of the range conditions.
            Map<String, Set<String>>  dimMapMembNums = mapDimVarNums(obj.getFormulaStr());
            obj.setFormulaVar(dimMapMembNums);

            // Variable and exclusion conditions come from both the rule's own parsed range and its
            // categories' ranges.
            Map<String, List<MemberCondition>> varScope = collectVarScope(parseDimRangeMap, examineGroupMap, groupIds);
            obj.setVarConditions(varScope);

            // 排除成员范围
            Map<String, List<MemberCondition>> removeScope = collectRemoveScope(parseDimRangeMap, examineGroupMap, groupIds);
            obj.setRemoveConditions(removeScope);

            // When the main dimension is not Account, the rule must name Account members in its
            // scope, and all of them must share one dataset.
            if(!SysDimensionEnum.Account.getNumber().equals(obj.getMainDimension())){
                Set<String> accountNumbers = rangeDimInfo.get(SysDimensionEnum.Account.getNumber());
                if(org.apache.commons.collections4.CollectionUtils.isEmpty(accountNumbers)){
                    log.info("勾稽关系脏数据，编码："+obj.getNumber());
                    // A rule with no Account scope is logged and left out of the result rather
                    // than failing the load.
                    continue;
                }else{
                    Long datasetIdLong = null;
                    // All Account members must share one dataset. For example, A1 and A2 both in
                    // dataset 10 give datasetId 10, while adding A3 from dataset 11 throws.
                    // getMember must find every number, or getDatasetId fails on null.
                    for(String accountNumber : accountNumbers){
                        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
                        Long itemDatasetIdLong = accountMember.getDatasetId();
                        if(datasetIdLong==null){
                            datasetIdLong = itemDatasetIdLong;
                        }else{
                            if(!datasetIdLong.equals(itemDatasetIdLong)){
                                throw new KDBizException(ResManager.loadResFormat("勾稽关系:%1,检查范围中‘科目’的所有成员需要同属于一个数据集，请检查","EbExamineEditPlugin_68","epm-eb-formplugin",obj.getNumber()));
                            }
                        }
                    }
                    obj.setDatasetId(datasetIdLong);
                }

            }


            examineDtoMap.put(obj.getId(),obj);

        }


        //1 add disTemplate
        Map<Long, Set<Long>> examineDisTemplate = getExamineDisTemplate(examineDtoMap.keySet(), "t_eb_examine_temp");
        examineDisTemplate.forEach((k, v) -> {
            ExamineDto examineDto = examineDtoMap.get(k);
            examineDto.setDisTempIds(Lists.newArrayList(v));
        });


        //2 add ApplyTemplate
        Map<Long, Set<Long>> examineApplyTemplate = getExamineDisTemplate(examineDtoMap.keySet(), "t_eb_examine_applytemp");
        examineApplyTemplate.forEach((k, v) -> {
            ExamineDto examineDto = examineDtoMap.get(k);
            examineDto.setApplyTempIds(Lists.newArrayList(v));
        });


        // Returned as a new mutable list in load order.
        return Lists.newArrayList( examineDtoMap.values());
    }



    /**
     * Scans the formula for text between double quotes and returns, per dimension, the member
     * numbers that TemplateVarCommonUtil.checkIsVar accepts. A null formula throws.
     */
    public Map<String,Set<String>> mapDimVarNums(String formulaStr) {
        List<String> membInfoStrList = new ArrayList<>(16);
        char[] chars = formulaStr.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formulaStr.length(); i++) {
            //获取""中的内容
            if (chars[i] == '"'){
                // Starts after the opening quote and stops on the closing one; the outer i++ then
                // steps past it. An unclosed quote collects text up to the end of the formula.
                i = i+1;
                for (;i<formulaStr.length();i++){
                    if (chars[i] != '"'){
                        sb.append(chars[i]);
                    }else{
                        break;
                    }
                }
                // sb is reset after each segment so segments never run together. Empty quotes add
                // an empty segment.
                membInfoStrList.add(sb.toString());
                sb.setLength(0);
            }
        }

        Map<String,Set<String>>  dimMapMembNums = new HashMap<>(16);
        Set<String> membNums =null;
        for (String membInfoStr : membInfoStrList) {
            ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
            // A segment holding '#' uses the report form "x|templateId#dims". Otherwise the whole
            // segment is the dimension list.
            String[] split = membInfoStr.split("#");
            String[] dimGroups;
            if (split.length>1) {
                // Report格式
                examineFormulaInfo.setTemplateId(Long.parseLong(split[0].split("\\|")[1]));
                dimGroups = split[1].split(",");
            } else {
                // E_Report格式
                dimGroups = split[0].split(",");
            }

            // Each comma-separated item is "dimension|member". For example, Entity|E01 is checked
            // as member E01 of dimension Entity. An item without '|' throws on the [1] index.
            for (String dimInfo : dimGroups) {
                // dimInfo = EntryTable|19
                if(dimInfo.indexOf("dataset")<=-1){
                    String dimNum = dimInfo.split("\\|")[0];
                    String membNum = dimInfo.split("\\|")[1];
                    // Only members accepted by checkIsVar are recorded, grouped in a set per
                    // dimension.
                    if(TemplateVarCommonUtil.checkIsVar(membNum,dimNum)){
                        membNums = dimMapMembNums.get(dimNum);
                        if (membNums == null){
                            membNums = new HashSet<>(16);
                            membNums.add(membNum);
                            dimMapMembNums.put(dimNum, membNums);
                        }else{
                            membNums.add(membNum);
                        }

                    }
                }

            }
        }
        return dimMapMembNums;
    }

    /**
     * Returns, per dimension, the conditions whose number checkIsVar accepts, from the rule's
     * range and then each category's range. A list keeps duplicates when the same condition
     * appears in several sources.
     */
    private Map<String, List<MemberCondition>> collectVarScope(Map<String, List<MemberCondition>> parseDimRangeMap, Map<Long, ExamineGroup> examineGroupMap, Set<Long> groupIds) {
        Map<String, List<MemberCondition>> res = Maps.newHashMapWithExpectedSize(1);

        // A null parsed range, or null groups or map, simply contributes nothing.
        if (parseDimRangeMap != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
                String dimNumber = entry.getKey();
                for (MemberCondition memberCondition : entry.getValue()) {
                    if(TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)){
                        res.computeIfAbsent(entry.getKey(), v -> new ArrayList<>(4)).add(memberCondition);
                    }
                }
            }
        }
        if (groupIds != null && examineGroupMap != null) {
            for (Long groupId : groupIds) {
                ExamineGroup examineGroup = examineGroupMap.get(groupId);
                if (examineGroup != null && examineGroup.getDimMemberRangeInfo() != null) {
                    Map<String, List<MemberCondition>> dimMemberRangeInfo = examineGroup.getDimMemberRangeInfo();

                    for (Map.Entry<String, List<MemberCondition>> entry : dimMemberRangeInfo.entrySet()) {
                        String dimNumber = entry.getKey();
                        for (MemberCondition memberCondition : entry.getValue()) {
                            if(TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)){
                                res.computeIfAbsent(entry.getKey(), v -> new ArrayList<>(4)).add(memberCondition);
                            }
                        }
                    }

                }
            }
        }
        return res;
    }

    /**
     * Same traversal as collectVarScope, but keeps conditions whose removal flag is TRUE. A null
     * flag counts as not removed.
     */
    private Map<String, List<MemberCondition>> collectRemoveScope(Map<String, List<MemberCondition>> parseDimRangeMap, Map<Long, ExamineGroup> examineGroupMap, Set<Long> groupIds) {
        Map<String, List<MemberCondition>> res = Maps.newHashMapWithExpectedSize(1);

        if (parseDimRangeMap != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
                String dimNumber = entry.getKey();
                for (MemberCondition memberCondition : entry.getValue()) {
                    if (memberCondition.getRemoveBoolean()!=null&& memberCondition.getRemoveBoolean().equals(Boolean.TRUE)) {
                        res.computeIfAbsent(dimNumber, v -> new ArrayList<>(4)).add(memberCondition);
                    }
                }
            }
        }
        if (groupIds != null && examineGroupMap != null) {
            for (Long groupId : groupIds) {
                ExamineGroup examineGroup = examineGroupMap.get(groupId);
                if (examineGroup != null && examineGroup.getDimMemberRangeInfo() != null) {
                    Map<String, List<MemberCondition>> dimMemberRangeInfo = examineGroup.getDimMemberRangeInfo();

                    for (Map.Entry<String, List<MemberCondition>> entry : dimMemberRangeInfo.entrySet()) {
                        String dimNumber = entry.getKey();
                        for (MemberCondition memberCondition : entry.getValue()) {
                            if (memberCondition.getRemoveBoolean()!=null && memberCondition.getRemoveBoolean().equals(Boolean.TRUE)) {
                                res.computeIfAbsent(dimNumber, v -> new ArrayList<>(4)).add(memberCondition);
                            }
                        }
                    }

                }
            }
        }
        return res;
    }

    /**
     * 获取规则组
     * @param dynamicObject
     * @return
     */
    private Set<Long> getGroupIds(DynamicObject dynamicObject) {
        // A HashSet removes a group id that appears both as the main group and in the multi-group
        // list. The main group is added only when IDUtils treats its id as non-empty.
        Set<Long> groupIds = Sets.newHashSetWithExpectedSize(10);
        Long groupId = dynamicObject.getLong("group.id");
        DynamicObjectCollection mutiGroup = dynamicObject.getDynamicObjectCollection("mutigroup");
        if (IDUtils.isNotEmptyLong(groupId)) {
            groupIds.add(groupId);
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(mutiGroup)) {
            for (DynamicObject object : mutiGroup) {
                groupIds.add(object.getLong("fbasedataid_id"));
            }
        }

        return groupIds;
    }

    /**
     * Unions each category dimension's members into the rule's scope, creating the set when the
     * dimension is new. For example, {Entity:[E1]} merged with {Entity:[E2], Account:[A1]} gives
     * {Entity:[E1,E2], Account:[A1]}.
     */
    private void appendInRange(Map<String, Set<String>> rangeDimInfo, Map<String, Set<String>> dimMemberRangeMap) {

        for (Map.Entry<String, Set<String>> entry : dimMemberRangeMap.entrySet()) {
            rangeDimInfo.computeIfAbsent(entry.getKey(), v->new HashSet<>(entry.getValue().size())).addAll(entry.getValue());
        }
    }


    /**
     * 根据模型获取勾稽分类 先从 redis中取，再解析获取
     * @param modelId
     * @return
     */
    public List<ExamineGroup> listExamineGroupFromRedis(Long modelId) {
        // Reads the categories as JSON from the shared cache; a blank value means not cached.
        String json = CacheServiceHelper.get(getExamineGroupCacheKey(modelId), String.class);
        List<ExamineGroup> examineDtos;
        if (org.apache.commons.lang.StringUtils.isBlank(json)) {
            examineDtos = listExamineGroupFromDB(modelId);
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(examineDtos)) {
                // Only a non-empty list is written back, so a model without categories goes to the
                // database on every call.
                CacheServiceHelper.put(getExamineGroupCacheKey(modelId), JsonUtils.getJsonString(examineDtos));
            }

        } else {
            log.info("规则命中缓存");
            // When the cached JSON cannot be read, categories are reloaded from the database
            // without overwriting the cache entry.
            try {
                examineDtos = JsonUtils.readValue(json, new TypeReference<List<ExamineGroup>>() {});
            }catch (Exception e){
                log.warn("序列化失败，从DB里再取一次", e);
                examineDtos = listExamineGroupFromDB(modelId);
            }
        }
        return examineDtos;
    }

    /**
     * 根据id集合列出勾稽分类
     * @param modelId
     * @param ids
     * @return
     */
    public Set<ExamineGroup> listExamineGroupByIds(Long modelId, Set<Long> ids){
        // Keeps only categories whose id is in ids; ids must not be null.
        List<ExamineGroup> examineGroups = listExamineGroupFromRedis(modelId);
        return examineGroups.stream().filter(x->ids.contains(x.getId())).collect(Collectors.toSet());

    }


    /**
     * 根据模型获取勾稽分类
     * @param modelId
     * @return
     */
    private List<ExamineGroup> listExamineGroupFromDB(Long modelId) {

        // Loads each category with its entry rows; each row holds a dimension number and that
        // dimension's member-scope JSON.
        String tempSql = "id,name,code,model.id,businessmodel.id,parent.id,rangediminfo,entryentity.memberscopejson,entryentity.dimnumber";

        DynamicObject[] examineGroupObjects = BusinessDataServiceHelper.load("eb_examinecategory",
                tempSql, new QFilter("model", "=", modelId).toArray());

        // Returns an empty mutable list when the model has no categories.
        if (examineGroupObjects == null || examineGroupObjects.length == 0) {
            return new ArrayList<>(0);
        }
        List<ExamineGroup> examineGroups = new ArrayList<>(examineGroupObjects.length);

        // The property cache is keyed by the model object's id taken from the model cache.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache =  MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());

        for (DynamicObject examineGroupObject : examineGroupObjects) {

            ExamineGroup examineGroup = new ExamineGroup();
            examineGroups.add(examineGroup);

            examineGroup.setId(examineGroupObject.getLong("id"));
            examineGroup.setNumber(examineGroupObject.getString("code"));
            examineGroup.setName(examineGroupObject.getString("name"));
            examineGroup.setModelId(examineGroupObject.getLong("model.id"));
            examineGroup.setParentId(examineGroupObject.getLong("parent.id"));
            examineGroup.setBizModelId(examineGroupObject.getLong("businessmodel.id"));
            examineGroup.setDimMemberRangeInfoStr(examineGroupObject.getString("rangediminfo"));

            // A later entry row with the same dimension replaces an earlier one. Rows with blank
            // JSON or an empty parsed list are skipped.
            Map<String, List<MemberCondition>> dimMemberRangeInfo = new LinkedHashMap<>(16);
            examineGroup.setDimMemberRangeInfo(dimMemberRangeInfo);
            DynamicObjectCollection entryEntity = examineGroupObject.getDynamicObjectCollection("entryentity");
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(entryEntity)) {
                for (DynamicObject object : entryEntity) {
                    String memberScopeJson = object.getString("memberscopejson");
                    String dimNumber = object.getString("dimnumber");
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(memberScopeJson)) {
                        List<MemberCondition> members = ObjectSerialUtil.parseObject(memberScopeJson, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {}, new Feature[0]);
                        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(members)) {
                            dimMemberRangeInfo.put(dimNumber, members);
                        }
                    }
                }
            }

            // Fills the expanded member map that listExamineFromDB merges into rule scopes through
            // appendInRange.
            setExamineGroupRange(modelCache, memberPropCache, examineGroup);

        }

        return examineGroups;
    }

    /**
     * Expands each dimension's conditions into a set of member numbers and stores the
     * per-dimension map on the category.
     */
    private void setExamineGroupRange(IModelCacheHelper modelCache, MemberPropCache memberPropCache, ExamineGroup examineGroup) {
        Map<String, Set<String>> dimMemberRangeMap = new LinkedHashMap<>(16);
        Map<String, List<MemberCondition>> dimMemberRangeInfo = examineGroup.getDimMemberRangeInfo();

        // The model parameter BG046 is read once per category and passed to every expansion.
        String examinePropRelation = ParamQueryServiceHelper.getString(modelCache.getModelobj().getId(), ParamEnum.BG046);

        for (Map.Entry<String, List<MemberCondition>> entry : dimMemberRangeInfo.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = AnalyzeRangeUtils.analyzeMemberConditionToMember2(dimNumber, entry.getValue(), examinePropRelation, modelCache, memberPropCache, null,false);
            dimMemberRangeMap.put(entry.getKey(), members);
        }

        examineGroup.setDimMemberRangeMap(dimMemberRangeMap);
    }


    /**
     * 获取指定勾稽规则的分发模板
     * @param examineIds
     * @param tabName  t_eb_examine_temp or t_eb_examine_applytemp
     * @return
     */
    public Map<Long, Set<Long>> getExamineDisTemplate(Collection<Long> examineIds, String tabName) {
        // Maps each rule id to the template ids found in tabName, keeping row order within each
        // set. Empty input returns an immutable empty map.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> returnCollection = Maps.newHashMapWithExpectedSize(examineIds.size());

        // The ids go in as bound parameters, one placeholder each; the table name is joined into
        // the SQL text.
        String tempSql = "select fid,fbasedataid from " + tabName + " where fid in (" + SqlBatchUtils.getBatchParamsSql(examineIds.size()) + ") ";
        try (DataSet dataSet = DB.queryDataSet("query-examine-check-ref-report", BgBaseConstant.epm, tempSql, examineIds.toArray())) {
            for (Row row : dataSet) {
                Long examineId = row.getLong("fid");
                Long templateId = row.getLong("fbasedataid");
                // Rule ids with no rows get no key at all.
                returnCollection.computeIfAbsent(examineId, v -> Sets.newLinkedHashSet()).add(templateId);
            }
        }
        return returnCollection;
    }




    /**
     * Maps rule numbers to their remark colour for one model. Numbers without a stored rule are
     * absent from the result.
     */
    public Map<String,String> getExamineSignColor(Set<String> examineNumbers,Long modelId){
        Map<String,String> examineSignColor = new HashMap<>(examineNumbers.size());
        // Returns the empty map when there are no numbers or the model id is empty.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineNumbers) || IDUtils.isEmptyLong(modelId)){
            return examineSignColor;
        }
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("number","in",examineNumbers);
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_examine", "remarkcolor,number", qFilter.toArray());
        if (objects==null || objects.size()<=0){
            return examineSignColor;
        }
        for (DynamicObject object : objects) {
            examineSignColor.put(object.getString("number"),object.getString("remarkcolor"));
        }
        return examineSignColor;
    }


    /**
     * Single-id form of the set check below.
     */
    public boolean existDimMemberScope(Long examineCatalogId){
        Set<Long> examineCatalogIds = new HashSet<>(1);
        examineCatalogIds.add(examineCatalogId);
        return existDimMemberScope(examineCatalogIds);
    }

    /**
     * True when at least one of the given categories has a non-blank rangediminfo. Empty input or
     * a null query result gives false.
     */
    public boolean existDimMemberScope(Set<Long> examineCatalogIds){
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineCatalogIds)){
            return false;
        }
        QFilter qFilter  = new QFilter("id","in",examineCatalogIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_examinecategory", "id,rangediminfo", qFilter.toArray());
        if (query==null){
            return false;
        }


        return query.stream().anyMatch(x-> org.apache.commons.lang.StringUtils.isNotBlank(x.getString("rangediminfo")));
    }

    /**
     * Returns true when at least one category names examineCatalogId as its parent.
     */
    public boolean isLeaf(Long examineCatalogId){
        QFilter qFilter = new QFilter("parent","=",examineCatalogId);
        return QueryServiceHelper.exists("eb_examinecategory", qFilter.toArray());
    }

    /**
     * 判断维度是否有成员范围
     * @param examineCatalogIds
     */
    public Set<String> getHasMemberScopeDim(Set<Long> examineCatalogIds){
        // Collects the dimension numbers that have a non-blank member-scope JSON in any of the
        // given categories.
        Set<String> hasMemberScopeDim = new HashSet<>(16);
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineCatalogIds)) {
            return hasMemberScopeDim;
        }
        // The ids are joined with commas directly into the SQL text rather than bound as
        // parameters.
        String sql = "select fmemberscope,fdimnumber from t_eb_examine_memberscope where  fid in ("+org.apache.commons.lang.StringUtils.join(examineCatalogIds,",") +");";
        try (DataSet ds = DB.queryDataSet("getHasMemberScopeDim", DBRoute.of("epm"), sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String memberScopeJson = row.getString("fmemberscope");
                if (org.apache.commons.lang.StringUtils.isNotBlank(memberScopeJson)) {
                    hasMemberScopeDim.add(row.getString("fdimnumber"));
                }
            }
        }

        return hasMemberScopeDim;
    }

    /**
     * 获取勾稽分组维度成员范围，无范围返回空
     * @param examineCatalogIds
     */
    public Map<Long, Map<String, String>> getExamineGroupDimMemberScope(Set<Long> examineCatalogIds){
        // Returns category id → dimension number → display text of its member conditions.
        // Categories or dimensions with blank or empty scopes are left out.
        Map<Long, Map<String, String>> examineGroupDimMemberScope = new HashMap<>(16);
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineCatalogIds)) {
            return examineGroupDimMemberScope;
        }
        String sql = "select fid,fmemberscope,fdimnumber from t_eb_examine_memberscope where  fid in ("+org.apache.commons.lang.StringUtils.join(examineCatalogIds,",") +");";
        try (DataSet ds = DB.queryDataSet("getExamineGroupDimMemberScope", DBRoute.of("epm"), sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long examineCatalogId = row.getLong("fid");
                String dimNumber = row.getString("fdimnumber");
                String memberScopeJson = row.getString("fmemberscope");
                if (org.apache.commons.lang.StringUtils.isNotBlank(memberScopeJson)) {
                    List<MemberCondition> members = ObjectSerialUtil.parseObject(memberScopeJson, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {}, new Feature[0]);
                    if (members.size()>0){
                        Map<String, String> dimMemberScope = examineGroupDimMemberScope.computeIfAbsent(examineCatalogId, e -> new LinkedHashMap<>(16));
                        // The list's toString text with its outer brackets removed; for example
                        // "[a, b]" becomes "a, b".
                        String memberScopeShow = members.toString();
                        dimMemberScope.put(dimNumber,memberScopeShow.substring(1,memberScopeShow.length()-1));
                    }
                }
            }
        }

        return examineGroupDimMemberScope;
    }


    /**
     * 复制勾稽方案
     *
     * @param ids   方案id集合
     */
    public void copyExamine(Set<Long> ids,Long modelId) {
        // Each rule is copied by getCopyScheme; an id that fails throws before anything is saved.
        List<DynamicObject> copySchemes = new ArrayList<>(16);

        for (Object id : ids) {
            DynamicObject copyScheme = getCopyScheme(id,modelId);
            copySchemes.add(copyScheme);
        }

        // All copies are saved in one call.
        SaveServiceHelper.save(copySchemes.toArray(new DynamicObject[0]));
        // Clearing the cache afterwards makes the copies visible once a status change brings them
        // into the status "1" set.
        clearExamineCache(modelId);
    }


    //获取复制方案对象
    public DynamicObject getCopyScheme(Object id,Long modelId) {
        // Rejects null or zero ids, and ids that load no rule, with the same message.
        Long pkId = ConvertUtils.toLong(id);
        if (pkId == null || pkId == 0) {
            throw new KDBizException(ResManager.loadKDString("获取勾稽关系信息失败。","ExamineListPlugin_35","epm-eb-formplugin"));
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, "eb_examine");
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取勾稽关系信息失败。","ExamineListPlugin_35","epm-eb-formplugin"));
        }
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_examine");
        // Number and name are excluded from the field copy because they get a suffixed value
        // below.
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");

        DynamicObjectUtils.copy(scheme, scheme_copy, ignoreKeys);
        // A new global id replaces the copied one, so the save inserts a new rule instead of
        // overwriting the source.
        long schemeId = DB.genGlobalLongId();
        //编码
        String number = scheme.getString("number");
        // The same copy index is appended to both number and name, and the results are cut to 50
        // and 80 characters.
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number,"eb_examine",modelId);
        String number_copy = number+indexStr;
        if (number_copy.length() > 50) {
            number_copy = number_copy.substring(0, 50);
        }
        //名称
        String name_copy = scheme.getString("name")+indexStr;
        if (name_copy.length() > 80) {
            name_copy = name_copy.substring(0, 80);
        }
        scheme_copy.set("number", number_copy);
        scheme_copy.set("name", name_copy);

        scheme_copy.set("id", schemeId);
        // Copies start with status "0", so initCache, which loads only status "1", leaves them
        // out.
        scheme_copy.set("status", "0");

        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        scheme_copy.set("creater", userId);
        scheme_copy.set("modifier", userId);
        scheme_copy.set("createdate", now);
        scheme_copy.set("modifydate", now);

        // Sync fields are reset only when the entity defines them, so copies do not inherit the
        // source's sync state.
        if (scheme_copy.containsProperty("syncstatus")){
            scheme_copy.set("syncstatus","");
        }
        if (scheme_copy.containsProperty("syncdate")){
            scheme_copy.set("syncdate", null);
        }
        if (scheme_copy.containsProperty("syncmainnumber")){
            scheme_copy.set("syncmainnumber","");
        }
        return scheme_copy;
    }



    /**
     * Template id → name for the model. A null load returns an empty map.
     */
    public Map<Long,String> getTemplateInfoMap(Long model){
        DynamicObject[] templateInfo = BusinessDataServiceHelper.load("eb_templateentity", "id,name", new QFilter("model", "=", model).toArray());
        if (templateInfo==null){
            return new LinkedHashMap<>(16);
        }
        // Collectors.toMap throws on a null name and on duplicate ids.
        return Arrays.asList(templateInfo).stream().collect(Collectors.toMap(x->x.getLong("id"), x->x.getString("name")));
    }

    /**
     * 根据分类业务体系获取勾稽业务体系
     * @param groupIds
     * @param examineGroupMap
     * @return
     */
    private Long getBizModelIdByGroup(Set<Long> groupIds, Map<Long, ExamineGroup> examineGroupMap) {
        // Iterates the rule's group set, whose order is unspecified, and returns the business
        // model of the first group found in the map.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(groupIds)) {
            if (examineGroupMap != null && examineGroupMap.size() > 0) {
                for (Long groupId : groupIds) {
                    ExamineGroup examineGroup = examineGroupMap.get(groupId);
                    if (examineGroup != null) {
                        return examineGroup.getBizModelId();
                    }
                }
            }

        }
        // 0 means no category matched; listExamineFromDB passes it on to range parsing as the
        // business model.
        return 0L;
    }



}
