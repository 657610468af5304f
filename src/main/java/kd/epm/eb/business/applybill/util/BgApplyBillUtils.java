package kd.epm.eb.business.applybill.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCellMeta;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillUtils {
    private static final BgApplyBillUtils instance = new BgApplyBillUtils();
    private static final Log log = LogFactory.getLog(BgApplyBillUtils.class);

    public static BgApplyBillUtils getInstance() {
        return instance;
    }


    public void saveOlapData(List<OlapDataEntry> olapDatas, long datasetId, long userId, IModelCacheHelper modelCache,String templateNumber) {
        long modelId = modelCache.getModelobj().getId();
        if(StringUtils.isNotEmpty(templateNumber)){
            // The trace info is set only for a non-empty template number, so a null or empty
            // number keeps whatever trace info is already set.
            OlapTraceServiceHelper.setTraceOpInfo(templateNumber);
        }
        SaveRequest request = getSaveRequest(olapDatas, datasetId, modelCache, modelId);
        // Both overloads go through reportSave; only the checkperm overload sets permission
        // validation on the request.
        OlapReportService.getInstance().reportSave(null , Collections.singletonList(request));
    }

    public void saveOlapData(List<OlapDataEntry> olapDatas, long datasetId, long userId, IModelCacheHelper modelCache) {
        this.saveOlapData(olapDatas, datasetId, userId, modelCache,null);
    }

    public void saveOlapData(List<OlapDataEntry> olapDatas, long datasetId, long userId, IModelCacheHelper modelCache
                             ,boolean checkperm,String templateNumber) {
        long modelId = modelCache.getModelobj().getId();
        if(StringUtils.isNotEmpty(templateNumber)){
            OlapTraceServiceHelper.setTraceOpInfo(templateNumber);
        }
        SaveRequest request = getSaveRequest(olapDatas, datasetId, modelCache, modelId);
        request.setValidPerm(checkperm);
        OlapReportService.getInstance().reportSave(null , Collections.singletonList(request));
    }

    private SaveRequest getSaveRequest(List<OlapDataEntry> olapDatas, long datasetId, IModelCacheHelper modelCache, long modelId) {
        List<BGCell> bgCells = Lists.newArrayList();
        for (OlapDataEntry olapData : olapDatas) {
            // Null entries are skipped, but each entry's member map must contain the Metric
            // dimension for the percent lookup.
            if(olapData!=null) {
                Map<String, String> memberMap = olapData.getDimMemMap();
                Object value = olapData.getValue();
                if (value instanceof BigDecimal) {
                    // The result of this check is not used, so rate values are saved unchanged.
                    if (needChangePercent(modelCache, memberMap.get(SysDimensionEnum.Metric.getNumber()))) {
                    }
                }
                BGCell bgCell = new BGCell(memberMap, value);
                bgCells.add(bgCell);
            }
        }
        // The save context is set on OlapContext as a side effect when a request is built, so it
        // applies to the next save on this context.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));

        SaveRequest request = new SaveRequest(modelId, datasetId, bgCells);
        return request;
    }

    public List<BGCell> saveOlapData(List<Map<String, Object>> saveDatas, long datasetId, IModelCacheHelper modelCacheHelper) {
        long modelId = modelCacheHelper.getModelobj().getId();
        List<BGCell> cells = new LinkedList<>();
        for (Map<String, Object> saveData : saveDatas) {
            Object money = saveData.get("FMONEY");
            Map<String, String> memberMap = new HashMap<>(16);
            saveData.forEach((k, v) -> {
                //去除value，剩下的就是维度
                if (!"FMONEY".equals(k)) {
                    // Every non-FMONEY entry becomes a dimension member; a null value throws
                    // NullPointerException here.
                    memberMap.put(k, v.toString());
                }
            });
            if (money instanceof BigDecimal) {
                if (needChangePercent(modelCacheHelper, memberMap.get(SysDimensionEnum.Metric.getNumber()))) {
                }
            }
            BGCell bgCell = new BGCell(memberMap, money);
            cells.add(bgCell);
        }
        OlapWriteOption olapWriteOption = new OlapWriteOption();
        // A data lock makes the save throw instead of skipping cells, and permission checks are
        // turned off for this path.
        olapWriteOption.setDataLockThrowErr(true);
        olapWriteOption.setValidPerm(false);
        return OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId, cells), olapWriteOption);
    }



    /**
     * 获取一个指标是否为比例(D)类型
     * @param modelCacheHelper 模型缓存
     * @param number 指标编码
     * @return {@code true} 是，{@code false} 不是
     */
    private boolean needChangePercent(IModelCacheHelper modelCacheHelper, String number) {
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, number);
        return member != null && MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype());
    }

    /**
     * 获取一个指标是否为金额
     * @param modelCacheHelper 模型缓存
     * @param number 指标编码
     * @return {@code true} 是，{@code false} 不是
     */
    public boolean isCurrency(IModelCacheHelper modelCacheHelper, String number) {
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, number);
        return member != null && MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype());
    }

    /**
     * 将来自模型的数据填入单据体的模型数值字段
     * @param modelCacheHelper 模型上下文
     * @param templateConfig 模板配置
     * @param dataModel 数据FormModel
     * @param rowIndexes 需要更新数据的索引
     * @param unitData 币种单位
     * @return 更新的数据
     */
    public Map<Integer, Map<String, Object>> updateMeasureValue(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfig
            , IDataModel dataModel, Set<Integer> rowIndexes,BigDecimal unitData) {
        Map<Integer, Map<String, Object>> olapData = new HashMap<>(16);
        // Null inputs or no rows give an empty, mutable map rather than null.
        if (templateConfig == null || dataModel == null || rowIndexes == null || rowIndexes.isEmpty()) {
            return olapData;
        }

        // With no cache helper, the model comes from the form's "model" field; if neither is
        // available, an empty map is returned and nothing is written.
        Long modelId = null;
        if (modelCacheHelper != null) {
            modelId = modelCacheHelper.getModelobj().getId();
        } else {
            DynamicObject model = (DynamicObject) dataModel.getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
        }
        if (modelId == null) {
            return olapData;
        }

        //取字段的列配置
        List<BaseColumn> pullFromModelColumns = new LinkedList<>();
        List<BaseColumn> disColumns = new LinkedList<>();
        for (BaseColumn column : templateConfig.getEntryColumns()) {
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                disColumns.add(column);
            } else if (column.getType() == ColumnEnum.Measure) {
                pullFromModelColumns.add(column);
            }else if (column.getType() == ColumnEnum.DimensionData) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                // A DimensionData column with an enabled, non-empty formula is computed locally
                // and is not pulled from the model.
                if (dimensionDataColumn.getOpenCalFormula() && !StringUtils.isEmpty(dimensionDataColumn.getFormula())) {
                    continue;
                } else {
                    pullFromModelColumns.add(column);
                }
            }
        }
        //先将所有的键取出来, 以减少map操作
        Map<MembersKey, List<String>> membersKeytoModelsKey = new HashMap<>(16);
        //获取单据头维度数据
        Map<String, String> hideDimMems = getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        Map<String,Set<String>> dimMemsForQuery = new HashMap<>(16);
        // dimMemsForQuery collects the union of all members across rows and columns, so one OLAP
        // query covers every cell; the result may contain combinations no field asks for.
        mergeMap(hideDimMems,dimMemsForQuery);

        for (Integer rowIndex : rowIndexes) {
            if (rowIndex == null) {
                continue;
            }
            //取行维度
            Map<String, String> rowDimMems = getRowDimMems(modelCacheHelper, dataModel, disColumns, rowIndex);
            for (BaseColumn column : pullFromModelColumns) {
                //建立缓存
                Map<String, String> dimMemsForKey = new HashMap<>(hideDimMems);
                Map<String, String> colDimMems = getDimMembersFromMeasureColumn(modelCacheHelper, dimViewMap, column, true);
                dimMemsForKey.putAll(rowDimMems);
                dimMemsForKey.putAll(colDimMems);
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());
                Map<String, String> noneDimMembers = getDefaultAddDimMembers(dimensionList, hideDimMems, colDimMems, rowDimMems);
                dimMemsForKey.putAll(noneDimMembers);
                MembersKey membersKey = getMembersKey(dimMemsForKey, dimensionList);
                // Several column and row pairs can share one member combination, so one queried
                // value may fill many fields.
                List<String> keys = membersKeytoModelsKey.computeIfAbsent(membersKey, k -> new ArrayList<>(16));
                keys.add(column.getKey() + "###" + rowIndex);

                mergeMap(colDimMems,dimMemsForQuery);
                mergeMap(noneDimMembers,dimMemsForQuery);
            }

            mergeMap(rowDimMems,dimMemsForQuery);


        }

        log.info("pullFromModel query:"+dimMemsForQuery);

        Map<MembersKey, Object> datas = queryOlapData(modelCacheHelper, modelId, templateConfig.getDatasetId(), dimMemsForQuery
                , true, templateConfig.getTemplateID());
        log.info("pullFromModel datas:"+datas);
        Set<String> currencyCols = templateConfig.getCurrencyColumnKeys();
        for (Map.Entry<MembersKey, List<String>> entry : membersKeytoModelsKey.entrySet()) {
            List<String> keys = entry.getValue();
            MembersKey membersKey = entry.getKey();
            keys.forEach(e -> {
                // Keys are "columnKey###rowIndex"; a column key that itself contains "###" splits
                // into more than two parts and is silently skipped.
                String[] colAndRow = e.split("###");
                // A cell that the query dropped (zero or absent) gives null, and null is still
                // written into the row, clearing the field.
                Object data = datas.get(membersKey);
                if (colAndRow.length == 2) {
                    int index = Integer.parseInt(colAndRow[1]);
                    //若是从模型提取的，需要将金额从元转成配置的单位，从模型进来为元，配置数据单位为分，需要等于为100，从模型进来为元，配置数据单位为元，需要等于为1
                    if (data instanceof BigDecimal && currencyCols != null && currencyCols.contains(colAndRow[0])
                            && unitData != null) {
                        // divide without a scale or rounding mode throws ArithmeticException when
                        // the quotient does not terminate, e.g. a divisor of 3; a zero unitData
                        // also throws.
                        data = ((BigDecimal) data).divide(unitData);
                    }
                    Map<String, Object> rowVals = olapData.computeIfAbsent(index, key -> new HashMap<>(16));
                    rowVals.put(colAndRow[0], data);

                    //更新到数据模型
                    dataModel.setValue(colAndRow[0],data,index);
                }
            });
        }

        return olapData;

    }


    public Map<MembersKey, Object> queryOlapData(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                 Map<String, Set<String>> dimMembers
                                                 , boolean isFromTemplate, long templateId) {
        // Delegates with needChangeRate set to true, so rate metrics keep their raw values.
        return queryOlapData(modelCacheHelper, modelId, datasetId, dimMembers, true, isFromTemplate, templateId);
    }
    public Map<MembersKey, Object> queryOlapDataNotAuth(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                 Map<String, Set<String>> dimMembers
            , boolean isFromTemplate, long templateId) {
        return queryOlapDataNotAuth(modelCacheHelper, modelId, datasetId, dimMembers, true, isFromTemplate, templateId);
    }

    /**
     * 查询报表并返回以每条数据的维度与成员值为Key的集合.
     * <p>
     * 注: 支持单指标查询和多指标查询
     *
     * @param modelCacheHelper 缓存工具类
     * @param modelId          模型ID
     * @param datasetId        数据集ID
     * @param dimMembers       [Key: 维度编码, Value: 成员编码]
     * @return 模型ID、数据集ID或维度成员为空时返回null
     */

    public Map<MembersKey, Object> queryOlapData(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                 Map<String, Set<String>> dimMembers, boolean needChangeRate, boolean isFromTemplate, long templateId) {
        // Returns null, not an empty map, when an id or the member map is null; callers must check
        // for it.
        if (modelId == null || datasetId == null || dimMembers == null) {
            return null;
        }
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        List<BGCell> bgCells = null;
        // Template queries go through the report service with the template's active rules; other
        // queries read the cube directly.
        if (!isFromTemplate) {
            bgCells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, dimMembers));
        } else {
            List<RuleDto> ruleList = queryRuleList(modelCacheHelper, templateId, datasetId);
            RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, templateId);
            bgCells = OlapReportService.getInstance().reportQuery(ruleTemplateInfo,ruleList,
                    Collections.singletonList(new QueryRequest(modelId, datasetId, dimMembers)));
        }
        return getMembersKeyObjectMap(modelCacheHelper, needChangeRate, dimensionNums, bgCells);
    }

    public Map<MembersKey, Object> queryOlapDataNotAuth(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                 Map<String, Set<String>> dimMembers, boolean needChangeRate, boolean isFromTemplate, long templateId) {
        if (modelId == null || datasetId == null || dimMembers == null) {
            return null;
        }
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        List<BGCell> bgCells = null;
        // Always queries the cube directly and ignores isFromTemplate and templateId.
        bgCells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, dimMembers));
        return getMembersKeyObjectMap(modelCacheHelper, needChangeRate, dimensionNums, bgCells);
    }

    /**
     * 获取每个单元格的Key与对应的值
     * @param modelCacheHelper 模型缓存
     * @param needChangeRate 为true时比率指标保留单元格原值
     * @param dimensionNums 维度编码
     * @param bgCells olap返回的单元格
     * @return 每个单元格的Key与对应的值
     */
    private Map<MembersKey, Object> getMembersKeyObjectMap(IModelCacheHelper modelCacheHelper, boolean needChangeRate, String[] dimensionNums, List<BGCell> bgCells) {
        int objectSize = dimensionNums.length ;
        //存放指标的编码
        String metricMember = null;
        //获取元数据，报表结果若存在“比率”或“百分比”则额外处理
        Map<String, MetricDataTypeEnum> metricDataTypeEnumMap = getAllMetricDataTypeEnumMap(modelCacheHelper);
        Map<MembersKey, Object> cellSets = new HashMap<>(16);
        for (BGCell cell : bgCells) {
            BigDecimal bigDecimal = ConvertUtils.toDecimal(cell.getValue());
            // A BigDecimal zero is dropped, so zero-valued cells never appear in the result; a
            // null (non-numeric) value is always kept.
            if(bigDecimal==null||(bigDecimal!=null&&bigDecimal.compareTo(BigDecimal.ZERO)!=0)){
                //去除全场景重复存储的数据，全场景都是0的数据不返回
                Map<String, String> memberMap = cell.getMemberMap();
                // Slot 0 is left null and dimension members start at index 1, so keys built here
                // only match keys built the same way with the same dataset dimension order.
                Object[] values = new Object[objectSize + 1];
                for (int i = 0; i < dimensionNums.length ; i++) {
                    String member = memberMap.get(dimensionNums[i]);
                    values[i + 1] = member;
                    if (SysDimensionEnum.Metric.getNumber().equals(dimensionNums[i])) {
                        metricMember = member;
                    }
                }
                Object value = cell.getValue();
                // metricMember carries over between cells, so a cell without a Metric member is
                // typed by the previous cell's metric.
                MetricDataTypeEnum metricDataTypeEnum = metricDataTypeEnumMap.get(metricMember);
                if(metricDataTypeEnum != null){
                    if(bigDecimal != null && AnalyseReportUtil.dataTypes.contains(metricDataTypeEnum.getIndex())){
                        //比率指标且需要转换时保留原值
                        if(MetricDataTypeEnum.RATE == metricDataTypeEnum && needChangeRate){
                        }else{
                            value = bigDecimal;
                        }
                    }else{
                        if(MetricDataTypeEnum.DATE == metricDataTypeEnum){
                            // A date cell is first passed through ConvertUtils.from; if that
                            // yields null or empty text but the string still parses as a date, the
                            // raw value is kept, otherwise the value becomes that null or empty
                            // result.
                            Object dateValue = ConvertUtils.from(value.toString());
                            if(dateValue == null || StringUtils.isEmpty(dateValue.toString())){
                                Date date = DateTimeUtils.parseToDate(value.toString());
                                if(date != null){
                                    dateValue = value;
                                }
                            }
                            value = dateValue;
                        }
                    }
                }
                cellSets.put(new MembersKey(values), value);
            }

        }
        return cellSets;
    }

    private List<RuleDto> queryRuleList(IModelCacheHelper modelCache, long templateId, Long datasetId) {
        List<Long> ruleIds = RuleRelationService.getInstance().listRuleByApplyTemplateId(Collections.singleton(templateId));
        // A template with no linked rules gets an empty rule list and skips the rule cache lookup.
        if (CollectionUtils.isEmpty(ruleIds)) {
            return Collections.emptyList();
        }
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        List<RuleDto> allRuleList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        // Only enabled rules whose id is linked to the template are kept.
        return allRuleList.stream()
                .filter(RuleDto::getStatus)
                .filter(rule -> ruleIds.contains(rule.getId()))
                .collect(Collectors.toList());
    }

    private Map<String, MetricDataTypeEnum> getAllMetricDataTypeEnumMap(IModelCacheHelper modelCacheHelper) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        List<Member> allMembers = dimension.getAllMembers();
        Map<String, MetricDataTypeEnum> dataTypeEnumMap = new HashMap<>(16);
        allMembers.forEach(e->{
            MetricDataTypeEnum metricDataType = MetricDataTypeEnum.getByIndex(e.getDatatype());
            // Members whose datatype has no enum entry are left out, so they get no special value
            // handling.
            if(metricDataType!=null){
                dataTypeEnumMap.put(e.getNumber(), metricDataType);
            }
        });
        return dataTypeEnumMap;
    }




    /**
     * 查询报表并返回以每条数据的维度与成员值为Key的集合.
     * <p>
     * 注: 支持单指标查询和多指标查询
     *
     * @param modelCacheHelper 缓存工具类
     * @param modelId          模型ID
     * @param datasetId        数据集ID
     * @param dimMembers       [Key: 维度编码, Value: 成员编码]
     * @param dataKeyList      按行维度层级收集的数据键
     * @param rowDimKeyList    行维度编码
     * @return 每个单元格的Key与单元格，模型ID、数据集ID或维度成员为空时返回null
     */

    public Map<MembersKey, IKDCell> queryOlapData_new(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                        Map<String, Set<String>> dimMembers
                                                        ,List<Set<String>> dataKeyList
                                                        ,List<String> rowDimKeyList) {
        if (modelId == null || datasetId == null || dimMembers == null) {
            return null;
        }
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        List<IKDCell> bgCells = queryList_Analyse(new QueryRequest(modelId, datasetId, dimMembers));
        int objectSize = dimensionNums.length;
        // Returns null, not an empty map, when modelId, datasetId or dimMembers is null;
        // rowDimKeyList must not be null.
        Map<MembersKey, IKDCell> cellSets = new HashMap<>(bgCells.size());
        int dimSize = rowDimKeyList.size();
        String[] memberArray = new String[dimSize];
        int dimCount = 0;
        StringBuilder dataKey = new StringBuilder();
        for (IKDCell cell : bgCells) {
            // Non-decimal cells are always kept; only decimal cells equal to zero are skipped.
            if(!cell.getValue().isDecimal() || cell.getValue().getDecimal().compareTo(BigDecimal.ZERO)!=0) {
                //去除全场景重复存储的数据，全场景都是0的数据不返回
                dimCount = 0;
                IKDCellMeta meta = cell.getMeta();
                Object[] values = new Object[objectSize + 1];
                for (int i = 0; i < dimensionNums.length; i++) {
                    // meta.getNumber() is read by the same index as dimensionNums, so the cell
                    // meta must list members in the dataset's dimension order.
                    String member = meta.getNumber()[i];
                    values[i + 1] = member;
                    // dimCount is reset to 0 but never raised, so with any row dimension this
                    // check always passes.
                    if (dimCount < dimSize) {
                        int index = rowDimKeyList.indexOf(dimensionNums[i]);
                        if (index != -1) {
                            // memberArray is reused across cells, so a row dimension missing from
                            // this cell keeps the previous cell's member.
                            memberArray[index] = member;
                        }
                    }
                }
                dataKey.setLength(0);
                // Builds prefix keys per row-dimension level joined by "!", e.g. members A, B, C
                // add "A" to level 0, "A!B" to level 1 and "A!B!C" to level 2 of dataKeyList.
                for (int i = 0; i < memberArray.length; i++) {
                    String member = memberArray[i];
                    if (dataKey.length() != 0) {
                        dataKey.append("!");
                    }
                    dataKey.append(member);
                    Set<String> dataKeys;
                    // dataKeyList grows on demand, so the caller may pass an empty list but it
                    // must be mutable.
                    if (dataKeyList.size() <= i) {
                        dataKeys = new HashSet<>(16);
                        dataKeyList.add(dataKeys);
                    } else {
                        dataKeys = dataKeyList.get(i);
                    }
                    dataKeys.add(dataKey.toString());
                }
                cellSets.put(new MembersKey(values, cell.getKey(), cell.getMeta().getNumber(), cell.getDetail()), cell);
            }
        }
        return cellSets;
    }

}
