/*
 * Imports rows from an external source into a dataset of the model's multidimensional store and
 * writes them as cells. init loads the dataset's dimensions and per-dimension views, lets scheme
 * views override them, and optionally deletes existing target data, writing the delete condition
 * or its error to the main log. coverToEbData turns each source row into one leaf member number
 * per dimension, has the subclass build cells from them, checks text length and write permission,
 * and logs each failing row. saveData then writes the cells, replacing or incrementing by metric
 * aggregation. init must run first, because it clears the written-key set and fills the dimension
 * list and view map that the later steps read.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Base for inbound handlers; subclasses supply selToKdCell to build cells from a row and the
 * resolved member numbers, and may override the row, dimension-map and view hooks.
 */
abstract class DataInIntegrationHandler extends DataIntegrationHandler {

    /**
     * Keys of cells with aggregated metrics already written in this run; saveToOlap uses it to
     * choose between replacing and incrementing, and init clears it.
     */
    private Set<String> incrSet = new HashSet<>(16);
    //数据集下的全部维度
    private List<Dimension> ebDimList;
    //维度编码与视图ID的映射
    private Map<String, Long> dimViewMap;
    /**
     * Built on first use in checkCellDataPerm and then reused for every later row handled by this
     * instance.
     */
    private DimMemberPermChecker permChecker;

