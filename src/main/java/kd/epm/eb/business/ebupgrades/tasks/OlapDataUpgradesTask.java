/*
 * Rebuilds the OLAP storage of each model queued in the global upgrade context and moves its old
 * cube data into the new layout. execute drops and recreates the cube for a model's default
 * dataset, then updateData builds one query over the old dimensions through buildCommandInfo and
 * addDimMembInfo and runs it once per leaf entity. getNewMembStrs maps each returned cell to the
 * new model's dimension order, using the period map from getPeriodMembMap, and the cell is
 * streamed to a saver on the new dataset. rollBack drops the default-dataset cubes of queued
 * models that are not EB type, while backData, loadData and release do nothing.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.common.cache.ModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 模型升级后，重建模型库表，并将老库表中的历史数据按新模型维度转换后写入新库表
 */
public class OlapDataUpgradesTask extends AbstractUpgradesTask {

    /**
     * No backup is taken, so rollBack can only drop tables and cannot restore earlier data.
     */
    @Override
    public void backData() {
        //暂不备份
    }

    @Override
    public void execute() {
        // Models are processed one at a time in the order given by the context, and the first
        // failing model throws out of the loop.
        UpgradesContext globalContext = getGlobalContext();
        List<Long> toUpModelIds = globalContext.getToUpModelIds();

        for (Long modelId : toUpModelIds) {
            // A missing context or a model already flagged as EB stops the whole upgrade with a
            // business exception before any table is touched.
            ModelContext modelInfo = globalContext.getModelInfo(modelId);
            if (modelInfo == null) {
                throw new KDBizException("model cache is empty:".concat(String.valueOf(modelId)));
            }
            Model modelCache = modelInfo.getModelCache();
            if (modelCache == null || modelCache.isModelByEB()) {
                throw new KDBizException("model type error:".concat(String.valueOf(modelId)));
            }

            //删除旧库表
            Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingle(modelInfo.getDefaultDataset().getId(), "eb_dataset"));
            // The dataset is reloaded from eb_dataset by id so that dropCube and createCube
            // receive a full Dataset object. Creation must follow the drop, and updateData runs
            // last so that the saver writes into the freshly built cube.
            ShrekOlapServiceHelper.dropCube(modelCache, Collections.singletonList(dataset));
            //创建新表
            ShrekOlapServiceHelper.createCube(modelCache, dataset, new ModelCacheHelper(modelCache), ShrekConfigServiceHelper.getBgMDConfig());

            //更新库表数据
            updateData(modelInfo, dataset);
        }
    }

    /**
     * 按模型升级规则，将历史数据更新到新模型使用的数据库表中
     * @param modelContext 模型上下文
     * @param newDataset 新模型默认数据集
     */
    private void updateData(ModelContext modelContext, Dataset newDataset) {
        //构建查询老库表命令
        SelectCommandInfo queryInfo = buildCommandInfo(modelContext);

        // The position of each dimension in the query's dimension list is the index later used to
        // read a cell's member numbers. With dimensions [Entity, Account, Scenario] the map holds
        // Entity=0, Account=1, Scenario=2.
        Model modelCache = modelContext.getModelCache();
        //数据存储的维度成员位置记录
        Map<String, Integer> dimNumIndex = new HashMap<>(queryInfo.getDimensions().size());
        int seq = 0;
        for (String dimNum : queryInfo.getDimensions()) {
            dimNumIndex.put(dimNum, seq++);
        }
        //查询新增数据变动类型成员
        boolean hasNewChangeType = modelCache.getDimension(SysDimensionEnum.ChangeType.getNumber()).getMember(null, "DataIntegration_1") != null;
        //周期成员转换缓存
        Map<String, String> periodMembMap = getPeriodMembMap(modelContext);

        //指向老库表
        Model oldModel = new Model();
        // Only the identifiers the reader needs are copied from the current model; the report type
        // is set to EB, the type that execute rejects for the current model.
        oldModel.setId(modelCache.getId());
        oldModel.setDataSourceId(modelCache.getDataSourceId());
        oldModel.setReportType(ApplicationTypeEnum.EB.getIndex());
        oldModel.setNumber(modelCache.getNumber());
        oldModel.setCubeNumber(modelCache.getCubeNumber());
        LogStats logStats = new LogStats(OlapDataUpgradesTask.class.getSimpleName());
        Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        List<String> entityMembFilters = null;
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("model:").append(oldModel.getNumber()).append(',');
        logInfo.append("membCount:{");
        //读老库表的成员过滤条件，实体成员过滤单独取出，按实体成员遍历查询
        for (DimensionFilterItem filterItem : queryInfo.getFilter()) {
            // The entity filter list is kept so that its single placeholder entry can be
            // overwritten per entity below; the other dimensions only contribute member counts to
            // the log.
            if (filterItem.getName().equals(SysDimensionEnum.Entity.getNumber())) {
                entityMembFilters = filterItem.getValues();
            } else {
                logInfo.append(filterItem.getName()).append(":")
                        .append(filterItem.getValues().size()).append(',');
            }
        }
        // This is reached only when the model has no Entity dimension, and it returns without
        // writing the log line.
        if (entityMembFilters == null) {
            return;
        }
        int entityMembCount = 0;
        int olapDataCount = 0;
        // Only leaf entities are queried, one query each, to keep every read batch small.
        // entityMembCount also counts leaf entities that return no data.
        for (Member entityMemb: entityDim.getAllMembers()) {
            if (!entityMemb.isLeaf()){
                continue;
            }
            //按单个实体成员分批查数据
            entityMembFilters.set(0, entityMemb.getNumber());
            entityMembCount++;
            // The saver is opened only when the reader has rows, and it is closed before the
            // reader because the try blocks are nested.
            try (ShrekOlapReader reader = EbShrekOlapServiceHelper.queryReader(oldModel, queryInfo, logStats)) {
                //有数据时，才有必要继续处理
                if (reader.hasNext()){
                    //按照新模型数据集获得数据写入器
                    try (IShrekSave shrekOlapSave = ShrekExecuteServiceHelper.saveData(modelCache, newDataset, modelCache.getDimensionNums(),
                            ShrekIdCodeUtils.getDefaultIdCodes(null))) {
                        do {
                            IKDCell cell = KDCell.of(reader.next());
                            // Null cells and cells with a null value are skipped and are not
                            // counted in olapDataCount.
                            if (cell != null && cell.getValue() != null) {
                                String[] numbers = cell.getMeta().getNumber();
                                //将当前数据转换为新模型中的成员
                                String[] newMembStrs = getNewMembStrs(numbers, dimNumIndex, modelCache, periodMembMap, hasNewChangeType);
                                shrekOlapSave.add(newMembStrs, cell.getValue().getValue());
                                olapDataCount++;
                            }
                        } while (reader.hasNext());
                    }
                }
            }
        }
        // The log line ends up looking like
        // model:M,membCount:{Account:12,Entity:5},olapDataCount:300|.
        logInfo.append(SysDimensionEnum.Entity.getNumber()).append(":").append(entityMembCount).append("},");
        logInfo.append("olapDataCount:").append(olapDataCount).append("|");

        addLogInfo(logInfo.toString());
    }

    /**
     * 根据模型上下文获得老周期叶子成员到新周期成员的映射
     * 老季度、半年度成员映射为其首月成员，如 2023_Q1 => M_M01，2023_Q2 => M_M04，半年度同理
     * @param modelContext 模型上下文
     * @return KEY 老 V 新
     */
    private Map<String, String> getPeriodMembMap(ModelContext modelContext) {
        // Only leaf period members whose numbers end in one of the six half-year or quarter
        // suffixes get an entry, so monthly numbers fall through getOrDefault unchanged in
        // getNewMembStrs.
        Map<String, String> result = new HashMap<>(16);
        OldDataContext oldPeriodData = modelContext.getOldDataContext(SysDimensionEnum.Period.getMemberTreemodel());
        for (DynamicObject obj : oldPeriodData.getOldData()) {
            if (obj.getBoolean("isleaf")){
                String number = obj.getString("number");
                String matchNum = null;
                // Suffix checks are ordered, and the first match wins.
                if (number.endsWith("_HF1")){
                    matchNum = "M_M01";
                } else if (number.endsWith("_HF2")){
                    matchNum = "M_M07";
                } else if (number.endsWith("_Q1")){
                    matchNum = "M_M01";
                } else if (number.endsWith("_Q2")){
                    matchNum = "M_M04";
                } else if (number.endsWith("_Q3")){
                    matchNum = "M_M07";
                } else if (number.endsWith("_Q4")){
                    matchNum = "M_M10";
                }
                if (matchNum != null){
                    result.put(number, matchNum);
                }
            }
        }
        return result;
    }

    /**
     * 构建查询老数据的查询命令
     * @param modelContext 模型上下文
     * @return 老数据查询命令
     */
    private SelectCommandInfo buildCommandInfo(ModelContext modelContext) {
        Model modelCache = modelContext.getModelCache();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        //过滤掉度量和预算期间维度
        List<String> oldDimNums = modelCache.getDimension().stream()
                .filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())
                        && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()))
                .map(BaseCache::getNumber).collect(Collectors.toList());
        oldDimNums.add(SysDimensionEnum.Scenario.getNumber());
        oldDimNums.add(SysDimensionEnum.Process.getNumber());
        oldDimNums.add(SysDimensionEnum.Year.getNumber());
        oldDimNums.add(SysDimensionEnum.Period.getNumber());
        queryInfo.setDimensions(oldDimNums);
        //设置老模型维度成员的过滤成员
        addDimMembInfo(queryInfo, oldDimNums, modelContext);

        // Only the money field is read, so each cell carries a single value.
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        return queryInfo;
    }

    /**
     * 根据老模型的成员，构建转换成新模型的成员，
     * 1、度量维度：老模型无此维度，取Money
     * 2、预算期间维度：老模型的年度与转换后的周期成员拼接，季度、半年度成员取其首月
     * 3、数据变动类型：ActualChanges转为DataIntegration，存在DataIntegration_1时DataIntegration转为DataIntegration_1
     * 4、其余维度：直接取老模型成员
     *
     * @param oldMembNums   老模型中一行数据的维度成员
     * @param dimNumIndex   老模型中的维度与其存储下标映射
     * @param newModelCache 新模型
     * @param peridMembMap  老周期成员映射到新周期成员
     * @param hasNewChangeType 是否含有新增数据变动类型成员
     * @return 转换到新模型的成员
     */
    private String[] getNewMembStrs(String[] oldMembNums, Map<String, Integer> dimNumIndex, Model newModelCache,
                                    Map<String, String> peridMembMap, boolean hasNewChangeType) {
        // Period, Year and ChangeType are read by their query positions, so all three must be
        // among the query dimensions. If ChangeType is missing, get returns null and unboxing
        // throws.
        String peridMemb = oldMembNums[dimNumIndex.get(SysDimensionEnum.Period.getNumber())];
        String yearMemb = oldMembNums[dimNumIndex.get(SysDimensionEnum.Year.getNumber())];
        String changeType = oldMembNums[dimNumIndex.get(SysDimensionEnum.ChangeType.getNumber())];
        //老周期成员转换为新模型周期成员
        String newPeridMemb = peridMembMap.getOrDefault(peridMemb, peridMemb);
        // A mapped period such as M_M04 becomes M04; an unmapped period passes through with any
        // "M_" removed.
        newPeridMemb = newPeridMemb.replace("M_", "");
        //新模型各个维度成员组成成员数据
        String[] nums = new String[newModelCache.getDimension().size()];
        int seq = 0;
        for (Dimension dimension : newModelCache.getDimension()) {
            //获取维度成员在老模型存数的位置
            String dimNum = dimension.getNumber();
            String membNum = null;
            Integer index = dimNumIndex.get(dimNum);
            // A dimension absent from the query that is neither Metric nor BudgetPeriod leaves a
            // null at its position.
            if (index == null) {
                if (SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                    //老模型不存在度量维度，直接取Money
                    membNum = "Money";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                    //周期与年度合并成二级维度，直接取老模型的周期与年度拼接
                    membNum = yearMemb + "." + newPeridMemb;
                }
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNum)) {
                //数据变动类型 直接取新版
                if ("ActualChanges".equals(changeType)) {
                    // With a year member Y and the old period 2023_Q2, the budget period above
                    // becomes Y.M04; for ChangeType, ActualChanges always maps to DataIntegration.
                    membNum = "DataIntegration";
                } else if ("DataIntegration".equals(changeType) && hasNewChangeType){
                    //存在DataIntegration_1时，DataIntegration映射到DataIntegration_1
                    membNum = "DataIntegration_1";
                } else {
                    membNum = changeType;
                }
            } else {
                //其余维度，直接取老模型的
                membNum = oldMembNums[index];
            }
            // seq advances for every dimension, even when membNum is null, so positions stay
            // aligned with the new dimension order.
            nums[seq++] = membNum;
        }

        return nums;
    }

    /**
     * 从老模型获取各维度过滤成员
     *  1、实体：固定一个占位成员，查询时按实体成员逐个替换
     *	2、年度：从老模型取叶子成员
     *	3、周期：从老模型取叶子成员
     *	4、情景：默认成员;
     *	5、进程：默认成员;
     *	6、其余维度：叶子成员，数据变动类型剔除 DataIntegration_1
     * @param queryInfo 命令
     * @param dimNums   命令使用到的维度
     * @param modelContext 上下文
     */
    private void addDimMembInfo(SelectCommandInfo queryInfo, List<String> dimNums, ModelContext modelContext) {
        for (String dimNumber : dimNums) {
            String[] memberArray;
            if (SysDimensionEnum.Scenario.getNumber().equals(dimNumber)) {
                // Scenario and Process are read from a single fixed member each rather than their
                // leaves.
                memberArray = new String[]{"NoScenario"};
            } else if (SysDimensionEnum.Process.getNumber().equals(dimNumber)) {
                memberArray = new String[]{"IRpt"};
            } else if (SysDimensionEnum.Year.getNumber().equals(dimNumber) || SysDimensionEnum.Period.getNumber().equals(dimNumber)) {
                //取老模型的年度或周期叶子成员
                SysDimensionEnum dimensionEnum = SysDimensionEnum.Period.getNumber().equals(dimNumber) ? SysDimensionEnum.Period
                        : SysDimensionEnum.Year;

                // Year and Period members come from the old-data snapshot rather than the current
                // model cache, and only its leaf rows are used.
                OldDataContext oldDatas = modelContext.getOldDataContext(dimensionEnum.getMemberTreemodel());
                if (oldDatas == null) {
                    // A missing snapshot aborts the upgrade and names the dimension and the model
                    // number.
                    throw new KDBizException(String.format("old %s membs is null:%s",
                            dimensionEnum.getNumber(), modelContext.getModelCache().getNumber()));
                }
                List<DynamicObject> membObjs = oldDatas.getOldData()
                        .stream().filter(obj -> obj.getBoolean("isleaf")).collect(Collectors.toList());
                memberArray = new String[membObjs.size()];

                int seq = 0;
                for (DynamicObject member : membObjs) {
                    memberArray[seq] = member.getString("number");
                    seq++;
                }
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                //占位成员，查询时按实体成员逐个替换
                memberArray = new String[]{"test"};
            } else {
                boolean isCT = SysDimensionEnum.ChangeType.getNumber().equals(dimNumber);
                //未特殊处理的维度取叶子成员，数据变动类型剔除 DataIntegration_1
                List<Member> allMembers = modelContext.getModelCache().getDimension(dimNumber)
                    .getAllMembers().stream().filter(candidate -> {
                        // ActualChanges is kept even when it is not a leaf, so its data is still
                        // read and later mapped to DataIntegration. DataIntegration_1 is excluded,
                        // so data already stored there is not read; remapping in getNewMembStrs
                        // then avoids two sources landing on the same cell.
                        if (isCT) {
                            String membNum = candidate.getNumber();
                            return "ActualChanges".equals(membNum)
                                    || (!"DataIntegration_1".equals(membNum) && candidate.isLeaf());
                        }else {
                            return candidate.isLeaf();
                        }
                    }).collect(Collectors.toList());
                memberArray = new String[allMembers.size()];
                int seq = 0;
                for (Member member : allMembers) {
                    memberArray[seq] = member.getNumber();
                    seq++;
                }
            }
            // Every query dimension gets exactly one filter entry, so the filter list and the
            // dimension list cover the same dimensions.
            queryInfo.addFilter(dimNumber, memberArray);
        }
    }


    @Override
    public void loadData() {
    }

    @Override
    public void rollBack() {
        //删除新的数据库表
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        // This selects the dataset numbered default of every queued model, together with the model
        // fields that Model.of needs.
        QFBuilder qb = new QFBuilder("number", "=", "default");
        qb.add("model", "in", toUpModelIds);
        DynamicObject[] dataSetObjs = BusinessDataServiceHelper.load("eb_dataset", "id,number,model.number,model.shownumber,model.reportType,model.datasource",
                qb.toArray());
        for (DynamicObject obj : dataSetObjs) {
            Long datasetId = obj.getLong("id");
            String datasetNum = obj.getString("number");
            DynamicObject modelObj = obj.getDynamicObject("model");
            Model model = Model.of(modelObj);
            //只删除旧模型库表
            if (!model.isModelByEB()) {
                ShrekOlapServiceHelper.dropCube(model, Collections.singletonList(new Dataset(datasetId, datasetNum)));
            }
        }
    }

    @Override
    public void release() {

    }
}
