/*
 * Copies budget data from a source model to a target model according to an upload scheme that
 * pairs source and target dimensions, optionally with member-mapping tables. executeUpload first
 * moves missing dimension members into the target and saves a log row with status 3. It then
 * deletes the target cells the upload will replace, reads source cells per dataset and per entity
 * chunk, and maps and saves them in batches on a thread pool. checkCover builds the same target
 * ranges as the delete but only reports whether any cell exists. A per-call ModelUploadContext
 * carries both model caches, the scheme rows and the loaded mapping tables between the helpers.
 */
package kd.epm.eb.business.dataupload;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.entity.DatasetMapperGroup;
import kd.epm.eb.business.dataupload.entity.ModeluploadMapperInfo;
import kd.epm.eb.business.dataupload.entity.ModeluploadMemberMapper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Singleton with no instance fields; all per-run data lives in the ModelUploadContext each public
 * call creates, so concurrent runs share only the static pool.
 */
public class ModelUploadService {
    private static final Log log = LogFactory.getLog(ModelUploadService.class);
    /**
     * Holder class: the instance is created when getInstance first touches InnerClass, and JVM
     * class initialisation makes that happen once even under concurrent first calls.
     */
    private static class InnerClass {
        private static ModelUploadService instance = new ModelUploadService();
    }
    public static ModelUploadService getInstance(){
        return InnerClass.instance;
    }

    private ModelUploadService(){
    }

    /**
     * Shared by every upload in the JVM: 16 core and 16 maximum threads with an unbounded queue,
     * so submitted batches never get rejected for capacity and simply wait in the queue.
     */
    public static final EBThreadPoolExecutor pool = new EBThreadPoolExecutor(16, 16,
            50, TimeUnit.SECONDS,  new LinkedBlockingQueue<>());

    /**
     * Number of rows read before a batch is handed to the pool, default 100000, overridable with
     * the system property; a non-numeric value makes parseInt throw during class initialisation.
     */
    private static final int QUERY_COUNT = Integer.parseInt(System.getProperty("eb_modelupload_query_count", "100000"));

    /**
     * Number of entity members per source sub-query, default 1; Lists.partition throws for a size
     * of 0 or less.
     */
    private static final int ORG_SIZE =  Integer.parseInt(System.getProperty("eb_modelupload_org_size", "1"));

    /**
     * Threshold of busy pool threads above which executeUpload waits before starting the next
     * sub-query.
     */
    private static final int ACTIVE_COUNT = 8;