    /**
     * Sets up per-run state; the delete step runs last here, before any row is converted or saved,
     * so data written by this run is never removed by it.
     */
    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        //初始化公共参数
        super.init(globalContext);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        incrSet.clear();
        ebDimList = modelCacheHelper.getDimensionList(getDataIntegration().getDatasetid());
        dimViewMap = modelCacheHelper.getViewsByDataSet(getDataIntegration().getDatasetid());
        List<DataIntegrationQuery> filters = globalContext.getExecuteCondition().getFilters();
        // 获取方案中配置的维度视图，覆盖默认视图
        Map<String, Long> schemeDimviewMap = getSchemeDimviewMap(getDataIntegration(),filters);
        // Scheme views replace the dataset default for the same dimension number; dimensions they
        // don't name keep the default view.
        if (!schemeDimviewMap.isEmpty()){
            dimViewMap.putAll(schemeDimviewMap);
        }
        checkAndDelOldData(globalContext);
        return new IntegrationCusContext();
    }

    /**
     * Hook for view ids that init merges over the dataset's default views.
     */
    public Map<String, Long> getSchemeDimviewMap(AbstractDataIntegration dataIntegration , List<DataIntegrationQuery> filters){
        return null;
    }

    /**
     * Builds scheme-level views from the integration ranges: a filter's view id is collected by
     * dimension number first, then each range with a dimension number contributes a view by its
     * value type.
     */
    @NotNull
    protected HashMap<String, Long> getCommonView(AbstractDataIntegration dataIntegration, List<DataIntegrationQuery> filters) {
        List<IntegrationRange> integrationRanges = dataIntegration.getIntegrationRanges();
        HashMap<String, Long> filterViewMap = new HashMap<>(16);
        // 节点视图优先用下面筛选中放入查询条件的值
        if (CollectionUtils.isNotEmpty(filters)){
            for (DataIntegrationQuery filter : filters) {
                if (IDUtils.isNotNull(filter.getViewId())){
                    filterViewMap.put(filter.getDimNumber(),filter.getViewId());
                }
            }
        }
        HashMap<String, Long> resultMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(integrationRanges)){
            // 一般范围中只有一个东西
            for (IntegrationRange integrationRange : integrationRanges) {
                // For a SCHEME range only the first range member's view counts, e.g. members with
                // views 7 and 9 give the dimension view 7; a null view id adds nothing.
                if (DataIntegrationGetValType.SCHEME ==  integrationRange.getGetValType() && StringUtils.isNotEmpty(integrationRange.getDimNumber())){
                    List<MemberCondition> rangeMembers = integrationRange.getRangeMembers();
                    if (CollectionUtils.isNotEmpty(rangeMembers)){
                        MemberCondition memberCondition = rangeMembers.get(0);
                        if (IDUtils.isNotNull(IDUtils.toLong(memberCondition.getViewId()))){
                            resultMap.put(integrationRange.getDimNumber(),IDUtils.toLong(memberCondition.getViewId()));
                        }
                    }
                } else if (DataIntegrationGetValType.CONDITION ==  integrationRange.getGetValType() && StringUtils.isNotEmpty(integrationRange.getDimNumber()) && filterViewMap.containsKey(integrationRange.getDimNumber())){
                    // For a CONDITION range the view comes from the matching execute filter, so
                    // the view picked at run time wins.
                    resultMap.put(integrationRange.getDimNumber(),filterViewMap.get(integrationRange.getDimNumber()));
                }
            }
        }
        // When two ranges share a dimension number the later one overwrites the earlier entry.
        return resultMap;
    }

    /**
     * When the run asks for old data to be deleted, builds the member condition from the mappings
     * and deletes it, then records the condition, the error, or the no-delete text in the main
     * log's delete-info field.
     */
    protected void checkAndDelOldData(IntegrationContext globalContext) {
        ExecuteCondition executeCondition = globalContext.getExecuteCondition();
        String delDataInfo = null;
        if (executeCondition.isDelOldData()){
            try {
                AbstractDataIntegration dataIntegration = getDataIntegration();
                Set<String> metricMembers = new HashSet<>(16);
                Map<String, Set<String>> memberMap = new HashMap<>(16);

                List<IntegrationDimMapGroup> dimMapGroups = dataIntegration.getDimMapGroups();
                // Constant target members from every mapping group: metric members are kept apart,
                // other dimensions are grouped by dimension number; mappings without a constant
                // member add nothing.
                for (IntegrationDimMapGroup mapGroup: dimMapGroups){
                    for (DataIntegrationDimMap dataIntegrationDimMap : mapGroup.getMemberMaps()){
                        String dimNumber = dataIntegrationDimMap.getDimtarget();
                        String dimmember = dataIntegrationDimMap.getDimmembnum();
                        if (StringUtils.isNotEmpty(dimmember)){
                            if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(),dimNumber)){
                                metricMembers.add(dimmember);
                            } else {
                                memberMap.computeIfAbsent(dimNumber,key->new HashSet<>(16)).add(dimmember);
                            }
                        }
                    }
                }
                //参数配置中，获得值范围替换
                for ( Map.Entry<String, List<Member>> entry : getMemberFilters().entrySet()){
                    // A configured value range replaces, not extends, the members gathered for its
                    // dimension, including the metric set.
                    String dimNumber =   entry.getKey();
                    Set<String> memberSet = new HashSet<>(16);
                    entry.getValue().forEach(member->memberSet.add(member.getNumber()));
                    if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(),dimNumber)){
                        metricMembers = memberSet;
                    } else {
                        memberMap.put(dimNumber,memberSet);
                    }
                }
                if (dataIntegration instanceof DataIntegration){
                    List<DataIntegrationMetricMap> metMapList = ((DataIntegration) dataIntegration).getMetMapList();
                    // For this entity type a non-empty metric mapping list decides the metric set,
                    // overriding both sources above.
                    if (!metMapList.isEmpty()){
                        metricMembers = metMapList.stream().map(DataIntegrationMetricMap::getMetrictarget).collect(Collectors.toSet());
                    }
                }
                String loginIp = RequestContext.getOrCreate().getLoginIP();
                RequestContext.getOrCreate().setLoginIP(loginIp);
                // One delete per metric member, each with the full non-metric member map; an empty
                // metric set deletes nothing.
                for (String metricMember : metricMembers){
                    ShrekOlapServiceHelper.deleteData(getModelId(), dataIntegration.getDatasetid(), memberMap, metricMember);
                }
                // A copy with the metric set added is used only for the log text, so memberMap
                // stays as it was passed to the deletes.
                Map<String, Set<String>> deleteMemberMap = new HashMap<>(memberMap);
                deleteMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricMembers);
                delDataInfo = ResManager.loadResFormat("删除条件：%1。", "DataIntegrationDataService_12", "epm-eb-business",
						new Object[] {JSON.toJSONString(deleteMemberMap)});
            } catch (Exception e){
                // The failure is logged and stored as text only; init goes on and returns
                // normally.
                log.error("checkAndDelOldData", e);
                delDataInfo = ResManager.loadResFormat("删除失败：%1", "DataIntegrationDataService_13", "epm-eb-business",
						new Object[] {e.getMessage()});

            }
        } else {
            delDataInfo = ResManager.loadKDString("不删除", "DataIntegrationDataService_16", "epm-eb-business");
        }
        // Runs in all three outcomes, so the log always shows whether and what was deleted.
        IntegrationLogHelper.updateLogInfo(getMainLogId(), new String[]{"fdeletedatainfo"}, new Object[]{delDataInfo});
    }

    /**
     * 行数据转换
     * @param globalContext
     * @param cusContext
     * @return
     */
    public List<IKDCell> coverToEbData(IntegrationContext globalContext, IntegrationCusContext cusContext){
        // Converts every source row to cells; a failing row is logged and skipped, while the other
        // rows still convert. The result is also stored as the context's target rows that saveData
        // writes.
        List<IKDCell> allCells = new ArrayList<>(16);
        List sourceDataRows = cusContext.getSourceRowData();
        if (sourceDataRows == null){
            return allCells;
        }
        List<Dimension> ebDimList = getEbDimList();
        Map<String, Long> viewMap = getDimViewMap();
        // Stays -1 with a null metricDim when the dataset has no metric dimension; both are passed
        // to selToKdCell as they are.
        int metricIndex = -1;
        Dimension metricDim = null;
        for(int i = 0; i < ebDimList.size(); i++){
            if (SysDimensionEnum.Metric.getNumber().equals(ebDimList.get(i).getNumber())){
                metricIndex = i;
                metricDim = ebDimList.get(i);
                break;
            }
        }
        Map<Long, MemberMapPPO> srcDimMemberMapperMap = getMemberMap();

        // Reused for each row and cleared before the row is parsed.
        List<IKDCell> cells = new ArrayList<>(16);
        Long datasetId = getDataIntegration().getDatasetid();
        String[] dimMemberNums = null;
        for (Object row : sourceDataRows) {
            //行检查
            boolean match = true;
            // A non-null message marks the row failed without resolving any members.
            String errMsg = validateRow(row, cusContext);
            if (errMsg != null) {
                match = Boolean.FALSE;
            } else {
                cells.clear();
                // Slots follow ebDimList order, so slot i holds the member number for dimension i.
                dimMemberNums = new String[ebDimList.size()];
                int index = 0;
                // 先获取到当前行对应的ebkd维度的行维度映射（一般情况下是一对一的）
                Map<String, DataIntegrationDimMap> dimMap4Target = getDimMaps(row, cusContext);
                // 如果为null说明这个字段没配置成员映射，跳过
                if (dimMap4Target == null) {
                    errMsg = ResManager.loadKDString("该行数据未匹配上维度映射", "DataInIntegrationHandler_1", "epm-eb-business");
                    match = Boolean.FALSE;
                } else {
                    for (Dimension dim : ebDimList) {
                        String ebDimNumber = dim.getNumber();
                        Long viewId = viewMap.get(ebDimNumber);
                        String targetDimMember = null;
                        DataIntegrationDimMap dimMap = dimMap4Target.get(ebDimNumber);
                        // A missing mapping for a non-metric dimension throws outside the per-row
                        // catch, so it stops the whole conversion rather than skipping one row.
                        if (dimMap == null && !SysDimensionEnum.Metric.getNumber().equals(ebDimNumber)) {
                            throw new KDBizException(ResManager.loadKDString("体系维度发生变动，请重新配置维度映射。", "DataIntegrationDataService_4", "epm-eb-business"));
                        } else if (dimMap != null) {
                            String sourceField = dimMap.getDimsource();
                            Member member = null;
                            if (StringUtils.isBlank(sourceField)) {
                                //字段为空意味着配置的常数 直接取出dimmember
                                //根据成员编码取出的维度成员必须为明细成员
                                targetDimMember = dimMap.getDimmembnum();
                                member = dim.getMember(viewId, targetDimMember);
                                // A constant member must exist in the dimension's view and be a
                                // leaf; for the account dimension it must also belong to this
                                // dataset.
                                if (member == null
                                        || !member.isLeaf()
                                        || (SysDimensionEnum.Account.getNumber().equals(ebDimNumber) && !datasetId.equals(member.getDatasetId()))) {
                                    errMsg = ResManager.loadResFormat("指定的维度成员不存在或非明细,维度：%1,成员：%2", "DataIntegrationDataService_19", "epm-eb-business",new Object[]{ebDimNumber,targetDimMember});
                                    match = Boolean.FALSE;
                                    break;
                                }
                            } else {
                                // Field-mapped case: getConfigNumber resolves the target number
                                // from the member map or fixed values; a blank result falls back
                                // to using the source value itself as the member number.
                                Pair<String, String> sourceValPair = getFieldValueNotNull(row, cusContext, sourceField);
                                MemberMapPPO memberMapPPO = srcDimMemberMapperMap.get(dimMap.getDimmembmapid());
                                targetDimMember = getConfigNumber(dimMap, memberMapPPO, row, cusContext, sourceValPair);
                                String sourceVal = sourceValPair.p2;
                                String matchField = sourceValPair.p1;
                                if (StringUtils.isBlank(targetDimMember)){
                                    // The fallback is refused when the member map lists this value
                                    // as a target value for the field, leaving member null so the
                                    // row fails.
                                    if (canMapValByNumber(matchField, sourceVal, memberMapPPO)){
                                        member = dim.getMember(viewId, sourceVal);
                                    }
                                } else {
                                    member = dim.getMember(viewId,targetDimMember);
                                }
                                if (member == null
                                        || !member.isLeaf()
                                        || (SysDimensionEnum.Account.getNumber().equals(ebDimNumber) && !datasetId.equals(member.getDatasetId()))) {
                                    errMsg = ResManager.loadResFormat("维度成员没有匹配上或非明细,目标维度：%1,源字段值：%2", "DataIntegrationDataService_5", "epm-eb-business",new Object[]{ebDimNumber,sourceVal});
                                    match = Boolean.FALSE;
                                    break;
                                }
                                // Stores the number of the member found, so the slot holds the
                                // dimension's own number.
                                targetDimMember =  member.getNumber();
                            }
                        }
                        // For a metric dimension without a mapping the slot stays null, leaving
                        // the metric to selToKdCell.
                        dimMemberNums[index++] = targetDimMember;
                    }
                }
            }
            if (!match) {
                addDetailLog(errMsg, row, cusContext);//解析失败的只在此处记录
            } else {
                //解析出当前行的所有单元格
                try {
                    // Any exception from building or checking cells is caught below, so only this
                    // row is logged and dropped.
                    selToKdCell(cells, dimMemberNums, row, metricIndex, metricDim, cusContext);
                    //校验字符长度 limit 600
                    checkStrValLength(cells);
                    //校验维度组合的写权限
                    checkCellDataPerm(globalContext, cells, ebDimList, viewMap);
                    if (logAllMapData) {
                        addDetailLog(null, row, cells, cusContext);//所有值都写日志
                    }
                } catch (Exception e) {
                    addDetailLog(e.getMessage(), row, cusContext);//出现错误的在此处记录
                    continue;
                }
                // Copies the row's cells into the result before the shared list is cleared for the
                // next row.
                allCells.addAll(cells);
            }
        }
        cusContext.setTargetRowData(allCells);
        return allCells;
    }

    /**
     * 校验一行数据，有些需求无需要进行行校验，重写validateRow函数跳过即可
     * @param rowData
     * @param cusContext
     * @return
     */
    protected String validateRow(Object rowData, IntegrationCusContext cusContext) {
        // Returns an error message for a bad row, or null to accept it; the base accepts every
        // row.
        return null;
    }

    /**
     * 校验单元格维度组合的写权限，存在无权限的组合时抛出异常
     * todo 多个单元格时对同一个组合进行校验,需要优化重复校验
     * @param cells
     * @param ebDimList
     * @param viewMap
     */
    private void checkCellDataPerm(IntegrationContext globalContext, List<IKDCell> cells, List<Dimension> ebDimList, Map<String, Long> viewMap){
        // Runs only when the execute condition asks for member permission filtering; the checker
        // is built for the current user with write permission over all dataset dimensions.
        ExecuteCondition executeCondition = globalContext.getExecuteCondition();
        if (executeCondition.isFilterMemberPerm()){
            List<String> dimNumList = ebDimList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            if (permChecker == null){
                permChecker = DimMembPermHelper.getPermChecker(executeCondition.getModelId(),
                        executeCondition.getBizModelId(),dimNumList, UserUtils.getUserId(), DimMembPermType.WRITE);
            }
            // A user with full permission skips the per-cell check.
            if (!permChecker.hasAllPerm()) {
                List<String> errorList = new LinkedList<>();
                for (IKDCell cell : cells) {
                    String[] dimNumbers = cell.getMeta().getNumber();

                    Map<String, MemberItem> memberGroup = toMemberItemMap(cell, dimNumList, viewMap);
                    if (!permChecker.check(memberGroup)) {
                        errorList.add("[" + String.join(",", dimNumbers) + "]");
                    }
                }
                // Every denied combination in the row is listed in one exception, which
                // coverToEbData catches to drop the row.
                if (errorList.size() > 0) {
                    throw new KDBizException(ResManager.loadKDString("没有维度组合%s的权限", "DataIntegrationDataService_20", "epm-eb-business", String.join(",", errorList)));
                }
            }
        }
    }

    /**
     * Up to 600 characters are accepted; a 601-character text value throws and the row is dropped.
     */
    private void checkStrValLength(List<IKDCell> cells) {
        for (IKDCell cell : cells){
            IKDValue value = cell.getValue();
            if (value != null && value.isString() && value.getString().length() > 600) {
            	throw new KDBizException(ResManager.loadKDString("文本超过600字符，超出存储限制。","DataInIntegrationHandler_2","epm-eb-business"));
            }
        }
    }

    /**
     * Chooses the target-dimension mappings for a row; the base returns the same handler-wide map
     * for every row, and a null result fails the row.
     */
    protected Map<String, DataIntegrationDimMap> getDimMaps(Object rowData, IntegrationCusContext cusContext){
        return getDimMap();
    }

    /**
     * rowData 行数据
     * dimMemberNums 成员编码
     * @param cells
     * @param dimMemberNums
     * @param row
     * @param indexOfMet
     * @param metricDim
     * @param cusContext
     */
    abstract void selToKdCell(List<IKDCell> cells, String[] dimMemberNums, Object row, int indexOfMet, Dimension metricDim, IntegrationCusContext cusContext);

    /**
     * 保存数据到olap
     *
     * @param globalContext
     * @param cusContext
     * @param schemeNumber
     */
    @Override
    public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext, String schemeNumber) {
        // Writes the cells stored by coverToEbData, using the same model cache as the conversion.
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        saveToOlap(cusContext.getTargetRowData(), modelCacheHelper, schemeNumber);
    }

    /**
     * 指标无聚合时按替换方式写入
     * 指标有聚合时，同一key第一次按替换方式写入，之后的数据作为增量累加写入
     * 因此写入顺序很重要
     * @param cells
     */
    protected void saveToOlap(List<IKDCell> cells, IModelCacheHelper modelCache, String schemeNumber) {
        // Splits cells into replace writes and increment writes, then saves the replace list first
        // and the increment list second.
        if (cells == null || cells.isEmpty())
            return;
        Long modelId = modelCache.getModelobj().getId();
        Long datasetId = getDataIntegration().getDatasetid();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        List<BGCell> newCells = Lists.newArrayList();
        List<BGCell> incrCells = Lists.newArrayList();
        for (IKDCell kdCell : cells){
            String key = kdCell.getKey();
            BGCell bgCell = AlgoCalcUtils.toBGCell(kdCell, modelCache, dimensions, getDimViewMap());
            String met = bgCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            //同key的指标，第一次指标数据还是直接写入，第二次即在此基础上累积
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, met);
            boolean isAgg = metMember.hasAgg();
            // Non-aggregated metrics always replace. For an aggregated metric, e.g. values 10, 5
            // and 3 under one key, 10 replaces and 5 and 3 are added, giving 18; incrSet persists
            // across calls until the next init, so a key seen in an earlier batch is incremented.
            if (!isAgg){
                newCells.add(bgCell);
            } else if (incrSet.contains(key)) {
                incrCells.add(bgCell);
            } else {
                incrSet.add(key);
                newCells.add(bgCell);
            }
        }
        // The first save writes non-incrementally and asks for an error on data locks.
        OlapWriteOption olapWriteOption = new OlapWriteOption();
        olapWriteOption.setDataLockThrowErr(true);
        olapWriteOption.setIncrement(false);
        OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
        OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, newCells), olapWriteOption);
        //增量
        olapWriteOption.setIncrement(true);
        // Trace info and the audit context are set again, so the increment save carries the same
        // scheme and event.
        OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
        OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, incrCells), olapWriteOption);
    }

    /**
     * Without a member map any source value may be used as a member number; with one, a value
     * found among the map's target values for that field is refused.
     */
    protected boolean canMapValByNumber(String sourceField, String sourceVal, MemberMapPPO memberMapPPO) {
        if (memberMapPPO != null){
            // 是否过滤掉未匹配上别名
            Set<String> targetVal = memberMapPPO.getTargetVal(sourceField);
            return !targetVal.contains(sourceVal);
        }
        return true;
    }

    /**
     * 源字段值转换为目标值(成员编码目前只能匹配编码)，如果返回null则代表值没有匹配上，这条维度值的数据则不进行处理
     * @param dimMap 维度映射
     * @param memberMap 成员映射，未配置时为null
     * @param rowData 行数据
     * @param param 上下文
     * @param sourceValPair 源字段与源字段的值
     * @return
     */
    private String getConfigNumber(DataIntegrationDimMap dimMap, MemberMapPPO memberMap, Object rowData, IntegrationCusContext param, Pair<String,String> sourceValPair) {
        // With a member map, the source value (optionally joined with a reference field value) is
        // looked up, per field or globally, and the pair's first item is the target number.
        // Without one, the fixed source and target values decide the result. Null means no number
        // was configured.
        String targetNumber = null;
        String sourceVal = sourceValPair.p2;
        String sourceField = sourceValPair.p1;
        // 如果配置了成员映射，优先使用成员映射
        if (memberMap != null) {
            //成员映射的过滤掉未匹配上的别名选项不放入此处
            if (memberMap.getRefField() != null){
                // The reference field's value is appended with a fixed separator, so map keys for
                // such mappings carry both values.
                sourceVal += "。.&.。" + getFieldValueNotNull(rowData, param, memberMap.getRefField()).p2;
            }
            Pair<String, String> targetInfo;
            if (memberMap.isCheckSourceField()){
                targetInfo = memberMap.getMemberMapBySField(sourceField).get(sourceVal);
            } else {
                targetInfo = memberMap.getMemberMap().get(sourceVal);
            }
            if (targetInfo != null) {
                targetNumber = targetInfo.p1;
            }
        } else {
            // Example: source fixed value A and target fixed value B give B when the row holds A
            // and null otherwise; a fixed source value alone passes A through unchanged; a fixed
            // target value alone is always returned.
            String sourceFixVal = dimMap.getSourceFixVal();
            String targetFxiVal = dimMap.getDimmembnum();
            if (StringUtils.isEmpty(sourceFixVal) && StringUtils.isNotEmpty(targetFxiVal)) {
                //源字段值对应固定目标值
                targetNumber = targetFxiVal;
            } else if (StringUtils.isNotEmpty(sourceFixVal) && StringUtils.isEmpty(targetFxiVal)) {
                //源值对应固定的源值
                targetNumber = sourceFixVal.equals(sourceVal) ? sourceVal : null;
            } else if (StringUtils.isNotEmpty(sourceFixVal) && StringUtils.isNotEmpty(targetFxiVal)) {
                //源固定值对应固定目标值
                targetNumber = sourceFixVal.equals(sourceVal) ? targetFxiVal : null;
            } else {
                // With neither fixed value set, the subclass default mapping decides.
                targetNumber = getNumberByDefaultMap(rowData, param, sourceVal, sourceField);
            }
        }
        return targetNumber;
    }

    /**
     * Hook for a default mapping; the base returns null, so the caller tries the source value as
     * the member number.
     */
    protected String getNumberByDefaultMap(Object rowData, IntegrationCusContext param, String sourceVal, String sourceField){
        return null;
    }

    /**
     * Creates an empty list on first use, so callers get a list rather than null.
     */
    public List<Dimension> getEbDimList() {
        if (ebDimList == null){
            ebDimList = new ArrayList<>(16);
        }
        return ebDimList;
    }

    /**
     * Creates an empty map on first use, so view lookups return null ids instead of failing on a
     * missing map.
     */
    public Map<String, Long> getDimViewMap() {
        if (dimViewMap == null){
            dimViewMap =new HashMap<>(16);
        }
        return dimViewMap;
    }


}