    //覆盖校验：目标是否已有会被覆盖的数据
    public boolean checkCover(Long id,Map<String, String> pageParamMap) {
        // Returns true as soon as any target cell exists inside the range an upload with these
        // page parameters would overwrite. tarVersion is one version number; org and bp are
        // comma-separated member numbers and must be non-null, because StringUtils.split returns
        // null for null and Arrays.asList then throws NullPointerException.
        String tarVersion = pageParamMap.get("tarVersion");
        String org1 = pageParamMap.get("org");
        String bp = pageParamMap.get("bp");

        // The scheme row supplies both business models, both models and the dimension-mapping
        // rows; the cache helpers are keyed by model id, not business-model id.
        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");

        DynamicObject srcmodel = modelUpload.getDynamicObject("srcmodel");
        DynamicObject srcbiz = modelUpload.getDynamicObject("srcbiz");
        DynamicObject tarbiz = modelUpload.getDynamicObject("tarbiz");
        DynamicObject tarmodel = modelUpload.getDynamicObject("tarmodel");
        long srcModelId = srcmodel.getLong("id");
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        long tarModelId = tarmodel.getLong("id");
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
        // The context must hold srcbiz, tarbiz and dimmapentity before initMembermapperMap and the
        // member-map builders run, since all of them read these.
        ModelUploadContext ctx = new ModelUploadContext(srcModelCache,tarModelCache);

        ctx.setSrcbiz(srcbiz);
        ctx.setTarbiz(tarbiz);
        DynamicObjectCollection dimmapentity = modelUpload.getDynamicObjectCollection("dimmapentity");
        ctx.setDimmapentity(dimmapentity);
        //成员映射
        initMembermapperMap(ctx);
        //目标所有维度成员
        Map<String, List<Member>> tarDimMemberMap = getTarDimMemberMap(ctx);
        //源端所有维度成员
        Map<String, List<Member>> srcDimMemberMap = getSrcDimMemberMap(ctx);

        //查询时，维度对应的成员
        Map<String, List<Member>> queryDimmemberMap = buildTarQueryDimMemberMap(ctx,srcDimMemberMap,tarDimMemberMap);

        //处理预算期间
        List<Member> bpMemberList = tarDimMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // Narrows the target leaf budget periods to the selected numbers; a selected number that
        // is not a target leaf simply drops out. Example: bp "P1,P2" with target leaves P1 and P3
        // leaves only P1 in the range.
        List<String> bpMemberStrList =  Arrays.asList(StringUtils.split(bp,","));
        bpMemberList = bpMemberList.stream().filter(e -> bpMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),bpMemberList);
        //版本
        List<Member> verMemberList = tarDimMemberMap.get(SysDimensionEnum.Version.getNumber());
        // Version and entity entries are overwritten the same way, replacing whatever
        // buildTarQueryDimMemberMap put under these keys from the mapping rows.
        verMemberList = verMemberList.stream().filter(e -> e.getNumber().equals(tarVersion)).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Version.getNumber(),verMemberList);
        // 获取目标组织成员
        List<Member> tarOrgMembers = tarDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        List<String> orgMemberStrList =  Arrays.asList(StringUtils.split(org1,","));
        tarOrgMembers = tarOrgMembers.stream().filter(e -> orgMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Entity.getNumber(),tarOrgMembers);

        //取目标科目成员（未经任何处理之前）
        List<Member> tarAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
        // Without a mapped target account no dataset can be queried; this path throws, while
        // cleanTargetData in the same situation returns silently.
        if (CollectionUtils.isEmpty(tarAccMemberList)) {
            throw new KDBizException(ResManager.loadKDString("该方案下无有效的科目映射。","ModelUploadService_0", "epm-eb-business"));
        }

        // Each group becomes one OLAP query against that target dataset, so accounts of other
        // datasets never enter a query.
        Map<Long, List<Member>> tarAccGroupMap = tarAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));
        // 源端执行校验，参考：executeUpload
        Map<String, Set<String>> srcDimMemberNumMap = new HashMap<>(srcDimMemberMap.size());
        // Number sets of every source dimension, used by removeTarNoCoverMembers to drop target
        // entities that have no source counterpart.
        srcDimMemberMap.forEach((dimNum, members1) -> srcDimMemberNumMap.put(dimNum, members1.stream().map(BaseCache::getNumber).collect(Collectors.toSet())));
        //目标科目数据集上循环
        for (Map.Entry<Long, List<Member>> datasetEntry : tarAccGroupMap.entrySet()) {
            Long tarDatasetId = datasetEntry.getKey();
            List<Member> tarAccMembers = datasetEntry.getValue();
            // Every dimension of the target dataset must receive a non-empty member set; the first
            // one that cannot stops the dataset from being checked.
            List<Dimension> tarDimensions = tarModelCache.getDimensionList(tarDatasetId);
            Boolean queryFlag = true;
            Map<String,Set<String>> queryMemberMap = Maps.newHashMap();
            for (Dimension tarDim : tarDimensions) {
                String tarDimNumber = tarDim.getNumber();
                if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)) {
                    Set<String> tarAccMemberNumber = tarAccMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    queryMemberMap.put(tarDimNumber,tarAccMemberNumber);
                    continue;
                }
                //目标非科目维度
                List<Member> members =  queryDimmemberMap.get(tarDimNumber);
                // Mapping row found by target dimension number; rows without a target dimension
                // yield "" and never match. A fixed target member on the row takes precedence over
                // the mapped member list.
                Optional<DynamicObject> optDimMapper = dimmapentity.stream()
                        .filter(e -> getDimNumber(e.getDynamicObject("tardim")).equals(tarDimNumber)).findFirst();
                if(optDimMapper.isPresent()){
                    DynamicObject dimMapper = optDimMapper.get();
                    String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    if(StringUtils.isNotBlank(tarmembernumber)){
                        queryMemberMap.put(tarDimNumber, Sets.newHashSet(tarmembernumber));
                        continue;
                    }
                }
                if(!CollectionUtils.isEmpty(members)){
                    queryMemberMap.put(tarDimNumber, members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    continue;
                }
                // No fixed member and no mapped members for this dimension: the dataset is left
                // out of the check.
                queryFlag = false;
                break;
            }
            if (!queryFlag) {
                continue;
            }
            // Filters the Entity set inside queryMemberMap in place and returns false when it ends
            // up empty, in which case the dataset is skipped.
            queryFlag = removeTarNoCoverMembers(ctx,
                    srcDimMemberNumMap, queryMemberMap);
            if (!queryFlag) {
                continue;
            }
            log.info("覆盖校验发起olap#reder查询：" + JSON.toJSONString(queryMemberMap));
            // Only existence matters: the first row returned ends the whole check with true, and
            // try-with-resources closes the reader either way.
            try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(tarModelCache.getModelobj().getId(), tarDatasetId, queryMemberMap))) {
                if (reader.hasNext()) {
                    return true;
                }
            }
        }
        // Reached when every target dataset was skipped or its query returned no rows.
        return false;
    }

    /**
     * 执行数据上传
     *
     * @param id
     * @param pageCache
     */
    public void executeUpload(Long id,Map<String, String> pageParamMap, IPageCache pageCache, String schemeNumber) {
        // Runs one upload: member transfer, a log row with status 3, deletion of the target range,
        // then batched read, map and save per source dataset. Progress is an integer percentage
        // under progressKey: 5 at start, 14 after the delete, 100 at the end, and nothing is
        // written without a pageCache. Exceptions inside the main try are recorded in the log row
        // and not rethrown; validRepeatRun and the steps before the try still throw to the caller.
        log.info("开始执行数据上传");
        Double progress = 5.0;
        // The page id suffix keeps progress of two pages running the same scheme apart; without a
        // page cache the key is never written.
        String progressKey="eb_modelupload_"+id+"_";
        if(pageCache != null) {
            progressKey=progressKey+pageCache.getPageId();
            CacheServiceHelper.put(progressKey,String.valueOf(progress.intValue()));
        }
        log.info("处理页面参数");
        String srcVersion = pageParamMap.get("srcVersion");
        String srcVersionName = pageParamMap.get("srcVersionName");
        String tarVersion = pageParamMap.get("tarVersion");
        String tarVersionName = pageParamMap.get("tarVersionName");

        String org1 = pageParamMap.get("org");
        String orgName = pageParamMap.get("orgName");

        String bp = pageParamMap.get("bp");
        //校验同一源体系此时是否有执行中的任务
        log.info("校验重复执行");
        // Must run before addLog: the new status-3 log row of this very scheme would otherwise
        // make it block itself.
        validRepeatRun(id);
        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");
        DynamicObject srcmodel = modelUpload.getDynamicObject("srcmodel");
        DynamicObject srcbiz = modelUpload.getDynamicObject("srcbiz");
        DynamicObject tarbiz = modelUpload.getDynamicObject("tarbiz");
        DynamicObject tarmodel = modelUpload.getDynamicObject("tarmodel");
        DynamicObjectCollection dimmapentity = modelUpload.getDynamicObjectCollection("dimmapentity");

        long srcModelId = srcmodel.getLong("id");
        long tarModelId = tarmodel.getLong("id");
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
        ModelUploadContext ctx = new ModelUploadContext(srcModelCache,tarModelCache);

        ctx.setSrcbiz(srcbiz);
        ctx.setTarbiz(tarbiz);
        ctx.setDimmapentity(dimmapentity);
        //转移目标维度成员
        Set<String> transferDimNumbers = queryRecParameter(tarModelId, Long.parseLong(pageParamMap.get("tarVersionId")));
        // tarVersionId must be present and numeric, or Long.parseLong throws before anything is
        // written; the receive-parameter dimensions limit which mapping rows may transfer members.
        // Transfer failures are only logged inside transferDimMember, so the upload continues, and
        // the returned messages go into the log row.
        List<String> transferInfo = transferDimMember(transferDimNumbers,ctx);
        // Fetches the target cache helper again after the transfer; later steps read target
        // members through ctx, while the local tarModelCache still refers to the helper obtained
        // before and is used for the target dimension maps below.
        ctx.setTarModelCache(ModelCacheContext.getOrCreate(tarModelId));
        int totalCnt = 0;
        int successCnt = 0;
        int failCnt = 0;
        // Saved with status 3 and zero counts before the try; updateFailLog or updateSuccessLog
        // later rewrites the same object. While it has status 3 and is under ten minutes old,
        // validRepeatRun rejects other uploads from the same source model.
        DynamicObject dymLog = addLog(id, srcVersionName, tarVersionName, orgName, bp, successCnt, failCnt, transferInfo);
        long start = System.currentTimeMillis();
        // Set only in the catch, so the finally block skips the success log; the finally still
        // runs after the catch's return.
        boolean failExecute = false;
        try{
            //成员映射
            initMembermapperMap(ctx);
            //源端及目标所有维度成员
            Map<String, List<Member>> srcDimMemberMap = getSrcDimMemberMap(ctx);
            // Both member maps are built after the transfer, and the metric member rows loaded
            // next are used in getMapperCell to check enum values against the target metric's enum
            // entries.
            Map<String, List<Member>> tarDimMemberMap = getTarDimMemberMap(ctx);
            //目标指标成员
            Map<Long, DynamicObject > tarDimMemberDynMap = getTraMetricMemberDynMap(ctx);

            //触发目标数据删除
            log.info("开始删除目标数据");
            // Trace and save-data context are set before the delete so it runs with them in place;
            // saveToOlap sets them again on the pool threads that save.
            OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataUpload));
            cleanTargetData(tarVersion,org1,bp,srcDimMemberMap,tarDimMemberMap,ctx);
            log.info("删除目标数据完成");
            if(pageCache != null) {
                // Adds 9 to the initial 5; updateProgress caps at 99, so only the completion paths
                // write 100.
                progress = updateProgress(progress+9.0, progressKey);
            }

            // Holds the budget-period, version and entity conditions shared by every source
            // dataset; the other dimensions are added per group by getQueryFlag into a fresh map.
            // The dictionary built next is keyed by source dimension, unlike the target-keyed one
            // inside cleanTargetData.
            Map<String,Set<String>> queryMemberMap = Maps.newHashMap();
            //查询时，维度对应的成员
            Map<String, List<Member>> queryDimmemberMap = buildSrcQueryDimMemberMap(ctx,srcDimMemberMap,tarDimMemberMap);

            log.info("预算期间处理");
            // Budget periods are queried with the page numbers as given, without checking source
            // members, and getMapperCell copies the source period number unchanged into the target
            // cell.
            List<String> bpMemberStrList =  Arrays.asList(StringUtils.split(bp,","));
            queryMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),new HashSet<>(bpMemberStrList));
            log.info("版本处理");
            // The source version is read here; every mapped cell is written to tarVersion instead.
            queryMemberMap.put(SysDimensionEnum.Version.getNumber(),Sets.newHashSet(srcVersion));
            // 获取组织成员
            log.info("组织处理");
            // Translates the selected target entities back into source entities through the entity
            // mapping; if none match, the entity set is empty and the partition below yields no
            // sub-query.
            List<Member> orgMemberList = getSrcOrgMemberList(org1,ctx,srcDimMemberMap.get(SysDimensionEnum.Entity.getNumber()));
            queryMemberMap.put(SysDimensionEnum.Entity.getNumber(),orgMemberList.stream().map(e -> e.getNumber()).collect(Collectors.toSet()));

            //取源端科目成员
            List<Member> srcAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
            // Source accounts come from buildSrcQueryDimMemberMap, so only those with a valid
            // mapping or an identically numbered target leaf are present; none means nothing can
            // be uploaded.
            if (CollectionUtils.isEmpty(srcAccMemberList)) {
                throw new KDBizException(ResManager.loadKDString("该方案下无有效的科目映射。","ModelUploadService_0", "epm-eb-business"));
            }
            //取目标科目成员（未经任何处理之前）
            Map<String, Member> tarAccMemberMap = getTarAccMember(srcAccMemberList,ctx,tarDimMemberMap);
            //源端科目成员 分组源端科目数据集
            Map<Long, List<Member>> srcAccGroupMap = srcAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));
            //源端科目数据集上循环
            for (Map.Entry<Long, List<Member>> datasetEntry : srcAccGroupMap.entrySet()) {
                // tarAccMemberMap pairs each source account number with the target account it
                // lands on, which decides the target dataset of its cells; the loop handles one
                // source dataset per entry.
                Long srcDatasetId = datasetEntry.getKey();
                List<Member> srcAccMembers = datasetEntry.getValue();
                //源端科目对应目标方案不同数据集分组
                List<DatasetMapperGroup> dmgList = getDatasetMapperGroups(tarAccMemberMap, srcDatasetId, srcAccMembers);

                //同源端一个数据集，可能多个目标数据集
                for (DatasetMapperGroup dmg : dmgList) {
                    // One source dataset's accounts are split by target dataset, so its cells may
                    // be written to several target datasets. Example: accounts A1 and A2 of source
                    // dataset S mapped into target datasets T1 and T2 give two groups, each read
                    // and saved separately.
                    List<Dimension> srcDimensions = srcModelCache.getDimensionList(srcDatasetId);
                    Map<String,Dimension> tarDimensionMap = tarModelCache.getDimensionMap(dmg.getTarDatasetId());
                    // A fresh query map per group, seeded with the shared budget-period, version
                    // and entity sets; getQueryFlag adds the remaining source dimensions.
                    Map<String,Set<String>> queryInfo = Maps.newHashMapWithExpectedSize(10);
                    queryInfo.put(SysDimensionEnum.BudgetPeriod.getNumber(),queryMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
                    queryInfo.put(SysDimensionEnum.Version.getNumber(),queryMemberMap.get(SysDimensionEnum.Version.getNumber()));
                    queryInfo.put(SysDimensionEnum.Entity.getNumber(),queryMemberMap.get(SysDimensionEnum.Entity.getNumber()));
                    // False when some source dimension has no member to query; the group is then
                    // skipped without reading.
                    Boolean queryFlag = getQueryFlag(dmg, ctx, queryDimmemberMap, srcDatasetId, srcAccMembers, srcDimensions, tarDimensionMap, queryInfo);
                    if(!queryFlag){
                        continue;
                    }
                    Dataset srcDataSet = DatasetServiceHelper.getInstance().getDataSet(srcDatasetId);
                    String[] dimensionNums = srcModelCache.getDimensionNums(srcDataSet.getId());
                    Set<String> entitySet = queryInfo.get(SysDimensionEnum.Entity.getNumber());
                    // Splits the entity set into chunks of ORG_SIZE, each read by its own query.
                    // Example: three entities with ORG_SIZE 2 give one sub-query with two of them
                    // and one with the third; with the default of 1 each entity gets its own
                    // query.
                    List<List<String>> partition = Lists.partition(new ArrayList<>(entitySet), ORG_SIZE);
                    List<Map<String, Set<String>>> subList = Lists.newArrayListWithExpectedSize(ORG_SIZE);
                    for (List<String> sugOrg : partition) {
                        Map<String, Set<String>> sub = new HashMap<>(queryInfo);
                        sub.put(SysDimensionEnum.Entity.getNumber(), new HashSet<>(sugOrg));
                        subList.add(sub);
                    }
                    for (Map<String, Set<String>> sub : subList) {
                        // Waits in one-second steps while more than ACTIVE_COUNT pool threads are
                        // busy. The futures of the previous sub-query have already been awaited by
                        // then, so the active threads counted here can also belong to other
                        // uploads sharing the static pool.
                        while (pool.getPoolExecutor().getActiveCount()>ModelUploadService.ACTIVE_COUNT){
                            TimeUnit.SECONDS.sleep(1);
                        }
                        List<BGCell> cells = Lists.newArrayList();
                        List<Future<Integer>> futures = Lists.newArrayList();
                        // Reads source cells of one dataset for one entity chunk; each row is
                        // turned into a BGCell using the dataset's dimension numbers in the order
                        // getDimensionNums returns them.
                        try(BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(srcModelCache.getModelobj().getId(), srcDataSet.getId(), sub))) {
                            //这一步收集数据，然后调用save；
                            while (reader.hasNext()) {
                                Object[] row = reader.next();
                                // Rows whose first element is null are skipped and do not count
                                // towards totalCnt.
                                if(row[0] == null) {
                                    continue;
                                }
                                BGCell cell = BGCells.of(row, Arrays.asList(dimensionNums));
                                totalCnt++;
                                cells.add(cell);
                                // totalCnt counts rows across all sub-queries of the run, not rows
                                // in cells, so the first batch of a sub-query can be smaller than
                                // QUERY_COUNT. Example: with QUERY_COUNT 100000 and 30000 rows
                                // already read, a batch is submitted after 70000 more rows.
                                if (totalCnt % ModelUploadService.QUERY_COUNT == 0) {
                                    //分批查询，批量处理
                                    ArrayList<BGCell> newCells = new ArrayList<>(cells);
                                    // The batch is copied before cells is cleared for the next
                                    // one; the login IP is captured on this thread and set on the
                                    // worker's request context before doService runs.
                                    String loginIP = RequestContext.getOrCreate().getLoginIP();
                                    Future<Integer> future = pool.submit(() -> {
                                        RequestContext.getOrCreate().setLoginIP(loginIP);
                                        return doService(newCells,srcDataSet,dmg.getTarDatasetId(),tarVersion,tarDimMemberMap,queryDimmemberMap,ctx,tarDimMemberDynMap, schemeNumber);
                                    });
                                    futures.add(future);
                                    cells.clear();
                                }
                            }
                        }
                        //处理未满足批量查询大小的数据
                        if(!cells.isEmpty()) {
                            // Final partial batch of the sub-query, with the same copy and login
                            // IP handling as above.
                            ArrayList<BGCell> newCells = new ArrayList<>(cells);
                            String loginIP = RequestContext.getOrCreate().getLoginIP();
                            Future<Integer> future = pool.submit(() -> {
                                RequestContext.getOrCreate().setLoginIP(loginIP);
                                return doService(newCells,srcDataSet,dmg.getTarDatasetId(),tarVersion,tarDimMemberMap,queryDimmemberMap,ctx,tarDimMemberDynMap, schemeNumber);
                            });
                            futures.add(future);
                            cells.clear();
                        }
                        // Each completed future adds 100 divided by the number of sub-queries of
                        // this group. Example: starting at 14 with four sub-queries of one batch
                        // each gives 39, 64, 89 and then 99 instead of 114, because updateProgress
                        // caps the value.
                        Double step = (100/(double) subList.size());
                        for (Future<Integer> future : futures){
                            try {
                                // future.get blocks until the batch is mapped and saved; its
                                // result, the number of mapped cells, is added to successCnt on
                                // this thread only. A failed batch is rethrown as KDBizException
                                // and ends the run through the outer catch, while futures not yet
                                // awaited keep running in the pool.
                                Integer futureResult = future.get();
                                if(pageCache != null) {
                                    progress = updateProgress(progress+step, progressKey);
                                }
                                successCnt += futureResult;
                            }catch (Exception e){
                                log.error("数据传输失败:" + e.getMessage(), e);
                                throw new KDBizException(ResManager.loadResFormat("数据传输失败%1","ModelUploadService_4", "epm-eb-business",e.getMessage()));
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Marks the run failed, writes status 2 with the counts reached so far and the
            // exception message, and sets progress to 100; the return still passes through the
            // finally block.
            failExecute = true;
            log.error("数据上传异常:" + ExceptionUtils.getStackTrace(e),e);
            //置为失败状态
            updateFailLog(totalCnt, successCnt, dymLog, e);
            if(pageCache != null) {
                progress = 100.0;
                CacheServiceHelper.put(progressKey,String.valueOf(progress.intValue()));
            }
            return;
        }finally {
            // Runs on success and failure: logs the totals and, for a successful run only, writes
            // status 1. failCnt is not changed in this method, so the log line shows 0 for it.
            long end = System.currentTimeMillis();
            log.info("查询数据总数：" + totalCnt + ", 成功映射数量：" + successCnt + "失败数量："+failCnt+"传输耗时："+(end-start));
            if (!failExecute) {
                updateSuccessLog(totalCnt, successCnt, dymLog);
            }
            if(pageCache != null) {
                progress = 100.0;
                CacheServiceHelper.put(progressKey,String.valueOf(progress.intValue()));
            }
        }
    }

    private Map<Long, DynamicObject > getTraMetricMemberDynMap(ModelUploadContext ctx) {
       // Loads the epm_metricmembertree rows of every metric member in the target cache, keyed by
       // id; the ids come from a set, so toMap sees each id once as long as the load returns one
       // row per id.
       Set<Long> ids =  ctx.getTarModelCache().getMembers(null, SysDimensionEnum.Metric.getNumber()).stream().map(x-> x.getId()).collect(Collectors.toSet());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("epm_metricmembertree"));
        if(dynamicObjects == null){
            return new HashMap<>(16);
        }else{
            return Arrays.asList(dynamicObjects).stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
        }
    }

    private Integer doService(List<BGCell> cells,Dataset srcDataSet,Long tarDataSetId,String tarVersion,
                           Map<String, List<Member>> tarDimMemberMap,Map<String, List<Member>> queryDimmemberMap,ModelUploadContext ctx,
                           Map<Long, DynamicObject> viewMemberMDS, String schemeNumber){
        // Runs on a pool thread: maps the batch with getMapperCell, saves the mapped cells and
        // returns how many were mapped. Cells dropped during mapping are not counted and end up in
        // the log's failed count as totalCnt minus successCnt.
        log.info("doService-size:"+cells.size());
        //执行映射逻辑
        int successCount = 0;
        List<BGCell> newCells = getMapperCell(cells,srcDataSet.getId(),tarDataSetId,tarVersion,ctx,tarDimMemberMap,queryDimmemberMap,viewMemberMDS);
        successCount += newCells.size();
        //批量保存newcells
        if(!newCells.isEmpty()) {
            saveToOlap(tarDataSetId, newCells, ctx.getTarModelCache(), schemeNumber);
        }

        // Clears the batch copy handed over by executeUpload; saveToOlap likewise clears the
        // mapped list.
        cells.clear();
        return successCount;

    }
    //删除目标数据
    private void cleanTargetData(String tarVersion, String org1, String bp,
                                 Map<String, List<Member>> srcDimMemberMap,Map<String, List<Member>> tarDimMemberMap,ModelUploadContext ctx) {
        //查询时，维度对应的成员
        Map<String, List<Member>> queryDimmemberMap = buildTarQueryDimMemberMap(ctx,srcDimMemberMap,tarDimMemberMap);
        //预算期间
        List<Member> bpMemberList = tarDimMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // Deletes the target cells this upload will replace, building per target dataset the same
        // ranges checkCover queries: mapped target members per dimension, the selected periods,
        // version and entities, and that dataset's target accounts. bp and org must be non-null,
        // as in checkCover.
        List<String> bpMemberStrList =  Arrays.asList(StringUtils.split(bp,","));
        bpMemberList = bpMemberList.stream().filter(e -> bpMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),bpMemberList);
        // 版本
        List<Member> verMemberList = tarDimMemberMap.get(SysDimensionEnum.Version.getNumber());
        verMemberList = verMemberList.stream().filter(e -> e.getNumber().equals(tarVersion)).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Version.getNumber(),verMemberList);
        // 获取组织成员
        List<Member> tarOrgMembers = tarDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        List<String> orgMemberStrList =  Arrays.asList(StringUtils.split(org1,","));
        tarOrgMembers = tarOrgMembers.stream().filter(e -> orgMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Entity.getNumber(),tarOrgMembers);

        //取目标科目成员（未经任何处理之前）
        List<Member> tarAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
        // Without mapped target accounts there is nothing to delete, and the method returns
        // without error.
        if (CollectionUtils.isEmpty(tarAccMemberList)) {
            return;
        }

        //删除前去除源端不存在的组织成员

        Map<String, Set<String>> srcDimMemberNumMap = new HashMap<>(srcDimMemberMap.size());
        srcDimMemberMap.forEach((dimNum, members1) -> srcDimMemberNumMap.put(dimNum, members1.stream().map(BaseCache::getNumber).collect(Collectors.toSet())));

        // One delete per target dataset, restricted to the target accounts of that dataset.
        Map<Long, List<Member>> tarAccGroupMap = tarAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));
        for (Map.Entry<Long, List<Member>> datasetEntry : tarAccGroupMap.entrySet()) {
            Long tarDatasetId = datasetEntry.getKey();
            List<Member> tarAccMembers = datasetEntry.getValue();
            List<Dimension> tarDimensions = ctx.getTarModelCache().getDimensionList(tarDatasetId);

            Boolean queryFlag = true;
            Map<String,Set<String>> deleteRange = new HashMap<>(16);
            for (Dimension tarDim : tarDimensions) {
                String tarDimNumber = tarDim.getNumber();
                if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)) {
                    List<String> tarAccMemberNumber = tarAccMembers.stream().map(mem -> mem.getNumber()).collect(Collectors.toList());
                    deleteRange.put(tarDimNumber, new HashSet<>(tarAccMemberNumber));
                    continue;
                }
                //目标非科目维度
                List<Member> members = queryDimmemberMap.get(tarDimNumber);
                // A fixed target member on the mapping row limits the delete for this dimension to
                // that one member.
                Optional<DynamicObject> optDimMapper = ctx.getDimmapentity().stream().filter(e -> getDimNumber(e.getDynamicObject("tardim")).equals(tarDimNumber)).findFirst();
                if(optDimMapper.isPresent()){
                    DynamicObject dimMapper = optDimMapper.get();
                    String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    if(StringUtils.isNotBlank(tarmembernumber)){
                        deleteRange.put(tarDimNumber,Sets.newHashSet(tarmembernumber));
                        continue;
                    }
                }
                // A target dimension with neither a fixed member nor mapped members skips the
                // whole dataset, so nothing in it is deleted.
                if(CollectionUtils.isEmpty(members)){
                    queryFlag = false;
                    break;
                }
                List<String> memberList = members.stream().map(Member::getNumber).collect(Collectors.toList());
                deleteRange.put(tarDimNumber, new HashSet<>(memberList));
            }
            if (!queryFlag){
                continue;
            }
            // Keeps only target entities that have a source counterpart or a member mapping; if
            // none remain the dataset is skipped.
            queryFlag = removeTarNoCoverMembers(ctx, srcDimMemberNumMap, deleteRange);
            if (!queryFlag){
                continue;
            }
            log.info("数据清除olap#reader清数："+ JSON.toJSONString(deleteRange));
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(tarDatasetId);
            // Deletes through BgmdShrekDao with the dataset's cube number and the member sets in
            // deleteRange. It runs before any source cell is read, and if the upload fails
            // afterwards this class does not restore the deleted cells.
            BgmdShrekDao.getInstance().delete(ctx.getTarModelCache().getModelobj(),ShrekOlapUtils.getCubeNumber(dataSet), deleteRange);
        }
    }
    /**
     * 删除时，去除目标维度中源端不存在的成员（只处理组织维度）
     * @param ctx
     * @param srcDimMemberNumMap
     * @param tarDimMemberNumMap
     * @return
     */
    private boolean removeTarNoCoverMembers(ModelUploadContext ctx,
                                            Map<String, Set<String>> srcDimMemberNumMap,
                                            Map<String, Set<String>> tarDimMemberNumMap) {
        // Filters only the Entity entry of the target-keyed member map and returns false as soon
        // as that set becomes empty; other dimensions are untouched. Example without maponly,
        // mapping X->A and B->D, source entities {B,C}, target set {A,B,C}: A stays as a mapping
        // target, B and C exist in the source, then B is removed as a mapping source, leaving
        // {A,C}.
        boolean queryFlag = true;
        for (Map.Entry<String, Set<String>> entry : tarDimMemberNumMap.entrySet()) {
            String tarDimNumber = entry.getKey();
            //只考虑组织维度
            if (!tarDimNumber.equals(SysDimensionEnum.Entity.getNumber())){
                continue;
            }
            // tarMemberSet is the caller's own set, so removals below change the caller's map. If
            // the source has no Entity dimension, the empty default removes every entity in the
            // branches that consult srcMemberSet.
            Set<String> tarMemberSet = entry.getValue();
            //这里忽略源端不存在的tar维度
            Set<String> srcMemberSet = srcDimMemberNumMap.getOrDefault(tarDimNumber, Sets.newHashSetWithExpectedSize(16));
            Optional<DynamicObject> optDimMapper = ctx.getDimmapentity().stream()
                    .filter(e -> getDimNumber(e.getDynamicObject("tardim")).equals(tarDimNumber)).findFirst();
            if (optDimMapper.isPresent()) {
                DynamicObject dimMapper = optDimMapper.get();
                boolean mapOnly = dimMapper.getBoolean("maponly");
                DynamicObject memberMap = dimMapper.getDynamicObject("membermap");
                // When the row has a member map whose header was not loaded, mapperInfoMap has no
                // entry and the set is left unfiltered.
                if (memberMap!=null){
                    ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(memberMap.getLong("id"));
                    if (modeluploadMapperInfo!=null){
                        //维度这层就是目标维度，所以看映射信息的另一层就是src端
                        Set<String> tarMapperMemberSet = modeluploadMapperInfo.getMapperList().stream()
                                .map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toSet());

                        // maponly keeps only entities that are targets of the mapping, whatever
                        // entities the source has.
                        if (mapOnly) {
                            //且仅都按照目标端那层的映射校验
                            tarMemberSet.removeIf(e -> !tarMapperMemberSet.contains(e));
                        }else {
                            // Without maponly an entity survives if it is a mapping target or
                            // exists in the source; entities that are mapping sources are then
                            // removed, because getMapperCell writes their data under the mapped
                            // target number.
                            Set<String> srcMapperMemberSet = modeluploadMapperInfo.getMapperList().stream()
                                    .map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toSet());
                            //二者取其一都按照目标端那层校验
                            tarMemberSet.removeIf(e -> !tarMapperMemberSet.contains(e) && !srcMemberSet.contains(e));
                            //移除作为映射源成员的编码
                            tarMemberSet.removeIf(srcMapperMemberSet::contains);
                        }
                    }
                }else {
                    //只保留源端存在的成员
                    tarMemberSet.removeIf(e -> !srcMemberSet.contains(e));
                }
            }else {
                //只保留源端存在的成员
                tarMemberSet.removeIf(e -> !srcMemberSet.contains(e));
            }

            if (CollectionUtils.isEmpty(tarMemberSet)) {
                queryFlag = false;
                break;
            }
        }

        return queryFlag;
    }

    /**
     * Status 1 marks a completed run; failcount is rows read minus cells mapped, so cells dropped
     * by mapping count as failures. Example: 1000 rows read and 940 mapped give failcount 60.
     */
    private void updateSuccessLog(int totalCnt, int successCnt, DynamicObject dymLog) {
        dymLog.set("status", 1);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", totalCnt - successCnt);
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
    }

    /**
     * Status 2 marks a failed run; the counts are those reached before the exception, and failmsg
     * takes the exception message, which may be null.
     */
    private void updateFailLog(int totalCnt, int successCnt, DynamicObject dymLog, Exception e) {
        dymLog.set("status", 2);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", totalCnt - successCnt);
        dymLog.set("failmsg", e.getMessage());
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
    }

    /**
     *
     * @param dmg
     * @param ctx
     * @param queryDimmemberMap 存放所有维度字典
     * @param srcDatasetId
     * @param srcAccMembers
     * @param srcDimensions
     * @param tarDimensionMap
     * @param queryMemberMap
     * @return
     */
    private Boolean getQueryFlag(DatasetMapperGroup dmg, ModelUploadContext ctx,
                                 Map<String, List<Member>> queryDimmemberMap, Long srcDatasetId,
                                 List<Member> srcAccMembers, List<Dimension> srcDimensions,
                                 Map<String,Dimension> tarDimensionMap,
                                 Map<String, Set<String>> queryMemberMap) {

        // Adds source-side conditions for every dimension of the source dataset except entity,
        // version and budget period, which the caller already set; returns false when a dimension
        // ends up with no member so the caller skips the group. Dimensions without a mapping row
        // get no entry.
        Boolean queryFlag = true;
        // 获取数据集默认视图
        Map<String, Long> srcViewMap = ctx.getSrcModelCache().getViewsByDataSet(dmg.getSrcDatasetId());
        for (Dimension srcDim : srcDimensions) {
            String srcDimNumber = srcDim.getNumber();
            if (StringUtils.equalsAny(srcDimNumber,
                    SysDimensionEnum.Entity.getNumber(),
                    SysDimensionEnum.Version.getNumber(),
                    SysDimensionEnum.BudgetPeriod.getNumber())) {
                continue;
            }
            if (SysDimensionEnum.Account.getNumber().equals(srcDimNumber)) {
                // All source accounts of this source dataset are added, not only those of the
                // current target group; getMapperCell later checks mapped and same-number accounts
                // against the group's target dataset.
                List<String> srcMemberNumbers = srcAccMembers.stream()
                        .filter(e -> srcDatasetId.equals(e.getDatasetId())).map(Member::getNumber).collect(Collectors.toList());
                // Requires a mapping row whose source dimension is the account dimension;
                // otherwise Optional.get throws NoSuchElementException.
                DynamicObject accMapper = ctx.getDimmapentity().stream()
                        .filter(e -> getDimNumber(e.getDynamicObject("srcdim")).equals(srcDimNumber)).findFirst().get();
                boolean maponly = accMapper.getBoolean("maponly");
                // With neither a member map nor maponly only same-number mapping is possible, so
                // accounts are narrowed to numbers that are leaf accounts of the target dataset.
                // Example: source accounts {A1,A2} and target leaves {A2,A3} leave only A2 in the
                // query.
                if (accMapper.getDynamicObject("membermap") == null && !maponly) {
                    List<Member> tarAccMembers = ctx.getTarModelCache().getMembers(null, SysDimensionEnum.Account.getNumber());
                    Set<String> tarMemNumberSet = tarAccMembers.stream()
                            .filter(e -> e.isLeaf() && e.getDatasetId().equals(dmg.getTarDatasetId()))
                            .map(e -> e.getNumber()).collect(Collectors.toSet());
                    srcMemberNumbers = srcMemberNumbers.stream().filter(tarMemNumberSet::contains).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(srcMemberNumbers)) {
                        log.warn("数据集:[" + srcDatasetId + "]关联的维度[" + srcDimNumber + "]没有维度成员");
                        queryFlag = false;
                        break;
                    }
                }
                Set<String> memberSet = queryMemberMap.computeIfAbsent(srcDimNumber, v-> Sets.newHashSet());
                memberSet.addAll(srcMemberNumbers);
                continue;
            }
            //源端非科目维度
            List<Member> members = queryDimmemberMap.get(srcDimNumber);
            if (CollectionUtils.isEmpty(members)) {
                log.warn("数据集:[" + srcDatasetId + "]关联的维度[" + srcDimNumber + "]没有维度成员");
                queryFlag = false;
                break;
            }

            Optional<DynamicObject> optDimMapper = ctx.getDimmapentity().stream()
                    .filter(e -> getDimNumber(e.getDynamicObject("srcdim")).equals(srcDimNumber)).findFirst();
            if(!optDimMapper.isPresent()){
                //没有维度映射的维度不加查询条件
                continue;
            }
            //维度间维映射
            DynamicObject dimMapper = optDimMapper.get();
            String tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
            String srcmembernumber = getMemberNumber(dimMapper.getDynamicObject("srcmember"));
            // A fixed source member on the row restricts the query to that single member;
            // queryDimmemberMap only served the emptiness check above.
            if(StringUtils.isNotBlank(srcmembernumber)){
                Set<String> memberSet = queryMemberMap.computeIfAbsent(srcDimNumber, v-> Sets.newHashSet());
                //这触发queryMemberMap里面添加的是成员编码的集合，queryDimmemberMap只是用来判断条数的
                //query方法（bgReader）是用的编码来查询
                memberSet.add(srcmembernumber);
                continue;
            }

            //取源端view的根成员
            Long srcDefaultViewId = srcViewMap.get(srcDimNumber);
            // If the target dataset lacks the mapped target dimension, only the root of the source
            // dimension's default view is read, matching validMember, which rejects non-root
            // members of such dimensions. The root is looked up before that test, so it is fetched
            // for every remaining dimension.
            String defaultViewRootNumber = ctx.getSrcModelCache().getRootMember(srcDimNumber,srcDefaultViewId).getNumber();
            //目标没有相关维度，取源端维度默认视图的根
            if(StringUtils.isNotBlank(tardimnumber) && !tarDimensionMap.containsKey(tardimnumber)){
                Set<String> memberSet = queryMemberMap.computeIfAbsent(srcDimNumber, v-> Sets.newHashSet());
                memberSet.add(defaultViewRootNumber);
                continue;
            }

            //获取当前视图下成员编码
            Set<String> memberNumbers = members.stream().map(e->e.getNumber()).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(memberNumbers)) {
                log.warn("数据集:[" + srcDatasetId + "]关联的维度[" + srcDimNumber + "]没有维度成员");
                queryFlag = false;
                break;
            }
            // Otherwise every member buildSrcQueryDimMemberMap chose for this dimension is
            // queried.
            Set<String> memberSet = queryMemberMap.computeIfAbsent(srcDimNumber, v-> Sets.newHashSet());
            memberSet.addAll(memberNumbers);
        }
        return queryFlag;
    }

    /**
     * Each source account must be a key of tarAccMemberMap, which getTarAccMember ensures for the
     * list it received; otherwise tarAccMember is null. Groups are returned in HashMap iteration
     * order.
     */
    private List<DatasetMapperGroup> getDatasetMapperGroups(Map<String, Member> tarAccMemberMap, Long srcDatasetId, List<Member> srcAccMembers) {
        //目标科目数据集分组
        Map<Long, List<Member>> srcAccMemberMap = Maps.newHashMapWithExpectedSize(20);
        for (Member srcAccMember : srcAccMembers) {
            Member tarAccMember = tarAccMemberMap.get(srcAccMember.getNumber());
            Long tardatasetId = tarAccMember.getDatasetId();
            List<Member> accMembers = srcAccMemberMap.computeIfAbsent(tardatasetId, v-> new ArrayList<Member>(10));
            accMembers.add(srcAccMember);
        }

        List<DatasetMapperGroup> dmgList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Member>> entry : srcAccMemberMap.entrySet()) {
            DatasetMapperGroup dmg = new DatasetMapperGroup(srcDatasetId, entry.getValue(), entry.getKey());
            dmgList.add(dmg);
        }
        return dmgList;
    }

    private DynamicObject addLog(Long id, String srcVersionName, String tarVersionName, String orgName, String bp, int successCnt, int failCnt, List<String> transferInfo) {
        log.info("新增上传日志");
        // Created and saved at once with status 3, which validRepeatRun of later calls treats as
        // running; transfer messages are joined with semicolons, and an empty list leaves
        // transferinfo unset.
        DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_modelupload_log");
        dymLog.set("modelupload", id);
        dymLog.set("status", 3);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", failCnt);
        dymLog.set("createrfield", UserUtils.getUserId());
        dymLog.set("createdatefield", new Date());
        dymLog.set("org",orgName);
        dymLog.set("bp",bp);
        dymLog.set("srcversion",srcVersionName);
        dymLog.set("tarversion",tarVersionName);
        //存维度成员转移信息
        if(!transferInfo.isEmpty()){
            dymLog.set("transferinfo",String.join(";",transferInfo));
        }
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        return dymLog;
    }

    /**
     * Rejects a run when any log with status 3 created in the last ten minutes belongs to a scheme
     * with the same source model, this scheme included. Example: a run started twelve minutes ago
     * that still has status 3 no longer blocks a new one.
     */
    public void  validRepeatRun(Long id) {
        Date limitTime = DateUtils.addMinutes(new Date(), -10);
        // The time limit is passed as a bound parameter; only scheme ids are used from the result.
        String sql = "select fmodelupload,forg from t_eb_modelupload_log where fstatus='3' and fcreatedatefield > ?";
        List<Long> modeluploadIds = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql, new Object[]{limitTime})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                modeluploadIds.add(row.getLong("fmodelupload"));
            }
        }
        if(modeluploadIds.isEmpty()){
            return;
        }
        DynamicObjectCollection idColl = QueryServiceHelper.query("eb_modelupload", "srcmodel", new QFilter[]{new QFilter("id", "in", modeluploadIds)});
        Set<Long> executeSrcModelIds = idColl.stream().map(e -> e.getLong("srcmodel"))
                .collect(Collectors.toSet());

        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");
        long srcmodelId = modelUpload.getDynamicObject("srcmodel").getLong("id");
        if(executeSrcModelIds.contains(srcmodelId)){
            throw new KDBizException(ResManager.loadKDString("此源体系有正在执行中的任务，请稍后再试",
                    "ModelUploadService_1", "epm-eb-business"));
        }
    }
    /**
     * Called from doService on a pool thread: repeats the trace and save-context setup done in
     * executeUpload and saves the mapped cells into the target dataset. The write option has its
     * data-lock flag set to true, and any exception from saveList propagates through the future
     * and fails the whole run.
     */
    private void saveToOlap(Long tarDatasetId, List<BGCell> newCells, IModelCacheHelper tarModelCache, String schemeNumber) {
        OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataUpload));
        OlapWriteOption olapWriteOption = new OlapWriteOption();
        olapWriteOption.setDataLockThrowErr(true);
        OlapManager.getInstance().saveList(new SaveRequest(tarModelCache.getModelobj().getId(), tarDatasetId, newCells), olapWriteOption);
        // Clears the caller's mapped list after saving; doService has already read its size.
        newCells.clear();
    }


    /**
     * 获取映射过的cell
     * @param cells
     * @param tarDatasetId
     * @return
     */
    private List<BGCell> getMapperCell(List<BGCell> cells, Long srcDatasetId, Long tarDatasetId, String tarVersion, ModelUploadContext ctx,
                                       Map<String, List<Member>> tarDimMemberMap,Map<String, List<Member>> queryDimmemberMap, Map<Long, DynamicObject> tarDimMemberDynMap){
        //源端维度
        Map<String,Dimension> srcDimensionMap = ctx.getSrcModelCache().getDimensionMap(srcDatasetId);
        //目标维度
        List<Dimension> tarDimensions = ctx.getTarModelCache().getDimensionList(tarDatasetId);
        // Translates each source cell into a target cell for one target dataset, or drops it. Per
        // target dimension: version becomes tarVersion, budget period is copied, a mapping row
        // must exist, and the member comes from the member map, then the row's fixed target
        // member, then an identical number not used by the mapping. A cell is dropped by
        // validMember, an account mapped outside the dataset, a missing member, or the metric
        // checks.
        Map<String,Dimension> tarDimensionMap = ctx.getTarModelCache().getDimensionMap(tarDatasetId);
        // Target member numbers per dimension; account numbers are limited to this target dataset,
        // so same-number account mapping can only land in it.
        Map<String, Set<String>> tarDimMemberNumMap = new HashMap<>(tarDimMemberMap.size());
        tarDimMemberMap.forEach((dimNum, memList) -> {
            if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                Set<String> tarDimMemberNumSet = memList.stream()
                        .filter(e -> tarDatasetId.equals(e.getDatasetId()))
                        .map(BaseCache::getNumber).collect(Collectors.toSet());
                tarDimMemberNumMap.put(dimNum, tarDimMemberNumSet);
            } else {
                tarDimMemberNumMap.put(dimNum, memList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
        });
        // Mapping rows keyed by target dimension number; when two rows name the same target
        // dimension the later one wins, and rows without a target dimension are found by no
        // dimension number.
        Map<String,DynamicObject> tarDimEntityMap = ctx.getDimmapentity().stream().collect(Collectors.toMap(e->{
            DynamicObject tardim = e.getDynamicObject("tardim");
            if(tardim!=null){
                return tardim.getString("number");
            }
            return null;
        },e->e,(oldv,newv)->newv));
        List<BGCell> newCells = new ArrayList<>(cells.size());
        for(BGCell cell:cells) {
            Map<String, String> srcMemberMap = cell.getMemberMap();
            //源端成员值
            Boolean saveFlag = validMember(ctx.getDimmapentity(), queryDimmemberMap, srcDimensionMap, tarDimensionMap, cell, srcMemberMap);
            // validMember rejects cells that carry a non-root member in a dimension the target
            // dataset lacks.
            if (!saveFlag) {
                continue;
            }
            Map<String, String> tarMemberMap = Maps.newHashMap();
            for (Dimension dimension : tarDimensions) {
                String tarDimNumber = dimension.getNumber();
                //版本维度
                if (SysDimensionEnum.Version.getNumber().equals(tarDimNumber)) {
                    tarMemberMap.put(tarDimNumber, tarVersion);
                    continue;
                }

                //预算期间，直接用源端的
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(tarDimNumber)) {
                    tarMemberMap.put(tarDimNumber, srcMemberMap.get(tarDimNumber));
                    continue;
                }

                //维度关系
                DynamicObject dimMapper = tarDimEntityMap.get(tarDimNumber);
                // A target dimension without mapping row aborts the whole batch with
                // KDBizException, which fails the run through the future.
                if (dimMapper==null){
                    log.error("目标维度没有配置维度映射:"+tarDimNumber);
                    throw new KDBizException(ResManager.loadResFormat("目标维度未配置维度映射“%1”。","ModelUploadService_2", "epm-eb-business", tarDimNumber));
                }
                //源端维度可能不存在
                String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
                if(StringUtils.isNotBlank(srcdimnumber) && !srcDimensionMap.containsKey(srcdimnumber)){
                    List<Member> members = tarDimMemberMap.get(tarDimNumber);
                    if(CollectionUtils.isNotEmpty(members)&&members.stream().anyMatch(e->dimension.getNoneNumber().equals(e.getNumber()))){
                        tarMemberMap.put(tarDimNumber,dimension.getNoneNumber());
                        continue;
                    }
                    return Collections.emptyList();
                }
                // A row with no source dimension always writes its fixed target member, an empty
                // string when none is set.
                if (StringUtils.isBlank(srcdimnumber)) {
                    //取固定值
                    String tarmembernumber =  getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    tarMemberMap.put(tarDimNumber, tarmembernumber);
                    continue;
                }

                // The member is read under the row's source dimension, which may differ from the
                // target dimension, and is translated through the member map first.
                String srcMemberNumber = srcMemberMap.get(srcdimnumber);
                //成员映射
                String memberMapperNumber = getMemberMapperTarNumber(ctx,dimMapper,srcMemberNumber);
                //映射后的科目成员须属于目标数据集
                if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)&&StringUtils.isNotBlank(memberMapperNumber)) {
                    // A mapped account must exist in the target cache and belong to this target
                    // dataset, otherwise the cell is dropped; unmapped accounts go through
                    // getSameMapperNumber, whose account set is already limited to this dataset.
                    Member member = ctx.getTarModelCache().getMember(SysDimensionEnum.Account.getNumber(), null, memberMapperNumber);
                    if (member==null || !tarDatasetId.equals(member.getDatasetId())) {
                        saveFlag = Boolean.FALSE;
                        break;
                    }
                }

                if (StringUtils.isNotBlank(memberMapperNumber)) {
                    tarMemberMap.put(tarDimNumber, memberMapperNumber);
                    continue;
                }
                //获取固定值
                String tarmembernumber =  getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                //存在固定值成员，取固定值成员
                if(!StringUtils.isBlank(tarmembernumber)) {
                    // The fixed target member is used only when the member map gives nothing for
                    // this source member.
                    tarMemberMap.put(tarDimNumber, tarmembernumber);
                    continue;
                }
                //取相同非源端mapper编码值
                String sameMapperNumber = getSameMapperNumber(tarDimNumber,dimMapper,srcMemberNumber,ctx,tarDimMemberNumMap);
                // The identical number is the last resort; if it fails too, the cell is dropped.
                if(StringUtils.isNotBlank(sameMapperNumber)){
                    tarMemberMap.put(tarDimNumber,sameMapperNumber);
                    continue;
                }
                saveFlag=Boolean.FALSE;
                break;
            }

            if (!saveFlag) {
                log.info("成员映射不上："+JSON.toJSONString(cell));
                continue;
            }
            // The value is carried over unchanged; only the member coordinates change.
            BGCell newCell = new BGCell(tarMemberMap,cell.getValue());

            //增加指标维度判断
            Boolean checkMetric = true;
            // The source metric is read from the source cell under the target dimension number and
            // compared with the mapped target metric; both must resolve in their caches. Rate and
            // text data only go to metrics of the same type.
            for (int i = 0; i < tarDimensions.size(); i++) {
                String tarDimNumber = tarDimensions.get(i).getNumber();
                if (SysDimensionEnum.Metric.getNumber().equals(tarDimNumber)){
                    String tarMetricNumber = newCell.getMemberMap().get(tarDimNumber);
                    String srcMetricNumber = srcMemberMap.get(tarDimNumber);
                    Member srcMember = ctx.getSrcModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, srcMetricNumber);
                    Member tarMember = ctx.getTarModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, tarMetricNumber);
                    //过滤源端比率指标数据到目标非比率指标
                    if (MetricDataTypeEnum.RATE.getIndex().equals(srcMember.getDatatype()) && ! MetricDataTypeEnum.RATE.getIndex().equals(tarMember.getDatatype())){
                        checkMetric = false;
                        log.info("成员映射不上："+JSON.toJSONString(cell));
                        break;
                    }
                    //过滤源端文本指标数据到目标非文本指标
                    if (MetricDataTypeEnum.TEXT.getIndex().equals(srcMember.getDatatype()) && ! MetricDataTypeEnum.TEXT.getIndex().equals(tarMember.getDatatype())){
                        checkMetric = false;
                        log.info("成员映射不上："+JSON.toJSONString(cell));
                        break;
                    }
                    //过滤枚举指标
                    if (MetricDataTypeEnum.ENUM.getIndex().equals(srcMember.getDatatype())){
                        DynamicObject metricObj = tarDimMemberDynMap.get(tarMember.getId());
                        if (metricObj != null){
                            DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");
                            if (CollectionUtils.isEmpty(enumentryentity)){
                                checkMetric = false;
                                log.info("成员映射不上："+JSON.toJSONString(cell));
                                break;
                            }
                            Set<String> enumnumbers = enumentryentity.stream()
                                    .map(x -> x.getString("enumname"))
                                    .collect(Collectors.toSet());
                            if (! enumnumbers.contains(String.valueOf(cell.getValue()))){
                                checkMetric = false;
                                log.info("成员映射不上："+JSON.toJSONString(cell));
                                break;
                            }

                        }
                    }
                }
            }
            if (checkMetric){
                newCells.add(newCell);
            }

        }
        return newCells;
    }

    /**
     * 校验数据是否允许传输：子成员数据不能直接传输到目标
     * @param dimmapentity
     * @param queryDimmemberMap
     * @param srcDimensionMap
     * @param tarDimensionMap
     * @param cell
     * @param srcMemberMap
     * @return
     */
    private Boolean validMember(DynamicObjectCollection dimmapentity,
                                Map<String, List<Member>> queryDimmemberMap,
                                Map<String, Dimension> srcDimensionMap,
                                Map<String, Dimension> tarDimensionMap,
                                BGCell cell, Map<String, String> srcMemberMap) {
        // Returns false when, for a mapping row whose source dimension is in the source dataset
        // and whose named target dimension is absent from the target dataset, the cell's member
        // has a parent id above 0. The cell's member must be present in queryDimmemberMap,
        // otherwise Optional.get throws.
        for (DynamicObject mapEntity : dimmapentity) {
            String srcdimnumber = getDimNumber(mapEntity.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(mapEntity.getDynamicObject("tardim"));
            if(!(srcDimensionMap.containsKey(srcdimnumber))
                    || tarDimensionMap.containsKey(tardimnumber) || StringUtils.isBlank(tardimnumber)){
                continue;
            }
            String srcMemberNumber = srcMemberMap.get(srcdimnumber);
            List<Member> srcMembers = queryDimmemberMap.get(srcdimnumber);
            //有这个维度，前面已校验
            Member srcMember = srcMembers.stream().filter(e -> e.getNumber().equals(srcMemberNumber)).findFirst().get();
            if (srcMember.getParentId() > 0) {
                log.info("此条数据不是根成员："+JSON.toJSONString(cell));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the source number itself when an identically numbered target member exists and the
     * number is used on neither side of the row's member map; otherwise an empty string, and
     * always empty with maponly. Example: mapping X->A, target set {A,B,X}: source B returns B,
     * sources X and A return empty.
     */
    private String getSameMapperNumber(String tarDimNumber,DynamicObject dimMapper, String srcMemberNumber,
                                       ModelUploadContext ctx, Map<String, Set<String>> tarDimMemberNumMap) {
        boolean maponly = dimMapper.getBoolean("maponly");
        //如果是仅按照映射成员，直接返回空
        if(maponly){
            return "";
        }
        // The target dimension must be present in tarDimMemberNumMap; the set reassigned below is
        // a filtered copy, so the shared map is not changed.
        Set<String> tarMemberNumSet = tarDimMemberNumMap.get(tarDimNumber);
        DynamicObject membermap = dimMapper.getDynamicObject("membermap");
        if(membermap!=null){
            ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermap.getLong("id"));
            if(modeluploadMapperInfo!=null){
                Set<String> srcMapperMemberSet = modeluploadMapperInfo.getMapperList().stream().map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toSet());
                Set<String> tarMapperMemberSet = modeluploadMapperInfo.getMapperList().stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toSet());
                //过滤掉有成员映射关系的目标成员
                log.info("过滤前tarMemberList_size:" + tarMemberNumSet.size());
                tarMemberNumSet = tarMemberNumSet.stream().filter(e -> !srcMapperMemberSet.contains(e) && !tarMapperMemberSet.contains(e)).collect(Collectors.toSet());
                log.info("过滤后tarMemberList_size:" + tarMemberNumSet.size());
            }
        }
        if(tarMemberNumSet.contains(srcMemberNumber)){
            return srcMemberNumber;
        }
        return "";
    }

    /**
     * The first mapping entry whose source number equals the member wins; empty string when the
     * row has no member map, its header was not loaded, or no entry matches. Entries are not
     * checked against target members here, unlike in the query builders.
     */
    private String getMemberMapperTarNumber(ModelUploadContext ctx,DynamicObject dimMapper, String srcMemberNumber){
        DynamicObject membermap = dimMapper.getDynamicObject("membermap");
        if(membermap==null){
            return "";
        }
        ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermap.getLong("id"));
        if(modeluploadMapperInfo!=null){
            Optional<ModeluploadMemberMapper> optMemberMapper = modeluploadMapperInfo.getMapperList().stream().filter(e -> e.getSrcmembernumber().equals(srcMemberNumber)).findFirst();
            if(optMemberMapper.isPresent()){
                return optMemberMapper.get().getTarmembernumber();
            }
        }
        return "";
    }

    /**
     * 获取目标科目成员
     * @param srcAccmembers 必传源端科目成员
     * @param ctx
     * @param tarDimMemberMap 目标维度成员
     * @return 源端科目编码对应的目标科目成员
     */
    private Map<String,Member> getTarAccMember(List<Member> srcAccmembers, ModelUploadContext ctx,Map<String, List<Member>> tarDimMemberMap) {
        // Pairs every source account number with a target number: the member map's target when an
        // entry exists (first entry wins on duplicates), otherwise the same number. Example:
        // source {A1,A2} with mapping A1->B1 gives {A1->B1, A2->A2}. An account mapping row must
        // exist, and each target number must be a target leaf account, or Optional.get throws.
        Set<String> srcAccNumbers = srcAccmembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        DynamicObject accMapper = ctx.getDimmapentity().stream()
                .filter(e -> SysDimensionEnum.Account.getNumber().equals(getDimNumber(e.getDynamicObject("srcdim")))).findFirst().get();
        DynamicObject membermap = accMapper.getDynamicObject("membermap");
        Map<String, String> tarAccMap = Maps.newHashMapWithExpectedSize(30);
        if (membermap != null) {
            ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermap.getLong("id"));
            List<ModeluploadMemberMapper> memberMapperList = Collections.emptyList();
            if(modeluploadMapperInfo!=null){
                memberMapperList = modeluploadMapperInfo.getMapperList();
            }
            if (CollectionUtils.isNotEmpty(memberMapperList)){
                tarAccMap = memberMapperList.stream()
                        .filter(e -> srcAccNumbers.contains(e.getSrcmembernumber()))
                        .collect(Collectors.toMap(ModeluploadMemberMapper::getSrcmembernumber,
                                ModeluploadMemberMapper::getTarmembernumber, (v1, v2) -> v1));
            }
        }
        for (String srcAccNumber : srcAccNumbers) {
            if(!tarAccMap.containsKey(srcAccNumber)){
                tarAccMap.put(srcAccNumber,srcAccNumber);
            }
        }
        List<Member> tarAccMembers = tarDimMemberMap.get(SysDimensionEnum.Account.getNumber());
        Map<String,Member> tarAccMemberMap = Maps.newHashMapWithExpectedSize(30);
        for (Map.Entry<String, String> entry : tarAccMap.entrySet()) {
            // Linear search over all target leaf accounts for every pair.
            Member member = tarAccMembers.stream().filter(e -> e.getNumber().equals(entry.getValue())).findFirst().get();
            tarAccMemberMap.put(entry.getKey(),member);
        }
        return tarAccMemberMap;
    }

    /**
     * 获取勾选的目标组织对应的源端组织成员
     * @param org1 传入org
     * @param ctx
     * @param srcOrgMembers 源
     * @return
     */
    private List<Member> getSrcOrgMemberList(String org1, ModelUploadContext ctx,List<Member> srcOrgMembers) {

        // Works back from selected target entities to source entities: mapping entries whose
        // target is selected contribute their source member. Example: selected T1,T2, mapping
        // S1->T1, source entities S1 and T2 give S1 and T2, the latter through the same-number
        // step below. An entity mapping row must exist, or Optional.get throws.
        String[] orgArry = StringUtils.split(org1,",");

        //勾选组织的目标member编号
        DynamicObject orgMapper = ctx.getDimmapentity().stream()
                .filter(e -> SysDimensionEnum.Entity.getNumber().equals(getDimNumber(e.getDynamicObject("srcdim")))).findFirst().get();
        DynamicObject orgMembermap = orgMapper.getDynamicObject("membermap");
        List<Member> orgMemberList = new ArrayList<>(16);
        //有映射的目标成员
        List<String> orgTarmemberList = new ArrayList<>(16);
        if(orgMembermap!= null){
            List<ModeluploadMemberMapper> orgMemberMapperList = Collections.emptyList();
            ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(orgMembermap.getLong("id"));
            if(modeluploadMapperInfo!=null){
                orgMemberMapperList = modeluploadMapperInfo.getMapperList();
            }
            if (CollectionUtils.isNotEmpty(orgMemberMapperList)){
                orgTarmemberList = orgMemberMapperList.stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toList());
                //有勾选编号的源成员
                List<String> srcOrgMemberNumbers = orgMemberMapperList.stream()
                        .filter(e -> ArrayUtils.contains(orgArry, e.getTarmembernumber()))
                        .map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toList());
                orgMemberList.addAll(srcOrgMembers.stream().filter(e-> srcOrgMemberNumbers.contains(e.getNumber())).collect(Collectors.toList()));
            }
        }

        boolean maponly = orgMapper.getBoolean("maponly");

        //只按照映射 无需处理编号相等的成员
        if(!maponly){
            // orgTarmemberList holds the targets of all entries, selected or not, so a selected
            // target that any entry maps to never falls back to the same-number lookup.
            for (String orgNumber : orgArry) {
                //目标成员-》未查询到mapper源成员
                if(!orgTarmemberList.contains(orgNumber)){
                    Optional<Member> filterMember = srcOrgMembers.stream().filter(e -> e.getNumber().equals(orgNumber)).findFirst();
                    if(filterMember.isPresent()){
                        orgMemberList.add(filterMember.get());
                    }
                }
            }
        }

        return orgMemberList;

    }

    /**
     * Collects, per dimension of the source business model, the members of every view grouped for
     * that dimension except those whose source is INNER_REF, or all members when it has no grouped
     * view. Non-leaf members are kept here, unlike on the target side. The account entry is
     * replaced by all account members of the business model's datasets.
     */
    private Map<String, List<Member>> getSrcDimMemberMap(ModelUploadContext ctx) {
        //所有源维度
        Long srcbizId = ctx.getSrcbiz().getLong("id");
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionBybizmodelId(srcbizId);
        Map<String, List<Member>> srcDimMemberMap = Maps.newHashMapWithExpectedSize(20);
        IModelCacheHelper srcModelCache = ctx.getSrcModelCache();
        for(kd.epm.eb.common.model.Dimension dim : dimensions) {
            Dimension dimension = srcModelCache.getDimension(dim.getId());
            //获取当前业务模型下的所有分组对应的视图
            Map<String, List<Long>> groupViewMap = ctx.getSrcModelCache().getViewGroupViewsByBusModel(ctx.getSrcbiz().getLong("id"));
            List<Long> viewList = groupViewMap.get(dimension.getNumber());
            List<Member> members = Lists.newArrayListWithCapacity(10);
            // Members of several views are appended, so one number can appear more than once; the
            // query builders keep the first occurrence when they turn the list into a map.
            if(CollectionUtils.isEmpty(viewList)){
               members = ctx.getSrcModelCache().getMembers(null, dimension.getNumber());
            }else {
                for(Long vid : viewList){
                    List<Member> vMembers = ctx.getSrcModelCache().getMembers(vid, dimension.getNumber());
                    List<Member> rawMembers = vMembers.stream().filter(e -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getSource())).collect(Collectors.toList());
                    if(!rawMembers.isEmpty()){
                        members.addAll(rawMembers);
                    }
                }
            }
            srcDimMemberMap.put(dimension.getNumber(), new ArrayList<>(members));
        }
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(srcbizId);
        String accDimNumber = SysDimensionEnum.Account.getNumber();
        List<Member> accMembers = srcModelCache.getMembers(null, accDimNumber).stream()
                .filter(e -> datasetIds.contains(e.getDatasetId())).collect(Collectors.toList());
        srcDimMemberMap.put(accDimNumber, accMembers);
        return srcDimMemberMap;
    }

    /**
     * Same collection as the source side but keeps only leaf members, so every target range and
     * mapping check works on leaves; accounts are the leaf accounts of the target business model's
     * datasets.
     */
    private Map<String, List<Member>> getTarDimMemberMap(ModelUploadContext ctx) {
        long tarbizId = ctx.getTarbiz().getLong("id");
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionBybizmodelId(tarbizId);
        Map<String, List<Member>> tarDimMemberMap = Maps.newHashMapWithExpectedSize(20);
        for(kd.epm.eb.common.model.Dimension dim : dimensions) {
            Dimension dimension = ctx.getTarModelCache().getDimension(dim.getId());
            //获取当前业务模型下的所有分组对应的视图
            Map<String, List<Long>> groupViewMap = ctx.getTarModelCache().getViewGroupViewsByBusModel(ctx.getTarbiz().getLong("id"));
            List<Long> viewList = groupViewMap.get(dimension.getNumber());
            List<Member> members = Lists.newArrayListWithCapacity(10);
            if(CollectionUtils.isEmpty(viewList)){
                members = ctx.getTarModelCache().getMembers(null, dimension.getNumber());
            }else {
                for(Long vid : viewList){
                    List<Member> vMembers = ctx.getTarModelCache().getMembers(vid, dimension.getNumber());
                    List<Member> rawMembers = vMembers.stream().filter(e -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getSource())).collect(Collectors.toList());
                    if(!rawMembers.isEmpty()){
                        members.addAll(rawMembers);
                    }
                }
            }
            List<Member> memberNumberList = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
            tarDimMemberMap.put(dimension.getNumber(),memberNumberList);
        }
        //当前业务模型下所有数据集的科目信息
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(tarbizId);
        String accDimNumber = SysDimensionEnum.Account.getNumber();
        List<Member> accMembers = ctx.getTarModelCache().getMembers(null, accDimNumber).stream()
                .filter(e -> datasetIds.contains(e.getDatasetId()) && e.isLeaf()).collect(Collectors.toList());
        tarDimMemberMap.put(accDimNumber, accMembers);
        return tarDimMemberMap;
    }

    /**
     * 构建源端查询字典map
     * @param ctx
     * @param srcDimMemberMap
     * @param tarDimMemberMap
     * @return
     */
    private Map<String, List<Member>> buildSrcQueryDimMemberMap(ModelUploadContext ctx,
                                                                Map<String, List<Member>> srcDimMemberMap,
                                                                Map<String, List<Member>> tarDimMemberMap) {
        // Chooses, per source dimension with a mapping row, the source members that can reach the
        // target: sources of valid member-map entries, plus, without maponly, source members whose
        // number equals a target leaf not involved in the mapping. Example: mapping S1->T1, source
        // {S1,T1,C}, target {T1,S1,C}: S1 from the map, T1 skipped as a mapping target, S1 not
        // added twice, C added, giving [S1,C].
        Map<String, List<Member>> queryDimmemberMap = Maps.newHashMapWithExpectedSize(30);
        for(DynamicObject dimMapper : ctx.getDimmapentity()){
            String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
            if(StringUtils.isBlank(srcdimnumber)){
                continue;
            }
            List<Member> srcMembers = srcDimMemberMap.get(srcdimnumber);

            // A row with a source but no target dimension pins the query to its fixed source
            // member, which must exist among the source members or Optional.get throws.
            if(StringUtils.isBlank(tardimnumber)){
                String srcmembernumber = getMemberNumber(dimMapper.getDynamicObject("srcmember"));
                Member srcMember = srcMembers.stream().filter(e -> e.getNumber().equals(srcmembernumber)).findFirst().get();
                queryDimmemberMap.put(srcdimnumber, Collections.singletonList(srcMember));
                continue;
            }
            List<Member> tarMembers = tarDimMemberMap.get(tardimnumber);
            Map<String, Member> srcMemberMap = srcMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e, (v1, v2) -> v1));
            Set<String> tarMemberSet = tarMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

            List<Member> queryMembers = new ArrayList<>(16);
            //既按照成员映射
            DynamicObject membermap = dimMapper.getDynamicObject("membermap");
            List<ModeluploadMemberMapper> memberMapperList = new ArrayList<>(10);
            if(membermap!=null){
                long membermapId = membermap.getLong("id");
                ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermapId);
                if(modeluploadMapperInfo!=null){
                    memberMapperList = modeluploadMapperInfo.getMapperList();
                }
                // Entries count only when their source number is a source member and their target
                // number a target leaf; the filtered list also feeds the exclusion set below.
                if(CollectionUtils.isNotEmpty(memberMapperList)){
                    //过滤无效mapper（必须含srcmember且含tarmember的才算有效）
                    memberMapperList = memberMapperList.stream()
                            .filter(e -> srcMemberMap.containsKey(e.getSrcmembernumber())
                                    && tarMemberSet.contains(e.getTarmembernumber())).collect(Collectors.toList());
                    if(memberMapperList.isEmpty()){
                        log.info(srcdimnumber+"维度没有有效的成员映射");
                    }
                    List<String> srcMemberNumbers = memberMapperList.stream().map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toList());
                    queryMembers.addAll(srcMembers.stream().filter(e->srcMemberNumbers.contains(e.getNumber())).collect(Collectors.toList()));
                }
            }
            boolean maponly = dimMapper.getBoolean("maponly");
            if(!maponly){
                //取目标端维度相同编码信息（除去mapper的数据以外）
                Set<String> tarMapperMemberSet = memberMapperList.stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toSet());
                Set<String> srcMapperMemberSet = queryMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                for(Member tarMember : tarMembers){
                    if(srcMapperMemberSet.contains(tarMember.getNumber())||tarMapperMemberSet.contains(tarMember.getNumber())){
                        continue;
                    }
                    if(!srcMemberMap.containsKey(tarMember.getNumber())){
                        continue;
                    }
                    queryMembers.add(srcMemberMap.get(tarMember.getNumber()));
                }
            }

            queryDimmemberMap.put(srcdimnumber, queryMembers);

        }
        return queryDimmemberMap;
    }

    /**
     * 构建查询字典map
     * 过滤出有对照关系的目标成员，用来做校验，没有对应关系的维度成员去除
     * @param ctx
     * @param srcDimMemberMap
     * @param tarDimMemberMap
     * @return
     */
    private Map<String, List<Member>> buildTarQueryDimMemberMap(ModelUploadContext ctx,
                                                                Map<String, List<Member>> srcDimMemberMap,
                                                                Map<String, List<Member>> tarDimMemberMap) {
        // Target-side counterpart keyed by target dimension: targets of valid member-map entries,
        // plus, without maponly, target leaves whose number also exists in the source. It does not
        // exclude numbers that are mapping sources; removeTarNoCoverMembers does that for entities
        // only. Example: mapping S1->T1, source {S1,T1,C}, target {T1,S1,C} gives [T1,S1,C].
        Map<String, List<Member>> queryDimmemberMap = Maps.newHashMapWithExpectedSize(30);
        for(DynamicObject dimMapper : ctx.getDimmapentity()){
            String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
            if(StringUtils.isBlank(tardimnumber)){
                continue;
            }
            List<Member> srcMembers = srcDimMemberMap.get(srcdimnumber);
            // Rows whose dimensions are missing from either member map are skipped, which includes
            // rows without a source dimension unless the source map has a blank key.
            List<Member> tarMembers = tarDimMemberMap.get(tardimnumber);
            //还是存在没维度的情况
            if(srcMembers==null||tarMembers==null){
                continue;
            }
            Map<String, Member> srcMemberMap = srcMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e, (v1, v2) -> v1));
            Set<String> tarMemberSet = tarMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

            List<Member> queryMembers = new ArrayList<>(16);
            // A target dimension without source dimension uses only its None member, which must be
            // a target leaf or Optional.get throws.
            if(StringUtils.isBlank(srcdimnumber)){
                Dimension tarDim = ctx.getTarModelCache().getDimension(tardimnumber);
                Member tarMember = tarMembers.stream().filter(e -> e.getNumber().equals(tarDim.getNoneNumber())).findFirst().get();
                queryDimmemberMap.put(tardimnumber, Collections.singletonList(tarMember));
                continue;
            }
            //既要按照成员映射
            DynamicObject membermap = dimMapper.getDynamicObject("membermap");
            if(membermap!=null){
                long membermapId = membermap.getLong("id");
                ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermapId);
                if(modeluploadMapperInfo!=null){
                    List<ModeluploadMemberMapper> memberMapperList = modeluploadMapperInfo.getMapperList().stream()
                            .filter(e -> srcMemberMap.containsKey(e.getSrcmembernumber()) && tarMemberSet.contains(e.getTarmembernumber())).collect(Collectors.toList());
                    if(memberMapperList.isEmpty()){
                        log.info(srcdimnumber+"维度没有有效的成员映射");
                    }
                    List<String> tarMemberNumbers = memberMapperList.stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toList());
                    queryMembers.addAll(tarMembers.stream().filter(e->tarMemberNumbers.contains(e.getNumber())).collect(Collectors.toList()));
                }
            }
            boolean maponly = dimMapper.getBoolean("maponly");
            if(!maponly){
                Set<String> mapSet = queryMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                //补充源端存在的同编码目标成员
                for(Member tarMember : tarMembers){
                    if (mapSet.contains(tarMember.getNumber())){
                        continue;
                    }
                    if(!srcMemberMap.containsKey(tarMember.getNumber())){
                        continue;
                    }
                    queryMembers.add(tarMember);
                }
            }
            queryDimmemberMap.put(tardimnumber, queryMembers);

        }

        return queryDimmemberMap;
    }

    /**
     * Loads the member maps referenced by the scheme rows into the context: headers with fstatus
     * '1', then their entries with fstate '1', grouped by header id. Headers without enabled
     * entries get an empty list. The ids are Long values joined into the IN clause.
     */
    private void initMembermapperMap(ModelUploadContext ctx) {
        //[[mapperBaseId -> mapperMemberList],]
        Map<Long,List<ModeluploadMemberMapper>> membermapperMap = Maps.newHashMapWithExpectedSize(20);
        Set<Long> membermapIds = ctx.getDimmapentity().stream()
                .filter(e -> e.getDynamicObject("membermap") != null)
                .map(e -> e.getDynamicObject("membermap").getLong("id")).collect(Collectors.toSet());
        List<ModeluploadMapperInfo> mapperBaseInfos = Lists.newArrayList();
        if (!membermapIds.isEmpty()) {
            String mapSql = "select fid,fsrcdimview,ftardimview from t_eb_dim_membermap where fstatus='1'  and fid in (" + membermapIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), mapSql)) {
                // The id set is rebuilt from the headers actually returned, so entries of disabled
                // or missing headers are not loaded.
                membermapIds.clear();
                while (ds.hasNext()) {
                    Row row = ds.next();
                    mapperBaseInfos.add(new ModeluploadMapperInfo(row.getLong("fid"), row.getLong("fsrcdimview"), row.getLong("ftardimview")));
                    membermapIds.add(row.getLong("fid"));
                }
            }
            // When no referenced header is enabled the method returns before setting the context's
            // mapper list and map, leaving them as they were.
            if (membermapIds.isEmpty()){
                return;
            }
            String sql = "select fid,fentryid,fsrcmembername,fsrcmembernumber,ftarmembername,ftarmembernumber  from t_eb_dim_membermapval where fstate='1' and fid in (" + membermapIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
                List<ModeluploadMemberMapper> mapperList = new ArrayList<>(16);
                while (ds.hasNext()) {
                    Row row = ds.next();
                    ModeluploadMemberMapper obj = new ModeluploadMemberMapper();
                    obj.setId(row.getLong("fid"));
                    obj.setEntryId(row.getLong("fentryid"));
                    obj.setSrcmembername(row.getString("fsrcmembername"));
                    obj.setSrcmembernumber(row.getString("fsrcmembernumber"));
                    obj.setTarmembername(row.getString("ftarmembername"));
                    obj.setTarmembernumber(row.getString("ftarmembernumber"));
                    mapperList.add(obj);
                }
                //[[mapperBaseId -> mapperMemberList],]
                membermapperMap = mapperList.stream().collect(Collectors.groupingBy(ModeluploadMemberMapper::getId));
            }
        }
        Map<Long, List<ModeluploadMemberMapper>> finalMembermapperMap = membermapperMap;
        mapperBaseInfos.forEach(item -> {
            List<ModeluploadMemberMapper> mapperList = finalMembermapperMap.get(item.getId());
            if(mapperList ==null){
                mapperList = Collections.emptyList();
            }
            item.setMapperList(mapperList);
        });
        ctx.setMapperInfoList(mapperBaseInfos);
        // Every later lookup by membermap id goes through this map; a missing key makes callers
        // treat the row as having no usable member map.
        ctx.setMapperInfoMap(mapperBaseInfos.stream().collect(Collectors.toMap(ModeluploadMapperInfo::getId, e -> e)));
    }

    /**
     * Returns an empty string for a missing reference, so callers can compare with equals and
     * treat blank as no dimension without null checks.
     */
    private String getDimNumber(DynamicObject dimDy){
        if(dimDy!=null){
            return dimDy.getString("number");
        }
        return "";
    }

    private String getMemberNumber(DynamicObject memberDy){
        if(memberDy!=null){
            return memberDy.getString("number");
        }
        return "";
    }

    /**
     * Caps at 99 so only the explicit completion writes in executeUpload store 100; the cache
     * keeps the integer part.
     */
    private Double updateProgress(Double progress, String progressKey) {
        if(progress >= 100) {
            progress = 99.0;//执行完成后再自己设为100
        }
        CacheServiceHelper.put(progressKey,progress.intValue());
        return progress;
    }
    /**
     * Adds to the target dimension the source leaf members, with any missing ancestors, of each
     * mapping row marked istransfermember whose target dimension is listed in the receive
     * parameter. Each dimension runs in its own transaction; on failure it is rolled back and
     * rethrown, the outer catch logs it and skips the remaining rows, and the messages of
     * dimensions already done are returned.
     */
    public List<String> transferDimMember(Set<String> transferDimNumbers,ModelUploadContext ctx){
        log.info("准备传输成员");
        List<DynamicObject> transferRows = ctx.getDimmapentity().stream().filter(d -> d.getBoolean("istransfermember") && transferDimNumbers.contains(d.getString("tardim.number"))).collect(Collectors.toList());
        List<String> successInfo = new ArrayList<>(10);
        try {
            for (DynamicObject transferRow : transferRows) {
                Dimension srcDimension = ctx.getSrcModelCache().getDimension(transferRow.getString("srcdim.number"));
                Dimension tarDimension = ctx.getTarModelCache().getDimension(transferRow.getString("tardim.number"));
                // New members go into the target business model's default view; the source side
                // reads every grouped view of the source dimension, and a dimension with no
                // grouped view entry makes the loop below throw, which ends the transfer.
                Map<String, Long> tarDefaultViewMap = ctx.getTarModelCache().getViewsByBusModel(ctx.getTarbiz().getLong("id"));
                Long tarDefaultViewId = tarDefaultViewMap.get(tarDimension.getNumber());
                Map<String, List<Long>> srcGroupViewMap = ctx.getSrcModelCache().getViewGroupViewsByBusModel(ctx.getSrcbiz().getLong("id"));
                List<Long> srcViewIds = srcGroupViewMap.get(srcDimension.getNumber());
                List<Member> srcLeafMembers = Lists.newArrayListWithCapacity(10);
                for(Long srcViewId : srcViewIds){
                    List<Member> vMembers = ctx.getSrcModelCache().getMembers(srcViewId, srcDimension.getNumber());
                    // Only leaf members whose source is not INNER_REF are candidates; their
                    // ancestors are pulled in by prepareTransferMember as needed.
                    List<Member> rawMembers = vMembers.stream().filter(e -> e.isLeaf() && !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getSource())).collect(Collectors.toList());
                    srcLeafMembers.addAll(rawMembers);
                }
                // Datasets using the target dimension, used to check whether a leaf target parent
                // already holds data.
                List<Dataset> datasets = queryRefDataSets(ctx.getTarModelCache().getModelobj().getId(), tarDimension.getId());
                Set<String> transferFail = new java.util.HashSet<>(16);
                Map<String, DynamicObject> transferMembers = new java.util.HashMap<>(srcLeafMembers.size());
                String srcDimNumber = srcDimension.getNumber();
                log.info("开始传输维度："+srcDimNumber);
                try (TXHandle tx = TX.required("transfer-"+srcDimNumber)) {
                    // 过滤掉被禁用或者依赖父节点也被禁用的节点
                    try {
                        for (Member srcLeafMember : srcLeafMembers) {
                            prepareTransferMember(ctx, srcDimension, tarDimension, tarDefaultViewId, datasets, transferFail, transferMembers, srcLeafMember);
                        }
                        // 把原ID以及父ID设置好
                        Map<Long, DynamicObject> tranMemberMap = transferMembers.values().stream().collect(java.util.stream.Collectors.toMap(k -> k.getLong("id"), v -> v));
                        Map<Long, List<DynamicObject>> groupByPid = transferMembers.values().stream().collect(Collectors.groupingBy(t -> t.getLong("parent")));
                        Set<Long> hasHandle = new java.util.HashSet<>(16);
                        for(Map.Entry<Long, List<DynamicObject>> entry : groupByPid.entrySet()){
                            Long pid = entry.getKey();
                            buildTree(tarDimension, tranMemberMap, hasHandle, entry.getValue(), pid, tarDefaultViewId, ctx);
                        }
                        // Converted to view members whose memberId equals the new id and inserted
                        // into the target default view in one call.
                        List<DimensionViewMember> vmMembers = Lists.newArrayListWithExpectedSize(transferMembers.size());
                        for (DynamicObject dy : transferMembers.values()) {
                            DimensionViewMember vm = Builder.of(DimensionViewMember::new)
                                    .with(DimensionViewMember::setId, dy.getLong("id"))
                                    .with(DimensionViewMember::setMemberId, dy.getLong("id"))
                                    .with(DimensionViewMember::setNumber, dy.getString("number"))
                                    .with(DimensionViewMember::setLevel, dy.getInt("level"))
                                    .with(DimensionViewMember::setLongNumber, dy.getString("longnumber"))
                                    .with(DimensionViewMember::setShowNumber, dy.getString("number"))
                                    .with(DimensionViewMember::setName, dy.getString("name"))
                                    .with(DimensionViewMember::setParentId, dy.getLong("parent"))
                                    .with(DimensionViewMember::setDseq, dy.getInt("dseq")).build();
                            vmMembers.add(vm);
                        }
                        ViewMemberManager.getInstance().insertViewMemberToRawView2(ctx.getTarModelCache().getModelobj().getId(), tarDimension.getNumber(), tarDefaultViewId, vmMembers);
                        // The message reports how many members were queued for this dimension.
                        successInfo.add(ResManager.loadResFormat("【%1】传输成员: %2", "ModelUploadService_3", "epm-eb-business", srcDimension.getName(), tranMemberMap.size()));
                    }catch (Exception e){
                        log.error(srcDimNumber+"传输成员失败："+e.getMessage(), e);
                        tx.markRollback();
                        throw new RuntimeException(e.getMessage(),e);
                    }
                }
            }
        }catch (Exception e){
            log.error("传输成员失败："+e.getMessage(), e);
        }
        return successInfo;
    }

    /**
     * Computes level, dseq and longnumber for one group of new children under pid, computing the
     * parent first. hasHandle holds ids already computed. A computed new parent becomes non-leaf
     * and its children start at dseq 1; an existing target parent lets children continue after its
     * highest dseq; an uncomputed new parent is first handled by recursion on its own parent.
     */
    private void buildTree(Dimension tarDimension, Map<Long, DynamicObject> tranMemberMap, Set<Long> hasHandle, Collection<DynamicObject> children, Long pid, Long tarDefaultViewId, ModelUploadContext ctx) {
        if (hasHandle.contains(pid)) {
            DynamicObject parent = tranMemberMap.get(pid);
            parent.set("isleaf", '0');
            int dseq = 1;
            handleChildren(hasHandle, children, dseq, parent.getInt("level"), parent.getString("longnumber"));
        } else if (!tranMemberMap.containsKey(pid)) {
            // The existing parent is looked up in the target default view by pid, and every child
            // of the group receives the same dseq. Example: parent at level 2 with longnumber R!P
            // and highest child dseq 3 gives each new child dseq 4, level 3 and longnumber
            // R!P!<number>.
            Member parent = ctx.getTarModelCache().getMemberByVid(tarDimension.getNumber(), tarDefaultViewId, pid);
            int dseq = getMaxDSeq(pid, "eb_viewmember", tarDefaultViewId);
            dseq++;
            handleChildren(hasHandle, children, dseq, parent.getLevel(), parent.getLongNumber());
        } else {
            DynamicObject parent = tranMemberMap.get(pid);
            // Recursion climbs through new ancestors until it reaches a computed one or an
            // existing target member; the parent is passed as a single-element group.
            buildTree(tarDimension, tranMemberMap, hasHandle, Collections.singletonList(parent), parent.getLong("parent"), tarDefaultViewId, ctx);
            parent.set("isleaf", '0');
            int dseq = 1;
            handleChildren(hasHandle, children, dseq, parent.getInt("level"), parent.getString("longnumber"));
        }
    }

    /**
     * Highest dseq among children of parentId, limited to one view when querying eb_viewmember
     * with a non-zero view id; 0 when there is none, so the first new child gets 1.
     */
    public int getMaxDSeq(long parentId, String entityNumber,long viewId) {
        QFBuilder builder = new QFBuilder();
        builder.add("parent", "=", parentId);
        if("eb_viewmember".equals(entityNumber) && viewId != 0L){
            builder.add("view", "=", viewId);
        }
        int seq = 0;
        DataSet ds = QueryServiceHelper.queryDataSet("getMaxDSeq", entityNumber, "dseq", builder.toArrays(), "dseq desc", 1);
        try {
            if (ds != null && ds.hasNext()) {
                seq = ds.next().getInteger("dseq");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return seq;
    }

    /**
     * Ids already in hasHandle are skipped, so a member computed on the recursive path keeps its
     * values; longnumber joins the parent's longnumber and the child number with '!'.
     */
    private void handleChildren(Set<Long> hasHandle, Collection<DynamicObject> children, int dseq, int level, String longnumber) {
        for (DynamicObject object : children) {
            if (hasHandle.contains(object.getLong("id"))) {
                continue;
            }
            object.set("level", level + 1);
            object.set("dseq", dseq);
            object.set("isleaf", '1');
            object.set("longnumber", longnumber + "!" + object.getString("number"));
            hasHandle.add(object.getLong("id"));
        }
    }

    /**
     * Reads the receive parameter of the target model and version valid today (startdate on or
     * before, enddate after) and returns its receiving dimension numbers; an empty set when none
     * is found, in which case no mapping row transfers members.
     */
    private Set<String> queryRecParameter(Long tarModelId, Long versionId) {
        Date today = TimeServiceHelper.today();
        QFilter qFilter = new QFilter("model", "=", tarModelId);
        QFilter qFilter1 = new QFilter("startdate", "<=", today);
        qFilter1.and("enddate", ">", today);
        QFilter qFilter2 = new QFilter("version", "=", versionId);
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_receiveparameter", "id,recdims,recdims.recdim",
                new QFilter[]{qFilter, qFilter1, qFilter2});
        if (object != null) {
            DynamicObjectCollection recdims = object.getDynamicObjectCollection("recdims");
            if (recdims != null) {
                return recdims.stream().map(r -> r.getString("recdim.number")).collect(Collectors.toSet());
            }
        }
        return new java.util.HashSet<>(0);
    }

    /**
     * Loads every dataset of the model that uses the dimension; an empty id list gives an empty
     * result.
     */
    private List<Dataset> queryRefDataSets(Long modelId, Long dimensionId){
        List<Long> datasetIds = DatasetServiceHelper.queryDatasetIds(modelId, dimensionId);
        List<Dataset> datasets = new ArrayList<>(datasetIds.size());
        DynamicObjectCollection _datasets = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
        if (_datasets != null) {
            _datasets.forEach(d -> datasets.add(Dataset.of(d)));
        }
        return datasets;
    }

    /**
     * False without datasets; otherwise asks the OLAP service whether any of them holds data for
     * this member.
     */
    private boolean hasData(Model model, String dimNumber, List<Dataset> datasets, String memNumber){
        if (datasets.isEmpty()) {
            return false;
        }
        return !ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, Collections.singleton(memNumber)).isEmpty();
    }

    /**
     * 过滤出含有数据的成员，已确定转移的成员，转移失败的成员
     * @param ctx
     * @param srcDimension
     * @param tarDimension
     * @param tarViewId
     * @param datasets
     * @param transferFail
     * @param transferMembers
     * @param srcLeafMember
     */
    private void prepareTransferMember(ModelUploadContext ctx, Dimension srcDimension, Dimension tarDimension, Long tarViewId, List<Dataset> datasets, Set<String> transferFail, Map<String, DynamicObject> transferMembers, Member srcLeafMember) {
        // Decides, recursively, whether one source member can be added to the target and under
        // which parent, recording the result in transferMembers (number to new row) or
        // transferFail (numbers). Disabled members, members whose parent failed, and children of a
        // leaf target parent that already holds data fail. Under the root or an existing target
        // parent, members already in the target view are neither queued nor failed.
        Model tarModel = ctx.getTarModelCache().getModelobj();
        String pNumber = srcLeafMember.getParentNumber();
        String number = srcLeafMember.getNumber();
        //被禁用了，不转移
        if (srcLeafMember.isDisable()){
            transferFail.add(number);
            return;
        }
        //已处理过了
        if (isTransfered(transferFail, transferMembers, number)){
            return;
        }
        //上级已经转移失败，自己也是不能转移
        if (transferFail.contains(pNumber)){
            transferFail.add(number);
            return;
        }

        //源是否根成员
        String srcRootMember = srcDimension.getNumber();
        if (srcLeafMember instanceof ViewMember) {
            ViewMember srcViewMember = (ViewMember) srcLeafMember;
            Long srcViewId = srcViewMember.getViewId();
            srcRootMember = ctx.getSrcModelCache().getRootMember(srcDimension.getNumber(), srcViewId).getNumber();
        }
        if (pNumber.equals(srcRootMember)) {
            //挂到目标视图的根成员下
            ViewMember tarRootMember = (ViewMember) ctx.getTarModelCache().getRootMember(tarDimension.getNumber(), tarViewId);
            Map<String, Member> tarMemberMap = tarDimension.getAllMemberMap(tarViewId);
            if (!tarMemberMap.containsKey(srcLeafMember.getNumber())){
                // Top-level source members attach under the target view root, referenced by its
                // view member id.
                transferMembers.put(srcLeafMember.getNumber(),memberToDyObject(srcLeafMember,tarModel.getId(),tarDimension.getId(),tarRootMember.getVid()));
            }
            return;
        }
        //父成员已转移
        if (transferMembers.containsKey(pNumber)) {
            transferMembers.put(srcLeafMember.getNumber(),
                    memberToDyObject(srcLeafMember,tarModel.getId(),tarDimension.getId(),transferMembers.get(pNumber).getLong("id")));
        }else {
            //目标是否拥有此父成员
            Map<String, Member> tarMemberMap = tarDimension.getAllMemberMap(tarViewId);
            if (tarMemberMap.containsKey(pNumber)){
                ViewMember parent = (ViewMember) tarMemberMap.get(pNumber);
                //父成员是叶子成员时需要判断是否已经有数据，有数据禁止转移
                if (parent.isLeaf() && hasData(tarModel, tarDimension.getNumber(), datasets, pNumber)) {
                    // An existing target leaf that already holds data cannot become a parent, so
                    // the child fails instead.
                    transferFail.add(number);
                    return;
                }
                if (!tarMemberMap.containsKey(srcLeafMember.getNumber())){
                    transferMembers.put(srcLeafMember.getNumber(), memberToDyObject(srcLeafMember, tarModel.getId(), tarDimension.getId(), parent.getVid()));
                }
            }else {
                // 获取父级成员
                Member parent = null;
                if (srcLeafMember instanceof ViewMember) {
                    ViewMember srcViewMember = (ViewMember) srcLeafMember;
                    Long srcViewId = srcViewMember.getViewId();
                    parent = ctx.getSrcModelCache().getMember(srcDimension.getNumber(), srcViewId, pNumber);
                }

                // The source parent can only be resolved for view members; when it cannot, the
                // parent number is marked failed while this member is neither queued nor marked.
                if (parent==null) {
                    transferFail.add(pNumber);
                }else {
                    prepareTransferMember(ctx, srcDimension, tarDimension, tarViewId, datasets, transferFail, transferMembers, parent);
                    if (transferMembers.containsKey(pNumber)){
                        transferMembers.put(srcLeafMember.getNumber(), memberToDyObject(srcLeafMember, tarModel.getId(), tarDimension.getId(), transferMembers.get(pNumber).getLong("id")));
                    }else {
                        transferFail.add(number);
                    }
                }
            }
        }
    }

    /**
     * 成员是否已被处理过
     * @param transferFail
     * @param transferMembers
     * @param number
     * @return
     */
    private boolean isTransfered(Set<String> transferFail, Map<String, DynamicObject> transferMembers, String number) {
        // A member counts as processed when it is queued or failed, which stops repeated work when
        // several leaves share ancestors.
        return transferMembers.containsKey(number) || transferFail.contains(number);
    }

    /**
     * 原成员转化为新成员
     * @param member
     * @param modelId
     * @param dimensionId
     * @param pid
     * @return
     */
    private DynamicObject memberToDyObject(Member member, Long modelId, Long dimensionId, Long pid) {
        // Builds a new member row for the target dimension with a freshly generated id, also used
        // as masterid, under parent pid. It starts as an aggregatable leaf with dseq 1 and the
        // source member's level; buildTree and handleChildren later overwrite level, dseq, isleaf
        // and longnumber.
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        dyna.set("id", DBServiceHelper.genGlobalLongId());
        dyna.set("status", "C");
        dyna.set("enable", "1");
        Date now = TimeServiceHelper.now();
        dyna.set("createtime", now);
        dyna.set("modifytime", now);
        Long currUserId = RequestContext.get().getCurrUserId();
        dyna.set("creator", currUserId);
        dyna.set("modifier", currUserId);
        dyna.set("model", modelId);
        dyna.set("dimension", dimensionId);
        dyna.set("number", member.getNumber());
        dyna.set("name", member.getName());
        dyna.set("membersource", MemberSourceEnum.ADD.getIndex());
        dyna.set("isleaf", '1');
        dyna.set("storagetype", "2");
        // 主数据ID
        dyna.set("masterid", dyna.getLong("id"));
        //可汇总
        dyna.set("aggoprt", '1');
        dyna.set("dseq", 1);
        dyna.set("level", member.getLevel());
        dyna.set("parent", pid);
        dyna.set("datatype", "0");
        return dyna;
    }
}
