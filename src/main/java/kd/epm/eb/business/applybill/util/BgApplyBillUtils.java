/*
 * Shared helpers for apply-bill entry grids that move figures between bill rows and a model's
 * multidimensional (OLAP) store. Write paths turn dimension-to-member maps into BGCell lists and
 * pass them to the report or common save service. Read paths query cells, index them by a
 * MembersKey laid out in dataset dimension order with an empty leading slot, and copy the values
 * back into IDataModel rows by column key and row index. Around these sit helpers that resolve
 * hidden, row and column dimension members from template configuration, read bill entry rows by
 * SQL, filter and merge rows collected along an approval chain, and build subtotal rows. The class
 * is used through the one instance from getInstance and keeps no mutable fields; the shared state
 * it touches is the save context set through OlapContext and the trace info set before a save.
 */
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
import java.util.Collection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import java.util.Iterator;
import java.util.Optional;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import java.util.Map.Entry;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;
import kd.epm.eb.olap.service.OlapManager;
import com.google.common.collect.Maps;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applyTemplate.entity.subtotal.SubTotalConfig;
import kd.epm.eb.common.applytemplatecolumn.DateColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class BgApplyBillUtils {
    /**
     * Single instance returned by getInstance; the class holds no per-call fields, so every caller
     * can share it.
     */
    private static final BgApplyBillUtils instance = new BgApplyBillUtils();
    private static final Log log = LogFactory.getLog(BgApplyBillUtils.class);

    public static BgApplyBillUtils getInstance() {
        return instance;
    }


    /**
     * Saves OLAP cells for one dataset through the report save service. When a template number is
     * given it is first set as trace operation info, so the save is traced to that template; a
     * null or empty number skips that step. Permission checking keeps whatever default the built
     * request carries.
     */
    public void saveOlapData(List<OlapDataEntry> olapDatas, long datasetId, long userId, IModelCacheHelper modelCache,String templateNumber) {
        long modelId = modelCache.getModelobj().getId();
        if(StringUtils.isNotEmpty(templateNumber)){
            OlapTraceServiceHelper.setTraceOpInfo(templateNumber);
        }
        SaveRequest request = getSaveRequest(olapDatas, datasetId, modelCache, modelId);
        OlapReportService.getInstance().reportSave(null , Collections.singletonList(request));
    }

    /**
     * Overload without a template number; passing null makes the isNotEmpty check fail, so no
     * trace info is set.
     */
    public void saveOlapData(List<OlapDataEntry> olapDatas, long datasetId, long userId, IModelCacheHelper modelCache) {
        this.saveOlapData(olapDatas, datasetId, userId, modelCache,null);
    }

    /**
     * Same flow as the template-aware overload, but the caller decides whether the save request
     * validates member permissions. The flag must be set after getSaveRequest builds the request
     * and before reportSave submits it.
     */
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

    /**
     * Wraps each entry into a BGCell from its dimension-to-member map and value, skipping null
     * entries, then returns one request for the model and dataset. The save context is set on
     * every call, even when the list yields no cells.
     */
    private SaveRequest getSaveRequest(List<OlapDataEntry> olapDatas, long datasetId, IModelCacheHelper modelCache, long modelId) {
        List<BGCell> bgCells = Lists.newArrayList();
        for (OlapDataEntry olapData : olapDatas) {
            if(olapData!=null) {
                Map<String, String> memberMap = olapData.getDimMemMap();
                Object value = olapData.getValue();
                if (value instanceof BigDecimal) {
                    if (needChangePercent(modelCache, memberMap.get(SysDimensionEnum.Metric.getNumber()))) {
                    }
                }
                BGCell bgCell = new BGCell(memberMap, value);
                bgCells.add(bgCell);
            }
        }
        // Set before the request is returned, so the save that follows is recorded as a
        // report-originated audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));

        SaveRequest request = new SaveRequest(modelId, datasetId, bgCells);
        return request;
    }

    /**
     * Saves rows given as flat maps: the FMONEY entry is the cell value and every other entry is a
     * dimension number mapped to a member number. Unlike the other overloads it calls the common
     * service directly, with permission validation off and locked data raised as an error, and
     * returns the list the save call returns.
     */
    public List<BGCell> saveOlapData(List<Map<String, Object>> saveDatas, long datasetId, IModelCacheHelper modelCacheHelper) {
        long modelId = modelCacheHelper.getModelobj().getId();
        List<BGCell> cells = new LinkedList<>();
        for (Map<String, Object> saveData : saveDatas) {
            Object money = saveData.get("FMONEY");
            Map<String, String> memberMap = new HashMap<>(16);
            saveData.forEach((k, v) -> {
                //去除value，剩下的就是维度
                if (!"FMONEY".equals(k)) {
                    // Every non-FMONEY value is turned into text with toString, so a null
                    // dimension value throws NullPointerException; each dimension entry must carry
                    // a member.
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
        // Locked data is reported as an error, and member permissions are not checked for this
        // save.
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
        // Looked up by number with a null view; a metric number that is not in the cache gives
        // false rather than an error.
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
        // Same lookup as the rate check; only a metric whose data type index equals the CURRENCY
        // index returns true, and an unknown number returns false.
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
        // Result is keyed by row index, then by column key; it stays empty whenever the early
        // checks below stop the method.
        Map<Integer, Map<String, Object>> olapData = new HashMap<>(16);
        // Nothing to refresh without a config, a data model, or at least one row index.
        if (templateConfig == null || dataModel == null || rowIndexes == null || rowIndexes.isEmpty()) {
            return olapData;
        }

        // With no cache passed in, the model comes from the bill's model field and its cache is
        // fetched or created; if that field is empty too, modelId stays null and the empty map is
        // returned.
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
        // Sorts entry columns: dimension, relation-dimension and row-dimension columns supply row
        // members, while measure and dimension-data columns supply column members and receive
        // values. Any other column type takes no part.
        for (BaseColumn column : templateConfig.getEntryColumns()) {
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                disColumns.add(column);
            } else if (column.getType() == ColumnEnum.Measure) {
                pullFromModelColumns.add(column);
            }else if (column.getType() == ColumnEnum.DimensionData) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                // A dimension-data column with its formula switched on and non-empty formula text
                // is left out, so it is not filled from the model.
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
        // Views per dimension for this dataset; member ids of columns are resolved to numbers
        // inside these views.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        // Union of members per dimension across all rows and columns. One query built from these
        // sets serves every row, and exact cells are matched afterwards through MembersKey.
        Map<String,Set<String>> dimMemsForQuery = new HashMap<>(16);
        // Hidden template members enter the query filter once, before any row is read.
        mergeMap(hideDimMems,dimMemsForQuery);

        // Null entries in the index set are skipped.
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
                // Key members are layered in order: hidden, then row, then column, then none
                // members for dimensions absent from all three. A later putAll wins, so a
                // dimension set by both a row and a column takes the column's member.
                dimMemsForKey.putAll(rowDimMems);
                dimMemsForKey.putAll(colDimMems);
                // The dimension list fixes the slot order inside MembersKey;
                // getMembersKeyObjectMap builds its keys in getDimensionNums order, and the two
                // must agree for lookups to hit.
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());
                // Example: dataset dimensions [Entity, Account, Version] with Entity from the row
                // and Account from the column add Version mapped to its none member.
                Map<String, String> noneDimMembers = getDefaultAddDimMembers(dimensionList, hideDimMems, colDimMems, rowDimMems);
                dimMemsForKey.putAll(noneDimMembers);
                // Several column and row pairs can share one member combination; each MembersKey
                // collects all of their targets, so one query result fills every one.
                MembersKey membersKey = getMembersKey(dimMemsForKey, dimensionList);
                List<String> keys = membersKeytoModelsKey.computeIfAbsent(membersKey, k -> new ArrayList<>(16));
                // Example: column amt on row 3 is stored as amt###3 and split back at the ###
                // marker when results are written.
                keys.add(column.getKey() + "###" + rowIndex);

                mergeMap(colDimMems,dimMemsForQuery);
                mergeMap(noneDimMembers,dimMemsForQuery);
            }

            // Row members enter the query filter after all of that row's columns are keyed.
            mergeMap(rowDimMems,dimMemsForQuery);


        }

        log.info("pullFromModel query:"+dimMemsForQuery);

        // Template query: enabled rules bound to the template are passed along, and rate metrics
        // keep their raw cell value.
        Map<MembersKey, Object> datas = queryOlapData(modelCacheHelper, modelId, templateConfig.getDatasetId(), dimMemsForQuery
                , true, templateConfig.getTemplateID());
        log.info("pullFromModel datas:"+datas);
        // Column keys whose values are amounts and must be scaled by the unit.
        Set<String> currencyCols = templateConfig.getCurrencyColumnKeys();
        // A key that the query did not return yields null, so that cell is written as null in both
        // the returned map and the data model.
        for (Map.Entry<MembersKey, List<String>> entry : membersKeytoModelsKey.entrySet()) {
            List<String> keys = entry.getValue();
            MembersKey membersKey = entry.getKey();
            keys.forEach(e -> {
                String[] colAndRow = e.split("###");
                Object data = datas.get(membersKey);
                // A target that does not split into exactly two parts is skipped.
                if (colAndRow.length == 2) {
                    int index = Integer.parseInt(colAndRow[1]);
                    //若是从模型提取的，需要将金额从元转成配置的单位，从模型进来为元，配置数据单位为分，需要等于为100，从模型进来为元，配置数据单位为元，需要等于为1
                    if (data instanceof BigDecimal && currencyCols != null && currencyCols.contains(colAndRow[0])
                            && unitData != null) {
                        // Currency values are divided by the unit factor, e.g. 12500 with a unit
                        // of 1000 gives 12.5. BigDecimal.divide without a scale needs an exact
                        // quotient; for the powers of ten made by getUnitData one always exists.
                        data = ((BigDecimal) data).divide(unitData);
                    }
                    // Each value goes both into the returned map and into the data model field at
                    // that row.
                    Map<String, Object> rowVals = olapData.computeIfAbsent(index, key -> new HashMap<>(16));
                    rowVals.put(colAndRow[0], data);

                    //更新到数据模型
                    dataModel.setValue(colAndRow[0],data,index);
                }
            });
        }

        return olapData;

    }


    /**
     * Template query that keeps raw values for rate metrics.
     */
    public Map<MembersKey, Object> queryOlapData(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                 Map<String, Set<String>> dimMembers
                                                 , boolean isFromTemplate, long templateId) {
        return queryOlapData(modelCacheHelper, modelId, datasetId, dimMembers, true, isFromTemplate, templateId);
    }
    /**
     * Delegates with needChangeRate true to the variant that queries through the common service.
     */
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
        // Returns null, not an empty map, when the model, dataset or filter is missing; callers
        // must check before using the result.
        if (modelId == null || datasetId == null || dimMembers == null) {
            return null;
        }
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        List<BGCell> bgCells = null;
        // Outside a template the plain common-service list query is used; for a template, the
        // enabled rules linked to it are loaded and passed with the request to the report query.
        if (!isFromTemplate) {
            bgCells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, dimMembers));
        } else {
            List<RuleDto> ruleList = queryRuleList(modelCacheHelper, templateId, datasetId);
            RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, templateId);
            bgCells = OlapReportService.getInstance().reportQuery(ruleTemplateInfo,ruleList,
                    Collections.singletonList(new QueryRequest(modelId, datasetId, dimMembers)));
        }
        // Both paths end in the same keying and value normalisation.
        return getMembersKeyObjectMap(modelCacheHelper, needChangeRate, dimensionNums, bgCells);
    }

    /**
     * Same result shape as queryOlapData, but it always queries through the common service and
     * never loads template rules.
     */
    public Map<MembersKey, Object> queryOlapDataNotAuth(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                 Map<String, Set<String>> dimMembers, boolean needChangeRate, boolean isFromTemplate, long templateId) {
        if (modelId == null || datasetId == null || dimMembers == null) {
            return null;
        }
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        List<BGCell> bgCells = null;
        // The request carries the model, dataset and member filter only.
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
        // The key array has one slot more than the dimension count because slot 0 stays empty, the
        // same layout getMembersKey produces.
        int objectSize = dimensionNums.length ;
        //存放指标的编码
        String metricMember = null;
        //获取元数据，报表结果若存在“比率”或“百分比”则额外处理
        Map<String, MetricDataTypeEnum> metricDataTypeEnumMap = getAllMetricDataTypeEnumMap(modelCacheHelper);
        Map<MembersKey, Object> cellSets = new HashMap<>(16);
        // Cells are read one by one into keyed values.
        for (BGCell cell : bgCells) {
            BigDecimal bigDecimal = ConvertUtils.toDecimal(cell.getValue());
            // Cells whose value converts to zero are dropped; a value whose decimal form is null
            // is kept. For instance a cell of 0.00 is skipped, while 5 is kept.
            if(bigDecimal==null||(bigDecimal!=null&&bigDecimal.compareTo(BigDecimal.ZERO)!=0)){
                //去除全场景重复存储的数据，全场景都是0的数据不返回
                Map<String, String> memberMap = cell.getMemberMap();
                Object[] values = new Object[objectSize + 1];
                // Member numbers fill slots 1 onward in dataset dimension order, and the metric
                // member is remembered for the type lookup below.
                for (int i = 0; i < dimensionNums.length ; i++) {
                    String member = memberMap.get(dimensionNums[i]);
                    values[i + 1] = member;
                    if (SysDimensionEnum.Metric.getNumber().equals(dimensionNums[i])) {
                        metricMember = member;
                    }
                }
                Object value = cell.getValue();
                MetricDataTypeEnum metricDataTypeEnum = metricDataTypeEnumMap.get(metricMember);
                // Metrics whose type is unknown keep the raw cell value.
                if(metricDataTypeEnum != null){
                    // Numeric metric types listed in AnalyseReportUtil.dataTypes are normalised to
                    // BigDecimal, except that a rate metric keeps the original object when
                    // needChangeRate is true.
                    if(bigDecimal != null && AnalyseReportUtil.dataTypes.contains(metricDataTypeEnum.getIndex())){
                        //比率指标且需要转换时保留原值
                        if(MetricDataTypeEnum.RATE == metricDataTypeEnum && needChangeRate){
                        }else{
                            value = bigDecimal;
                        }
                    }else{
                        // Date metrics go through ConvertUtils.from; if that gives nothing and the
                        // text parses as a date, the original value is kept, otherwise the
                        // conversion result is stored, which may be null or empty.
                        if(MetricDataTypeEnum.DATE == metricDataTypeEnum){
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
                // A repeated member combination overwrites the earlier entry, so the last cell
                // returned wins.
                cellSets.put(new MembersKey(values), value);
            }

        }
        return cellSets;
    }

    /**
     * Rules are those linked to the template id, taken from the local rule cache of the dataset's
     * business model and kept only when enabled; with no linked rules the cache is not read and an
     * empty list comes back.
     */
    private List<RuleDto> queryRuleList(IModelCacheHelper modelCache, long templateId, Long datasetId) {
        List<Long> ruleIds = RuleRelationService.getInstance().listRuleByApplyTemplateId(Collections.singleton(templateId));
        if (CollectionUtils.isEmpty(ruleIds)) {
            return Collections.emptyList();
        }
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        // The cache holds every rule of the business model; the two filters below narrow it to
        // enabled rules linked to this template.
        List<RuleDto> allRuleList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        return allRuleList.stream()
                .filter(RuleDto::getStatus)
                .filter(rule -> ruleIds.contains(rule.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Maps each metric member number to its data type; a member whose type index matches no enum
     * value is left out and so gets no special handling.
     */
    private Map<String, MetricDataTypeEnum> getAllMetricDataTypeEnumMap(IModelCacheHelper modelCacheHelper) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        List<Member> allMembers = dimension.getAllMembers();
        Map<String, MetricDataTypeEnum> dataTypeEnumMap = new HashMap<>(16);
        allMembers.forEach(e->{
            // getByIndex returns null for unknown indexes, which is what the null check relies on.
            MetricDataTypeEnum metricDataType = MetricDataTypeEnum.getByIndex(e.getDatatype());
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
        // Returns null when the model, dataset or filter is missing.
        if (modelId == null || datasetId == null || dimMembers == null) {
            return null;
        }
        // Dimension numbers in dataset order; slot i+1 of each key holds the member of dimension
        // i.
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        // Reads through queryList_Analyse, which yields IKDCell objects whose meta numbers follow
        // the selected dimensions.
        List<IKDCell> bgCells = queryList_Analyse(new QueryRequest(modelId, datasetId, dimMembers));
        int objectSize = dimensionNums.length;
        Map<MembersKey, IKDCell> cellSets = new HashMap<>(bgCells.size());
        // rowDimKeyList names the row dimensions in the order used to build the level prefixes
        // below.
        int dimSize = rowDimKeyList.size();
        // Reused for every cell; it holds the row-dimension members in rowDimKeyList order.
        String[] memberArray = new String[dimSize];
        int dimCount = 0;
        StringBuilder dataKey = new StringBuilder();
        for (IKDCell cell : bgCells) {
            // Decimal cells equal to zero are skipped; cells that are not decimal are always kept.
            if(!cell.getValue().isDecimal() || cell.getValue().getDecimal().compareTo(BigDecimal.ZERO)!=0) {
                //去除全场景重复存储的数据，全场景都是0的数据不返回
                dimCount = 0;
                IKDCellMeta meta = cell.getMeta();
                Object[] values = new Object[objectSize + 1];
                for (int i = 0; i < dimensionNums.length; i++) {
                    // The meta number array is read with the same index as dimensionNums, so both
                    // must follow dataset dimension order.
                    String member = meta.getNumber()[i];
                    values[i + 1] = member;
                    if (dimCount < dimSize) {
                        int index = rowDimKeyList.indexOf(dimensionNums[i]);
                        if (index != -1) {
                            memberArray[index] = member;
                        }
                    }
                }
                // Builds cumulative prefixes of row members joined by !. Example: row dimensions
                // [Entity, Account] with members E1 and A1 add E1 to level 0 and E1!A1 to level 1
                // of dataKeyList.
                dataKey.setLength(0);
                for (int i = 0; i < memberArray.length; i++) {
                    String member = memberArray[i];
                    if (dataKey.length() != 0) {
                        dataKey.append("!");
                    }
                    dataKey.append(member);
                    Set<String> dataKeys;
                    // The list grows by one set whenever a deeper level is reached for the first
                    // time.
                    if (dataKeyList.size() <= i) {
                        dataKeys = new HashSet<>(16);
                        dataKeyList.add(dataKeys);
                    } else {
                        dataKeys = dataKeyList.get(i);
                    }
                    dataKeys.add(dataKey.toString());
                }
                // This key also carries the cell's own key, member numbers and detail, unlike the
                // value-only keys of getMembersKeyObjectMap.
                cellSets.put(new MembersKey(values, cell.getKey(), cell.getMeta().getNumber(), cell.getDetail()), cell);
            }
        }
        return cellSets;
    }

    /**
     * 获取模板中被隐藏的维度成员
     *
     * @param modelCacheHelper
     * @param templateConfig
     * @return
     */
    public Map<String, String> getHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfig) {
        // Turns the template's hidden member ids into member numbers within the dataset's view for
        // each dimension; ids not found in the cache are dropped without error.
        Map<String, String> memberMap = new HashMap<>(16);
        log.info("getHideDimMembersFromTempConfig：getHiddenDimMemMap=", SerializationUtils.toJsonString(templateConfig.getHiddenDimMemMap()));
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        for (Map.Entry<String, Long> entry : templateConfig.getHiddenDimMemMap().entrySet()) {
            // The view id is looked up per dimension and may be null when the dataset defines no
            // view for it.
            Member member = modelCacheHelper.getMember(entry.getKey(), viewsByDataSet.get(entry.getKey()), entry.getValue());
            if(member == null) {
                continue;
            }
            memberMap.put(entry.getKey(), member.getNumber());
        }
        return memberMap;
    }

    /***
     * 获取度量列的维度信息
     * @param modelCacheHelper
     * @param dimViewMap
     * @param column
     * @return
     */
    public Map<String, String> getDimMembersFromMeasureColumn(IModelCacheHelper modelCacheHelper, Map<String, Long> dimViewMap, BaseColumn column, Boolean isQueryNumber) {
        // Reads the dimension mapping of measure, calculated or dimension-data columns; any other
        // column type yields an empty map. A mapping is skipped when its dimension is unknown or
        // its member id is 0. With isQueryNumber true the id is resolved to a member number in the
        // dataset view and dropped if unresolved; otherwise the id itself is stored as text, e.g.
        // 1024 becomes "1024".
        Map<String, String> memberMap = new HashMap<>(16);
        List<DataMapDimension> dataMap = null;
        if (column instanceof MeasureColumn) {
            dataMap = ((MeasureColumn) column).getDataMapDimensions();
        } else if (column instanceof CalculateColumn) {
            dataMap = ((CalculateColumn) column).getDataMapDimensions();
        } else if(column instanceof DimensionDataColumn){
            dataMap = ((DimensionDataColumn) column).getDataMapDimensions();
        }else {
            return memberMap;
        }

        log.info("getDimMembersFromMeasureColumn；dataMap=", SerializationUtils.toJsonString(dataMap));
        // Mappings are processed in the order the column stores them; a later mapping for the same
        // dimension replaces an earlier one.
        for (DataMapDimension dataMapDimension : dataMap) {
            Dimension dim = modelCacheHelper.getDimension(dataMapDimension.getDimensionId());
            if(dim == null) {
                continue;
            }
            long dimensionRememberId = dataMapDimension.getDimensionRememberId();
            // A member id of 0 means no member is set for that dimension on this column.
            if(dimensionRememberId == 0) {
                continue;
            }
            if(isQueryNumber){
                Member member = modelCacheHelper.getMember(dim.getNumber(), dimViewMap.get(dim.getNumber()), dimensionRememberId);
                if(member == null) {
                    continue;
                }
                memberMap.put(dim.getNumber(), member.getNumber());
            }else{
                memberMap.put(dim.getNumber(), String.valueOf(dimensionRememberId));
            }
        }
        return memberMap;
    }



    /***
     * 获取度量列的维度Id信息
     * @param modelCacheHelper
     * @param column
     * @return
     */
    public Map<String, Long> getDimMembersFromMeasureColumnIds(IModelCacheHelper modelCacheHelper, BaseColumn column) {
        // Id variant of getDimMembersFromMeasureColumn: keeps the raw member id for every known
        // dimension, ids of 0 included, without resolving members.
        Map<String, Long> memberMap = new HashMap<>(16);
        List<DataMapDimension> dataMap = null;
        if (column instanceof MeasureColumn) {
            dataMap = ((MeasureColumn) column).getDataMapDimensions();
        } else if (column instanceof CalculateColumn) {
            dataMap = ((CalculateColumn) column).getDataMapDimensions();
        } else if(column instanceof DimensionDataColumn){
            dataMap = ((DimensionDataColumn) column).getDataMapDimensions();
        }else {
            return memberMap;
        }

        log.info("getDimMembersFromMeasureColumn；dataMap=", SerializationUtils.toJsonString(dataMap));
        for (DataMapDimension dataMapDimension : dataMap) {
            Dimension dim = modelCacheHelper.getDimension(dataMapDimension.getDimensionId());
            if(dim == null) {
                continue;
            }
            long dimensionRememberId = dataMapDimension.getDimensionRememberId();

            // Unlike the number variant, a 0 id is stored here.
            memberMap.put(dim.getNumber(), dimensionRememberId);

        }
        return memberMap;
    }

    /**
     * 获取当前行的维度信息
     * @param modelCacheHelper
     * @param dataModel
     * @param columns
     * @param rowIndex
     * @return
     */
    public Map<String, String> getRowDimMems(IModelCacheHelper modelCacheHelper, IDataModel dataModel, List<BaseColumn> columns, int rowIndex) {
        // Collects each dimension column's member number for one row, taking the dimension number
        // from the column type; relation columns need a cache to resolve their dimension. Columns
        // without a dimension number or with an empty cell are left out, so the map may lack some
        // dimensions.
        Map<String, String> dimMembers = new HashMap<>(16);
        for (BaseColumn column : columns) {
            String disKey = column.getKey();
            String dimNumber = null;
            if(column instanceof  DimensionColumn){
                dimNumber =  ((DimensionColumn)column).getDimNumber();
            }else if(column instanceof RelationDimensionColumn && modelCacheHelper != null){
                dimNumber =  modelCacheHelper.getDimension(((RelationDimensionColumn)column).getDimensionId()).getNumber();
            }else if(column instanceof  RowDimensionColumn){
                dimNumber =  ((RowDimensionColumn)column).getDimNumber();
            }
            // The cell must hold a DynamicObject reference; its number field is taken as the
            // member number.
            DynamicObject dynamicObject = (DynamicObject) dataModel.getValue(disKey, rowIndex);
            // Both a known dimension and a filled cell are needed before the pair is added.
            if (dimNumber != null && dynamicObject != null) {
                dimMembers.put(dimNumber, dynamicObject.getString("number"));
            }
        }
        return dimMembers;
    }

    /**
     * 将需要的维度顺序将维度编码组装一下
     * @param dimMembers 数据库保存的字段
     * @param dimensions
     * @return
     */
    public MembersKey getMembersKey(Map<String, String> dimMembers, List<Dimension> dimensions) {
        //模型id占位
        String[] metaData = new String[dimensions.size() + 1];
        // Slot 0 stays null and slot i+1 holds the member of the i-th dimension, or null if the
        // map has none. Example: dimensions [Entity, Account] with {Account=A1} give [null, null,
        // A1].
        int in = dimensions.size();
        // The dimension list, not the map, decides which members go in and in what order; extra
        // map entries are ignored.
        for (int i = 0; i < in; i++) {
            metaData[i+1] = dimMembers.get(dimensions.get(i).getNumber());
        }
        return new MembersKey(metaData);
    }

    /**
     * Same layout as the list overload, but takes dimension numbers directly, such as those from
     * getDimensionNums.
     */
    public MembersKey getMembersKey(Map<String, String> dimMembers, String[] dimensionNums) {
        //模型id占位
        String[] metaData = new String[dimensionNums.length + 1];
        // Entries of the map for dimensions outside the array are ignored.
        int in = dimensionNums.length;
        for (int i = 0; i < in; i++) {
            metaData[i+1] = dimMembers.get(dimensionNums[i]);
        }
        return new MembersKey(metaData);
    }

    /**
     * 将source合并到target上
     *
     * @param source
     * @param target
     */
    public void mergeMap(Map<String, String> source, Map<String, Set<String>> target) {
        // Adds each single member to the set of its dimension, creating sets as needed; a null on
        // either side does nothing. Example: {Entity=E1} merged into {Entity=[E2]} gives
        // {Entity=[E2, E1]}.
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, String> entry : source.entrySet()) {

            Set<String> values = target.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            values.add(entry.getValue());
        }

    }

    /**
     * 将一个Map合并到另一个上
     *
     * @param source
     * @param target
     */
    public void mergeMap2(Map<String, Set<String>> source, Map<String, Set<String>> target) {
        // Set-valued variant; source members are copied into the target's own sets, so the source
        // sets are not shared.
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {

            // A new set is created for a dimension the target has not seen yet.
            Set<String> values = target.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            values.addAll(entry.getValue());
        }

    }


    /**
     * 获得隐藏维度的成员 Id
     *
     * @param cacheTemplateData
     * @return
     */
    public Map<String, Long> getHiddenDimMemMap(String cacheTemplateData, Long datasetId, IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting ) {
        // Resolves the dataset's dimension views, then delegates.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
        return getHiddenDimMemMap(cacheTemplateData, dimViewMap, modelCacheHelper, allDimVarSetting);
    }

    /**
     * 获取隐藏的维度
     * @param cacheTemplateData
     * @param dimViewMap
     * @param allDimVarSetting
     * @return
     */
    public Map<String, Long> getHiddenDimMemMap(String cacheTemplateData, Map<String, Long> dimViewMap, IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting) {
        // Parses the template cache JSON into dimension configs and keeps only entries of the
        // hidden-dimension panel that carry a member id. For variable entries, when a setting map
        // is given, the id is replaced by the member the variable resolves to. An id that is not a
        // valid long raises a business exception naming the dimension and the id; an empty cache
        // string gives an empty map.
        Map<String, Long> result = new HashMap<>(16);
        if (StringUtils.isEmpty(cacheTemplateData)) {
            return result;
        }
        // The whole JSON is parsed at once; entries of other panels are filtered out below.
        List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(cacheTemplateData, TempDimConfig.class);
        String dimNum = "";
        for (TempDimConfig dimMap : allList) {
            // Only the hidden-dimension panel matters here.
            if (!TempDimConfigType.HIDEDIM.getValue().equals(dimMap.getPanel())) {
                continue;
            }
            dimNum = dimMap.getDimensionNumber();
            String memberId = dimMap.getMemberId();
            String memberNum = dimMap.getMemberNumber();
            // Hidden entries without a member id are skipped.
            if(StringUtils.isEmpty(memberId)){
                continue;
            }
            try {
                Pair<Long, Long> memberInfo = new Pair<>(Long.parseLong(memberId), null);
                // Variable replacement needs both a setting map and the entry's variable flag.
                if(allDimVarSetting != null && dimMap.isVar()){
                    // The callback writes the resolved member id into the pair; if no member is
                    // resolved, the parsed id stays.
                    ApplyTemplateUtils.changeVar(modelCacheHelper, memberNum, allDimVarSetting, dimViewMap.get(dimNum), dimNum, member -> memberInfo.setKey(member.getId()));
                }
                result.put(dimNum, memberInfo.getKey());
            } catch (NumberFormatException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("隐藏维度成员id参数不合法：%1 id: %2", "BgApplyBillUtils_0", "epm-eb-business", dimNum, memberId));
            }
        }
        return result;

    }

    /**
     * 获得隐藏维度的成员Num
     *
     * @param cacheTemplateData
     * @return
     */
    public Map<String, String> getHiddenDimMemNumMap(String cacheTemplateData, Map<String, Long> dimViewMap, IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting) {
        // Converts hidden member ids into numbers; unlike getHideDimMembersFromTempConfig, a
        // member missing from the cache raises a business exception instead of being dropped.
        Map<String, String> dimMembers = new HashMap<>(16);
        Map<String, Long> hiddenDimMemMap = getHiddenDimMemMap(cacheTemplateData, dimViewMap, modelCacheHelper, allDimVarSetting);
        for (Map.Entry<String, Long> hiddenDimMember : hiddenDimMemMap.entrySet()) {
            String dimKey = hiddenDimMember.getKey();
            Long memberId = hiddenDimMember.getValue();
            // Looked up in the dataset's view for that dimension.
            Member member = modelCacheHelper.getMember(dimKey, dimViewMap.get(dimKey), memberId);
            if(member==null){
                throw new KDBizException(ResManager.loadResFormat("体系缓存中未获取到隐藏维%1的成员。", "BgApplyBillUtils_1", "epm-eb-business", dimKey));
            }
            dimMembers.put(dimKey, member.getNumber());
        }
        return dimMembers;
    }


    /***
     * 获得模板中的业务单据配置
     * @param templateId
     * @param modelCacheHelper
     * @return
     *
     * col 分类为 h 的列集合
     * table 数据库表名称
     */
    public Map<String, Object> getMainEntityInfoByTemplate(Long templateId, IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting) {
        // Returns a map with col holding the template's columns of category h and table holding
        // the table name registered for mainentryentity; a null or zero template id gives an empty
        // map.
        Map<String, Object> mainEntityInfo = new HashMap<>(16);
        if (templateId == null || templateId == 0L) {
            return mainEntityInfo;
        }
        List<BaseColumn> mainCols = new ArrayList<>(16);
        // Column configuration is loaded from the template by id.
        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(templateId);
        // The template's dataset id is read from the template record in the database.
        Long datasetId = (Long) CommonServiceHelper.getValueFromDB("eb_applytemplate", "dataset", "id", new Object[]{templateId});
        // Variable members in the column settings are replaced before filtering, using the
        // template's dataset.
        ApplyTemplateUtils.changeVarOnColumn(columnList, datasetId, modelCacheHelper, allDimVarSetting);
        Collection<BaseColumn> columns = columnList.getColumns();
        if (columns != null) {
            // When the column list has no columns, col stays an empty list.
            mainCols = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
        }
        mainEntityInfo.put("col", mainCols);
        Map<String, String> entityTableMap = columnList.getEntityinfomap();
        // table is null when the map has no mainentryentity entry.
        String table = entityTableMap.get("mainentryentity");
        mainEntityInfo.put("table", table);
        return mainEntityInfo;
    }


    /**
     * 获得列维度成员、行维度成员及其他列信息
     *
     * @param templateId
     * @param modelCacheHelper
     * @param dataModel 界面
     * @param applyNumbers 数据库
     * @param indexes 获取那些行，不传则按applyNumbers从数据库获取
     * @param allDimVarSetting
     * @param onlyNotDetail 是否只查询非明细维
     *
     * @return
     */
    public Map<String, Map<String, Map<String, String>>> getColRowDimMembers(Long templateId, IModelCacheHelper modelCacheHelper, IDataModel dataModel, Set<String> applyNumbers, int[] indexes, Boolean onlyNotDetail, Map<String, Map<String, String>> allDimVarSetting) {
        // Delegates with ignorePullFormModel set to false, so pull-from-model columns stay in col.
        return getColRowDimMembers(templateId, modelCacheHelper, dataModel, applyNumbers, indexes, onlyNotDetail, allDimVarSetting, false);
    }

    /**
     * Delegates with ignorePullFormModel set to false.
     */
    public Map<String, Map<String, Map<String, String>>> getColRowDimMembersNew(Long templateId, IModelCacheHelper modelCacheHelper, IDataModel dataModel, Set<String> applyNumbers, int[] indexes, Boolean onlyNotDetail, Map<String, Map<String, String>> allDimVarSetting, Map<String, String> hiddenDimMemMap, Long dataSetId) {
        return getColRowDimMembersNew(templateId, modelCacheHelper, dataModel, applyNumbers, indexes, onlyNotDetail, allDimVarSetting, false, hiddenDimMemMap, dataSetId);
    }
    /**
     *
     * @param templateId
     * @param modelCacheHelper
     * @param dataModel
     * @param applyNumbers
     * @param indexes
     * @param onlyNotDetail 是否只查询非明细维
     * @param allDimVarSetting
     * @param ignorePullFormModel 是否忽略取数类型的列
     * @return
     */
    public Map<String, Map<String, Map<String, String>>> getColRowDimMembers(Long templateId, IModelCacheHelper modelCacheHelper, IDataModel dataModel, Set<String> applyNumbers, int[] indexes, Boolean onlyNotDetail, Map<String, Map<String, String>> allDimVarSetting, Boolean ignorePullFormModel) {
        // Builds col (column key to that column's members), row (row key to dimension members) and
        // other (row key to values of non-dimension columns). Rows come from the form when indexes
        // are given and the form has every needed field; otherwise they are read from the bill
        // entry table for the given bill numbers, keyed by running position. With no bill numbers
        // the row maps stay empty.
        Map<String, Map<String, Map<String, String>>> colRowDimMembers = new HashMap<>(16);
        if (templateId == null || templateId == 0L) {
            return colRowDimMembers;
        }
        // Template columns of category h with variables already replaced.
        Map<String, Object> mainEntityInfo = getMainEntityInfoByTemplate(templateId, modelCacheHelper, allDimVarSetting);
        List<BaseColumn> columns = (List<BaseColumn>) mainEntityInfo.get("col");
        //列信息、其他度量列
        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> dimensionCols = new ArrayList<>(16);
        List<BaseColumn> otherCols = new ArrayList<>(16);
        //其他列
        for (BaseColumn column : columns) {
            // Dimension-like columns give row members; all others are kept as other columns.
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                dimensionCols.add(column);
            } else {
                otherCols.add(column);
                // && binds tighter than ||, so this reads: Cal, or Measure when pull columns are
                // not ignored or this one is not pulled, or DimensionData under the same test.
                // With ignorePullFormModel true, measure and dimension-data columns pulled from
                // the model stay out of col.
                if(ColumnEnum.Cal == column.getType() || ColumnEnum.Measure == column.getType() && (!ignorePullFormModel || !column.getIspullfrommodel())
                || ColumnEnum.DimensionData == column.getType() && (!ignorePullFormModel || !column.getIspullfrommodel())){
                    measureCols.add(column);
                }
            }
        }
        //列维度成员
        Long datasetId = (Long) CommonServiceHelper.getValueFromDB("eb_applytemplate", "dataset", "id", new Object[]{templateId});
        // Dataset id is read from the template record, and column members are resolved as numbers.
        colRowDimMembers.put("col", getAllColDimMembers(measureCols, datasetId, modelCacheHelper, true));
        Map<String, Map<String, String>> allRowDimMembers = new HashMap<>(16);
        Map<String, Map<String, String>> otherRowInfo = new HashMap<>(16);
        //界面行不可用时从数据库取行信息
        if (indexes == null || indexes.length == 0 || dataModel == null || !checkHasProperty(dataModel, dimensionCols) || !checkHasProperty(dataModel, otherCols)) {
            // The database is used whenever the form rows cannot be, including when any column key
            // is missing from the form's entity type.
            if (applyNumbers != null && applyNumbers.size() != 0) {
                getAllRowInfosInDataBase(applyNumbers, modelCacheHelper, mainEntityInfo.get("table").toString(), dimensionCols, allRowDimMembers, otherCols, otherRowInfo, onlyNotDetail);
            }
        } else {
            // Rows from the form are keyed by their index as text.
            for (int index : indexes) {
                allRowDimMembers.put(String.valueOf(index), getRowDimMems(modelCacheHelper, dataModel, dimensionCols, index));
                otherRowInfo.put(String.valueOf(index), getRowInfos(dataModel, otherCols, index));
            }
        }
        colRowDimMembers.put("row", allRowDimMembers);
        colRowDimMembers.put("other", otherRowInfo);
        return colRowDimMembers;
    }

    /**
     * 获取所有度量列的维度成员，按列标识分组
     * @param measureCols
     * @param datasetId
     * @param modelCacheHelper
     * @param isQueryNumber
     * @return
     */
    public Map<String, Map<String, String>> getAllColDimMembers(List<BaseColumn> measureCols, Long datasetId, IModelCacheHelper modelCacheHelper, Boolean isQueryNumber) {
        // Resolves the dataset's views when a cache is given and uses an empty view map otherwise,
        // then groups members by column key.
        Map<String, Long> dimViewMap;
        // The null check covers only the view lookup.
        if (modelCacheHelper == null) {
            dimViewMap = new HashMap<>(16);
        } else {
            dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
        }
        return getAllColDimMembers(measureCols, dimViewMap, modelCacheHelper, isQueryNumber);
    }

    /**
     * A null column list gives an empty map; a column whose mapping yields nothing still gets an
     * empty entry.
     */
    public Map<String, Map<String, String>> getAllColDimMembers(List<BaseColumn> measureCols, Map<String, Long> dimViewMap, IModelCacheHelper modelCacheHelper, Boolean isQueryNumber) {
        Map<String, Map<String, String>> allColDimMembers = new HashMap<>(16);
        // Null list guard.
        if (measureCols == null) {
            return allColDimMembers;
        }
        // Later columns with the same key replace earlier ones.
        measureCols.forEach(e -> {
            String key = e.getKey();
            Map<String, String> dimMembers = getDimMembersFromMeasureColumn(modelCacheHelper, dimViewMap, e, isQueryNumber);
            allColDimMembers.put(key, dimMembers);
        });
        return allColDimMembers;
    }

    /**
     * 获取所有度量列的维度成员Id，按列标识分组
     * @param measureCols
     * @param modelCacheHelper
     * @return
     */
    public Map<String, Map<String, Long>> getAllColDimMemberIds(List<BaseColumn> measureCols, IModelCacheHelper modelCacheHelper) {
        // Id counterpart of getAllColDimMembers; each column key maps to raw member ids, 0
        // included.
        Map<String, Map<String, Long>> allColDimMembers = new HashMap<>(16);
        if (measureCols == null) {
            return allColDimMembers;
        }
        measureCols.forEach(e -> {
            String key = e.getKey();
            Map<String, Long> dimMembers = getDimMembersFromMeasureColumnIds(modelCacheHelper, e);
            allColDimMembers.put(key, dimMembers);
        });
        return allColDimMembers;
    }

    /**
     * Variant of getColRowDimMembers that takes the dataset id from the caller instead of the
     * database, and keys database rows by entry id (fentryid) instead of running position. The
     * column test is the older one with explicit parentheses: !(ignore && pulled) equals !ignore
     * || !pulled.
     */
    public Map<String, Map<String, Map<String, String>>> getColRowDimMembersNew(Long templateId, IModelCacheHelper modelCacheHelper, IDataModel dataModel,
                                                                                Set<String> applyNumbers, int[] indexes, Boolean onlyNotDetail, Map<String, Map<String, String>> allDimVarSetting,
                                                                                Boolean ignorePullFormModel, Map<String, String> hiddenDimMemMap, Long dataSetId) {
        Map<String, Map<String, Map<String, String>>> colRowDimMembers = new HashMap<>(16);
        // Null or zero template id gives an empty result.
        if (templateId == null || templateId == 0L) {
            return colRowDimMembers;
        }
        Map<String, Object> mainEntityInfo = getMainEntityInfoByTemplate(templateId, modelCacheHelper, allDimVarSetting);
        List<BaseColumn> columns = (List<BaseColumn>) mainEntityInfo.get("col");
        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> dimensionCols = new ArrayList<>(16);
        List<BaseColumn> otherCols = new ArrayList<>(16);
        // Dimension columns are split from other columns exactly as in getColRowDimMembers.
        for (BaseColumn column : columns) {
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                dimensionCols.add(column);
            } else {
                otherCols.add(column);
            }

            // Dimension columns never match these types, so checking outside the else branch gives
            // the same set as the older method.
            if (ColumnEnum.Cal == column.getType() || (ColumnEnum.Measure == column.getType() && !(ignorePullFormModel && column.getIspullfrommodel()))
                    || (ColumnEnum.DimensionData == column.getType() && !(ignorePullFormModel && column.getIspullfrommodel()))) {
                measureCols.add(column);
            }
        }

        // Members are resolved as numbers in the views of the given dataset.
        Map<String, Map<String, String>> allColDimMembers = getAllColDimMembers(measureCols, dataSetId, modelCacheHelper, true);
        colRowDimMembers.put("col", allColDimMembers);

        Map<String, Map<String, String>> allRowDimMembers = new HashMap<>(16);
        Map<String, Map<String, String>> otherRowInfo = new HashMap<>(16);
        // Form rows are used only when indexes are given and every column key exists on the form's
        // entity type.
        if (indexes != null && indexes.length != 0 && dataModel != null
                && checkHasProperty(dataModel, dimensionCols) && checkHasProperty(dataModel, otherCols)) {
            for (int index : indexes) {
                allRowDimMembers.put(String.valueOf(index), getRowDimMems(modelCacheHelper, dataModel, dimensionCols, index));
                otherRowInfo.put(String.valueOf(index), getRowInfos(dataModel, otherCols, index));
            }
        } else if (applyNumbers != null && applyNumbers.size() != 0) {
            // Database rows are keyed by fentryid in this path.
            getAllRowInfosInDataBaseNew(applyNumbers, modelCacheHelper, mainEntityInfo.get("table").toString(), dimensionCols, allRowDimMembers, otherCols, otherRowInfo
                    , onlyNotDetail);
        }
        colRowDimMembers.put("row", allRowDimMembers);
        colRowDimMembers.put("other", otherRowInfo);

        return colRowDimMembers;
    }

    /**
     * Reads each other column's value at the row as text and leaves out null cells.
     */
    private Map<String, String> getRowInfos(IDataModel dataModel, List<BaseColumn> otherCols, int index) {
        Map<String, String> rowInfos = new HashMap<>(16);
        String key = null;
        // Keys are column keys without the f prefix used for database fields.
        for (BaseColumn otherCol : otherCols) {
            key = otherCol.getKey();
            Object value = dataModel.getValue(key, index);
            if (value != null) {
                rowInfos.put(key, value.toString());
            }
        }
        return rowInfos;
    }

    /**
     * Loads row members and other field values for the given bills from one entry table. Column
     * keys get an f prefix to form field names, each dimension column is joined to its member
     * table to read the member number, and rows are stored under 0, 1, ... in result order.
     */
    private void getAllRowInfosInDataBase(Set<String> applyNumbers, IModelCacheHelper modelCacheHelper,
                                          String table, List<BaseColumn> dimensionCols, Map<String, Map<String, String>> rowDimMembers,
                                          List<BaseColumn> otherCols, Map<String, Map<String, String>> rowOtherInfos
            , Boolean onlyNotDetail) {
        Map<String, String> dimensionMap = new HashMap<>(16);
        List<String> otherColFields = new ArrayList<>(16);
        // Dimension number to entry field name; a repeated dimension keeps the later column.
        dimensionCols.forEach(e -> {
            String key = "f" + e.getKey();
            if (e instanceof DimensionColumn) {
                dimensionMap.put(((DimensionColumn) e).getDimNumber(), key);
            } else if (e instanceof RowDimensionColumn) {
                dimensionMap.put(((RowDimensionColumn) e).getDimNumber(), key);
            } else {
                // Any column that is neither a dimension nor a row-dimension column is treated as
                // a relation column; if its dimension is unknown the key becomes null.
                dimensionMap.put(getRelationDimensionNumber((RelationDimensionColumn) e, modelCacheHelper), key);
            }
        });
        /*其他信息参数map*/
        otherCols.forEach(e -> {
            // Other fields are read back under their f-prefixed names, unlike the form path, which
            // uses plain column keys.
            String key = "f" + e.getKey();
            otherColFields.add(key);
        });


        // bill numbers are embedded as string literals, so single quotes are doubled
        String sql = getQuerySql(dimensionMap, otherColFields, table)
                + applyNumbers.stream().map(number -> String.valueOf(number).replace("'", "''"))
                .collect(Collectors.joining("','", "('", "')"));
        // Limits the rows to the non-detail new and edit kinds when asked; onlyNotDetail is
        // unboxed here, so it must not be null.
        if(onlyNotDetail){
            sql = sql + " and main.fdatatype in ('" + EntityRowDataType.NEW_NOTDETAIL.getNumber()+"', '"
                    +EntityRowDataType.EDIT_NOTDETAIL.getNumber()+"')";;
        }

        // The dataset is closed by try-with-resources; an empty result leaves both output maps
        // unchanged.
        try (DataSet dataSet = DB.queryDataSet("queryApplyMainData", DBRoute.of("epm"), sql)) {
        // An empty result returns without adding entries.
        if (dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()) {
            return;
        }

        Row row = null;
        /*最终的行下标*/
        int index = 0;
        // Rows are read in database order; no ORDER BY is added.
        while (dataSet.hasNext()) {
            row = dataSet.next();
            /*行业务模型维度成员集合*/
            Map<String, String> dimMembers = new HashMap<>(16);
            for (String dimNum : dimensionMap.keySet()) {
                // Reads the alias <dim>number that getQuerySql assigns to each dimension.
                String member = row.getString(dimNum + "number");
                dimMembers.put(dimNum, member);
            }
            // Keys are running positions in result order, not entry ids.
            rowDimMembers.put(String.valueOf(index), dimMembers);
            /*其他的属性值*/
            Map<String, String> otherInfos = new HashMap<>(16);
            // Null field values are stored as null.
            for (String otherColField : otherColFields) {
                String fieldInfo = row.getString(otherColField);
                otherInfos.put(otherColField, fieldInfo);
            }
            rowOtherInfos.put(String.valueOf(index), otherInfos);
            index += 1;
        }
        }
    }

    /**
     * Same query as getAllRowInfosInDataBase, but results are keyed by entry id, so two rows with
     * the same fentryid keep only the later one.
     */
    private void getAllRowInfosInDataBaseNew(Set<String> applyNumbers, IModelCacheHelper modelCacheHelper,
                                             String table, List<BaseColumn> dimensionCols, Map<String, Map<String, String>> rowDimMembers,
                                             List<BaseColumn> otherCols, Map<String, Map<String, String>> rowOtherInfos
            , Boolean onlyNotDetail) {
        Map<String, String> dimensionMap = new HashMap<>(16);
        List<String> otherColFields = new ArrayList<>(16);
        dimensionCols.forEach(e -> {
            String key = "f" + e.getKey();
            if (e instanceof DimensionColumn) {
                dimensionMap.put(((DimensionColumn) e).getDimNumber(), key);
            } else if (e instanceof RowDimensionColumn) {
                dimensionMap.put(((RowDimensionColumn) e).getDimNumber(), key);
            } else {
                dimensionMap.put(getRelationDimensionNumber((RelationDimensionColumn) e, modelCacheHelper), key);
            }
        });
        /*其他信息参数map*/
        otherCols.forEach(e -> {
            String key = "f" + e.getKey();
            otherColFields.add(key);
        });


        // bill numbers are embedded as string literals, so single quotes are doubled
        String sql = getQuerySql(dimensionMap, otherColFields, table)
                + applyNumbers.stream().map(number -> String.valueOf(number).replace("'", "''"))
                .collect(Collectors.joining("','", "('", "')"));
        if(onlyNotDetail){
            sql = sql + " and main.fdatatype in ('" + EntityRowDataType.NEW_NOTDETAIL.getNumber()+"', '"
                    +EntityRowDataType.EDIT_NOTDETAIL.getNumber()+"')";;
        }

        // Resources are released by try-with-resources as in the older loader.
        try (DataSet dataSet = DB.queryDataSet("queryApplyMainData", DBRoute.of("epm"), sql)) {
        if (dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()) {
            return;
        }

        Row row = null;
        /*最终的行下标*/
        int index = 0;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            /*行业务模型维度成员集合*/
            Map<String, String> dimMembers = new HashMap<>(16);
            // Each dimension's member number comes from its join alias.
            for (String dimNum : dimensionMap.keySet()) {
                String member = row.getString(dimNum + "number");
                dimMembers.put(dimNum, member);
            }
            // fentryid is the first selected column of every query from getQuerySql.
            rowDimMembers.put(row.getString("fentryid"), dimMembers);
            /*其他的属性值*/
            Map<String, String> otherInfos = new HashMap<>(16);
            for (String otherColField : otherColFields) {
                String fieldInfo = row.getString(otherColField);
                otherInfos.put(otherColField, fieldInfo);
            }
            rowOtherInfos.put(row.getString("fentryid"), otherInfos);
            index += 1;
        }
        }
    }

    /**
     * 拼接查询sql
     */
    private String getQuerySql(Map<String, String> dimensionMap, List<String> otherColFields, String table) {
        // Builds select main.fentryid, <alias>.fnumber as <dim>number, ..., main.<other> from
        // <table> as main <joins> where main.fbillnumber in ; the caller appends the list. System
        // dimensions join their own member tree table and others join t_eb_structofdefined, each
        // under the alias inner plus the dimension number and matched on fid.
        List<String> queryFields = new ArrayList<>(16);
        StringBuilder joinTables = new StringBuilder();
        // One select item and one inner join per dimension.
        dimensionMap.forEach((key, value) -> {
            String tableKey = "inner" + key;
            queryFields.add(tableKey + ".fnumber as " + key + "number");
            String joinTable = null;
            // The dimension number is matched case-insensitively against the system dimensions.
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(key);
            if (dimensionEnum == null) {
                joinTable = "t_eb_structofdefined";
            } else {
                joinTable = dimensionEnum.getMemberTreetable();
            }
            // Inner joins drop entry rows whose dimension field finds no member row.
            joinTables.append(" inner join ").append(joinTable);
            joinTables.append(" as ").append(tableKey);
            joinTables.append(" on ").append(tableKey);
            joinTables.append(".fid = main.").append(value);
        });

        String otherFieldSql = null;
        // No other fields leaves otherFieldSql null.
        if(otherColFields.size() !=0 ){
            // joining with delimiter and prefix ", main." and suffix " " turns [fa, fb] into ",
            // main.fa, main.fb ", which follows the select list directly.
            otherFieldSql  = otherColFields.stream().collect(Collectors.joining(", main.", ", main.", " "));
        }
        // fentryid is always selected so the new loader can key rows by it.
        StringBuilder stringBuilder = new StringBuilder("select main.fentryid,");
        // With no other fields a single space separates the select list from from.
        stringBuilder.append(String.join(",", queryFields)).append(StringUtils.isEmpty(otherFieldSql) ? " " : otherFieldSql)
                .append("from ").append(table).append(" as main ").append(joinTables).append(" where main.fbillnumber in ");
        return stringBuilder.toString();
    }

    /**
     * 判断dataModel中是否存在检查的字段
     */
    private Boolean checkHasProperty(IDataModel dataModel, List<BaseColumn> dimensionCols) {
        // Returns false as soon as a column key has no property on the main entity type; an empty
        // list returns true.
        DynamicObjectType dynamicObjectType = dataModel.getDataEntity().getDynamicObjectType();
        for (BaseColumn dimensionCol : dimensionCols) {
            String key = dimensionCol.getKey();
            if (dynamicObjectType.getProperty(key) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 方便维度列和自定义维度列获取维度编码
     */
    public String getRelationDimensionNumber(RelationDimensionColumn column,IModelCacheHelper modelCacheHelper) {
        // Null when the dimension id is not in the cache.
        long dimensionId = column.getDimensionId();
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        if (null == dimension) {
            return null;
        }
        return dimension.getNumber();
    }

    /**
     * Returns the index of the first entity row whose dimension ids match the import data, or -1.
     * A row dimension holding 0 matches any import value.
     */
    public int filterMemMapRow(DynamicObjectCollection entityRows, Map<String, Object> importData, List<String> dimKeys) {
        int index = -1;
        for (int i = 0; i < entityRows.size(); i++) {
            DynamicObject entityRow = entityRows.get(i);
            boolean sameDim = true;
            for (String dimKey : dimKeys) {
                // getLong on the .id path of a reference field.
                Long entityValue = entityRow.getLong(dimKey + ".id");
                Object importValue = importData.get(dimKey);
                // Long.equals needs a Long: an import value of Integer 5 does not equal Long 5.
                if (entityValue != 0L && !(entityValue.equals(importValue))) {
                    sameDim = false;
                    break;
                }
            }
            if (sameDim) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Array variant: compares ids as text, reading each import value at the position columnIndex
     * gives for the key; every key must be in columnIndex, and 0 ids are not wildcards here.
     */
    public int filterMemMapRow(DynamicObjectCollection entityRows, Object[] importData, Map<String, Integer> columnIndex,
                               List<String> dimKeys) {
        int index = -1;
        for (int i = 0; i < entityRows.size(); i++) {
            DynamicObject entityRow = entityRows.get(i);
            boolean sameDim = true;
            for (String dimKey : dimKeys) {
                // Ids compared as text, e.g. "1001" against the import value's toString.
                String entityValue = entityRow.getString(dimKey + ".id");
                Object importValue = importData[columnIndex.get(dimKey)];
                // A null import value throws on toString, so every matched position must be
                // filled.
                if (!(entityValue.equals(importValue.toString()))) {
                    sameDim = false;
                    break;
                }
            }
            if (sameDim) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * 过滤实体行
     *
     * @param entityRows  实体所有行
     * @param importData  符合条件的行
     * @param columnIndex 列id与关键字的映射map
     * @param dimKeys     维度关键字list
     */
    public int filterMemMapRow2(DynamicObjectCollection entityRows, SimpleDynamicObject importData,
                                Map<String, Integer> columnIndex, List<String> dimKeys) {
        // Same matching as the array variant, reading import values from a SimpleDynamicObject by
        // key.
        int index = -1;
        for (int i = 0; i < entityRows.size(); i++) {
            DynamicObject entityRow = entityRows.get(i);
            boolean sameDim = true;
            for (String dimKey : dimKeys) {
                String entityValue = entityRow.getString(dimKey + ".id");
                Object importValue = importData.getValue(dimKey);
                // Map values are reduced to their id entry before comparing as text.
                if (importValue instanceof Map){
                    Map<String, Object> importValue2 = (Map<String, Object>) importValue;
                    importValue = importValue2.get("id");
                }
                // First row whose every dimension matches wins; later duplicates are never
                // checked.
                if (!(entityValue.equals(importValue.toString()))) {
                    sameDim = false;
                    break;
                }
            }
            if (sameDim) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Packs the model, bill number, and byte-serialized template and column maps as custom
     * parameters, then opens the shared import page with the bill data import plugin and the
     * mainEntryImport callback action.
     */
    public void openMainEntryImportPage(IFormPlugin formPlugin, IFormView formView, Map<Long, List<String>> enableCols, Map<String, Long> templates, String billNo, Long modelId, SchemeAssignDimGroup schemeAssignDimGroup) {
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("model", modelId);
        customParams.put("billNo", billNo);
        // Byte serialization lets the maps travel as form parameters; the import plugin must read
        // them back the same way.
        customParams.put("templates", ObjectSerialUtil.toByteSerialized(templates));
        customParams.put("colConfig", ObjectSerialUtil.toByteSerialized(enableCols));
        String caption = ResManager.loadKDString("导入", "BgApplyBillPlugin_45",
                "epm-eb-formplugin", new Object[0]);
        String plugin = "kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillDataImportPlugin";
        String actionId = "mainEntryImport";
        showImportBasePage(formView, formPlugin, caption, plugin, actionId, customParams, schemeAssignDimGroup);
    }

    /**
     * Opens the epm_import form modally with its configured plugins cleared and only the given
     * plugin added; the close callback returns to formPlugin under actionId.
     */
    public void showImportBasePage(IFormView formView, IFormPlugin formPlugin, String caption, String plugin, String actionId, Map<String, Object> customParams, SchemeAssignDimGroup schemeAssignDimGroup) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        // Form configuration is fetched from the metadata cache and edited before showing.
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        // Removing the configured plugins leaves the custom one as the only plugin of the page.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin(plugin);
        CloseCallBack callBack = new CloseCallBack(formPlugin, actionId);
        // The scheme dimension group is put into the caller's map as Base64, so that map is
        // changed by this call.
        customParams.put("schemeAssignDimGroup", SerializationUtils.serializeToBase64(schemeAssignDimGroup));
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(callBack);
        formView.showForm(showParameter);
    }

    /**
     * 获取所有业务模型
     */
    public Set<Long> queryBizByModel(Long modelId) {
        // Returns null for a null or zero model id; otherwise the ids of all business models of
        // that model, possibly empty.
        Set<Long> set = new HashSet<>();
        QFilter Qf1 = new QFilter("model", "=", modelId);
        // The filter built above is unused when this returns.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{Qf1});
        for (DynamicObject object : collection) {
            set.add(object.getLong("id"));
        }
        return set;
    }

    /**
     * 描述：根据组织ID及方案ID获取到对应的申报模板
     *
     * @param orgId    组织ID
     * @param schemeId 方案ID
     * @param modelId  模型ID
     * @return Set<Long>
     */
    public Set<Long> getTemplateByOrg(Long orgId, Long schemeId, Long modelId) {
        // For each apply record of the scheme, expands the record's organisation by its range
        // within the scheme's organisation view and adds the record's template when the given
        // organisation is among the expanded members. A null record collection gives an empty set.
        Set<Long> set = new HashSet<>(16);
        DynamicObjectCollection applyRecords = ReportSchemeService.getInstance().getApplyRecordsByScheme(schemeId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (applyRecords != null) {
            // The organisation view is read from the scheme, cached by id.
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "eb_rptscheme", "orgview");
            Long orgViewId = schemeObj.getLong("orgview.id");
            for (DynamicObject applyRecord : applyRecords) {
                int orgrange = applyRecord.getInt("orgrange");
                String orgnumber = applyRecord.getString("org.number");
                // orgrange is passed as the range type of the member expansion.
                List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgnumber, orgrange);
                for (Member member : members) {
                    // Once the organisation is found, the record's template is added and the
                    // remaining members are not checked.
                    if (member.getId().equals(orgId)) {
                        set.add(applyRecord.getLong("applytemplate"));
                        break;
                    }
                }
            }
        }
        return set;
    }

    /**
     * 获取维度列的维度编码。方便列和自定义维度列通用。
     */
    public String getDimOrRelateDimNumber(BaseColumn column, IModelCacheHelper modelCacheHelper) {
        // Any other column type raises a business exception, so callers must pass only dimension,
        // relation or row-dimension columns.
        String number = null;
        if (column instanceof DimensionColumn) {
            number = ((DimensionColumn) column).getDimNumber();
        } else if (column instanceof RelationDimensionColumn) {
            number = getRelationDimensionNumber((RelationDimensionColumn) column, modelCacheHelper);
        } else if (column instanceof RowDimensionColumn) {
            number = ((RowDimensionColumn) column).getDimNumber();
        } else {
            // Raised for measure, calculated and other non-dimension columns.
            throw new KDBizException(ResManager.loadKDString("其他类型的列无法获取维度编码。", "BgApplyBillUtils_2",
                    "epm-eb-business", new Object[0]));
        }
        return number;
    }

    /**
     * 获取指定模板维度列的维度编码
     */
    public Map<String, String> getDimColumnNumbers(EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper) {
        // Maps column key to dimension number for the template's dimension-like columns.
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        // Collectors.toMap rejects duplicate keys and null values, so two columns with one key, or
        // a relation column with an unknown dimension, raise an exception.
        return entryColumns.stream().filter(e -> e instanceof DimensionColumn || e instanceof RelationDimensionColumn
                || e instanceof RowDimensionColumn).collect(Collectors.toMap(BaseColumn::getKey,
                e -> getDimOrRelateDimNumber(e, modelCacheHelper)));
    }

    /**
     * For each dataset dimension not covered by hidden, column or row members, adds that
     * dimension's none member number. Example: dimensions [Entity, Account, Version] with only
     * Entity and Account supplied give {Version=its none member}.
     */
    public Map<String, String> getDefaultAddDimMembers(List<Dimension> dimensionList, Map<String, String> hideDimMembers, Map<String, String> colDimMembers, Map<String, String> rowDimMembers) {
        Map<String, String> defaultDimMembers = new HashMap<>(16);
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            // A dimension counts as covered when it is a key in any of the three maps, even with a
            // null member.
            if (!hideDimMembers.containsKey(number) && !colDimMembers.containsKey(number)
                    && !rowDimMembers.containsKey(number)) {
                String memNumber = e.getNoneNumber();
                defaultDimMembers.put(number, memNumber);
            }
        });
        return defaultDimMembers;
    }

    /**
     * Same as getDefaultAddDimMembers, but row members are given as sets per dimension.
     */
    public Map<String, String> getDefaultAddDimMembers2(List<Dimension> dimensionList, Map<String, String> hideDimMembers, Map<String, String> colDimMembers, Map<String, Set<String>> rowDimMembers) {
        Map<String, String> defaultDimMembers = new HashMap<>(16);
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (!hideDimMembers.containsKey(number) && !colDimMembers.containsKey(number)
                    && !rowDimMembers.containsKey(number)) {
                String memNumber = e.getNoneNumber();
                defaultDimMembers.put(number, memNumber);
            }
        });
        return defaultDimMembers;
    }

    /**
     * Removes member references recorded for the given apply bills through the member quote
     * service; a null or empty set does nothing.
     */
    public void deleteDimQuote(Set<Long> billIds) {
        if (billIds == null || billIds.size() == 0) {
            return;
        }
        // Called by service name; the resource type marks the references as belonging to apply
        // bills.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.ApplyBill.getType(), billIds});
    }

    /**
     * Deletes from every entry table of every template used by the bills the rows with those bill
     * numbers; the same bill list is applied to each table.
     */
    public void deleteBillEntryData(Map<String, Set<Long>> templateInBill) {
        Set<String> billNos = templateInBill.keySet();
        Set<Long> templates = new HashSet<>(16);
        templateInBill.values().forEach(templates::addAll);
        // Table pairs are looked up per template id.
        Map<Long, kd.epm.eb.common.Pair<String, String>> tempEntryTable = ApplyTemplateUtils.getTempEntryTable(templates);
        // Only the first element of each pair is used as the table name.
        List<String> tables = tempEntryTable.values().stream().map(tab -> tab.p1).collect(Collectors.toList());

        String preSql = "delete from ";
        //单据编号中的单引号需转义
        String nextSql = " where fbillnumber in " + billNos.stream().map(no -> no.replace("'", "''")).collect(Collectors.joining("','", "('", "')"));
        // Blank or null table names are skipped.
        for (String table : tables) {
            // One DELETE statement per table.
            if (table != null && !kd.bos.util.StringUtils.isEmpty(table)) {
                executeSql(preSql + table + nextSql);
            }
        }
    }

    /**
     * Runs the statement on the epm route.
     */
    private void executeSql(String sql) {
        DB.execute(DBRoute.of("epm"), sql);
    }


    /**
     * Writes null values into every model cell that the bills' rows occupy, which clears those
     * figures from the model. For each scheme group and template it combines hidden members, each
     * row's members, each visible column's members and the none members of the remaining
     * dimensions, collects entries per dataset, and saves each dataset once at the end. Bills that
     * show subtotals also get their subtotal cells cleared.
     */
    public void clearBillOlapData(Map<String, Set<Long>> bills, Map<SchemeAssignDimGroup, Set<String>> schemeAssignRecordIdToMapBills, IModelCacheHelper modelCacheHelper, IDataModel dataModel, Boolean onlyAdded) {
        //按数据集收集需要清空的数据
        Map<Long, List<OlapDataEntry>> dataEntryMap = new HashMap<>(16);
        // Template ids used by any of the bills.
        Set<Long> templates = new HashSet<>(16);
        Long userId = UserUtils.getUserId();
        bills.values().forEach(templates::addAll);

        Set<String> subtotalApplyNumbes = new HashSet<>(16);
        Long modelId;
        // The model id comes from the first scheme group; bills showing subtotals are looked up
        // only when one is found, and modelId is 0 otherwise.
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(schemeAssignRecordIdToMapBills)) {
            Set<SchemeAssignDimGroup> schemeAssignDimGroups = schemeAssignRecordIdToMapBills.keySet();
            if (CollectionUtils.isNotEmpty(schemeAssignDimGroups)) {
                Optional<Long> first = schemeAssignDimGroups.stream().map(s -> s.getModelId()).findFirst();
                if (first.isPresent()) {
                    modelId = first.get();
                    QFilter filter = new QFilter("model", "=", modelId);
                    // Only bills of this call are checked for the subtotal flag.
                    filter.and(new QFilter("billnumber", "in", bills.keySet()));
                    // Bills whose showsubtotal field is "1".
                    filter.and(new QFilter("showsubtotal", "=", "1"));
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_bgapplybill", "billnumber", filter.toArray());
                    if (query != null && (!query.isEmpty())) {
                        for (DynamicObject dynamicObject : query) {
                            subtotalApplyNumbes.add(dynamicObject.getString("billnumber"));
                        }
                    }
                } else {
                    modelId = 0L;
                }
            } else {
                modelId = 0L;
            }
        } else {
            modelId = 0L;
        }

        // Loads each template's cached configuration, dataset and column JSON in one query.
        DynamicObjectCollection templateInfos = QueryServiceHelper.query("eb_applytemplate", "id, cachedata_tag, dataset_id,number,entrycfgjson_tag", new QFilter[]{new QFilter("id", "in", templates)});
        if (templateInfos == null || templateInfos.size() == 0) {
            return;
        }
        // A repeated template id keeps the later record.
        Map<Long, DynamicObject> templateConfigMap = templateInfos.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (n1, n2) -> n2));

        Set<Long> allTemps = new HashSet<>(16);
        Map<SchemeAssignDimGroup, Set<Long>> schemeAssignRecordIdMapTemps = new HashMap<>(16);
        // Groups template ids by scheme group through the bill numbers each group references; a
        // bill missing from the bills map adds nothing.
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(schemeAssignRecordIdToMapBills)) {
            schemeAssignRecordIdToMapBills.forEach((schemeAssignDimGroup, billNums) -> {
                billNums.forEach(billNum -> {
                    Set<Long> tempIds = bills.get(billNum);
                    if (tempIds != null) {
                        Set<Long> temps = schemeAssignRecordIdMapTemps.computeIfAbsent(schemeAssignDimGroup, key -> new HashSet<>(16));
                        temps.addAll(tempIds);
                        allTemps.addAll(tempIds);
                    }
                });
            });
        }
        //模板列的编辑类型配置
        FormTypeEnum formTypeEnumByBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(ApplyBillType.APPLY.getNumber());
        // Column edit-type settings are loaded once for all referenced templates.
        Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> templateColConfigMap = ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateIds(new ArrayList<>(allTemps), formTypeEnumByBillType);

        // Variable settings differ per scheme group, so hidden and column members are resolved per
        // group.
        schemeAssignRecordIdMapTemps.forEach((schemeAssignDimGroup, tempIds) -> {
            // Variable values for replacing template variables in this group.
            Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
            Set<String> refBillNums = schemeAssignRecordIdToMapBills.get(schemeAssignDimGroup);

            // Each template is handled with this group's variables and bills.
            for (Long templateId : templates) {
                DynamicObject template = templateConfigMap.get(templateId);
                if (template == null) {
                    continue;
                }
                Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap = templateColConfigMap.get(templateId);
                // Edit-type settings per column key.
                Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);
                // Columns marked HIDE are not cleared.
                List<String> enableViewCols = getEnableViewCols(colConfig);

                String templateConfig = template.getString("cachedata_tag");
                // Templates without cached configuration are skipped.
                if (!StringUtils.isNotEmpty(templateConfig)) {
                    continue;
                }

                // Dataset of the template; entries are collected and saved per dataset.
                Long datasetId = template.getLong("dataset_id");
                Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
                //模板配置的隐藏成员
                Map<String, String> hiddenDimMemMap = getHiddenDimMemNumMap(templateConfig, dimViewMap, modelCacheHelper, varInfo);
                //获取表体col/row维度信息
                Map<String, Map<String, Map<String, String>>> colRowDimMembers = getColRowDimMembers(templateId, modelCacheHelper, dataModel, refBillNums, null, onlyAdded, varInfo, true);
                // Column members per column key; pull-from-model columns were left out by the true
                // flag, and rows were read from the database because no indexes were passed.
                Map<String, Map<String, String>> cols = colRowDimMembers.get("col");
                Map<String, Map<String, String>> rows = colRowDimMembers.get("row");
                // Nothing to clear when the template has no columns or the bills have no rows.
                if (cols.size() == 0 || rows.size() == 0) {
                    continue;
                }
                //行列成员组合（这个还要带上隐藏成员和没出现的维度成员)
                List<OlapDataEntry> dataEntries = dataEntryMap.computeIfAbsent(datasetId, k -> new ArrayList<>(16));
                //维度组合
                Map<String, String> defaultAddDimMembers = this.getDefaultAddDimMembers(modelCacheHelper.getDimensionList((datasetId)), hiddenDimMemMap, cols.values().iterator().next(), rows.values().iterator().next());
                //明细数据
                for (Map<String, String> row : rows.values()) {
                    // Every row is crossed with every column.
                    for (Map.Entry<String, Map<String, String>> entry : cols.entrySet()) {
                        //列key
                        String colKey = entry.getKey();
                        // Hidden columns are skipped.
                        if (!enableViewCols.contains(colKey)) {
                            continue;
                        }
                        Map<String, String> col = entry.getValue();
                        //需要全量填充
                        OlapDataEntry dataEntry = new OlapDataEntry();
                        // Layers hidden, row, column, then default members; a later putAll wins
                        // for a shared dimension. The defaults were taken from the first row and
                        // first column only, so all rows and columns are expected to cover the
                        // same dimensions.
                        Map<String, String> dimGroup = new HashMap<>(hiddenDimMemMap);
                        dimGroup.putAll(row);
                        dimGroup.putAll(col);
                        dimGroup.putAll(defaultAddDimMembers);
                        dataEntry.setDimMemMap(dimGroup);
                        // A null value marks the cell to be cleared when saved.
                        dataEntry.setValue(null);
                        dataEntries.add(dataEntry);
                    }
                }

                //汇总行的处理
                if (!subtotalApplyNumbes.isEmpty()) {
                    //分录模板配置
                    EntryTemplateConfig mainEntrytemplateConfig = new EntryTemplateConfig();
                    // Column configuration is read from the template record itself.
                    ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(template);
                    Collection<BaseColumn> columns = columnList.getColumns();
                    List<BaseColumn> main_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
                    ApplyTemplateSubTotal applyTemplateSubTotal = columnList.getApplyTemplateSubTotal();
                    // Dimension column keys and row dimension numbers give the subtotal config its
                    // grouping basis.
                    List<String> dimKeyList = ApplyTemplateUtils.getDimKeyList(main_collect);
                    List<String> rowDimNumList = ApplyTemplateUtils.getRowDimNumList(main_collect, modelCacheHelper);
                    mainEntrytemplateConfig.setDimKeysList(dimKeyList);
                    mainEntrytemplateConfig.setEntryColumns(main_collect);
                    mainEntrytemplateConfig.setApplyTemplateSubTotal(applyTemplateSubTotal);
                    mainEntrytemplateConfig.setRowDimNums(rowDimNumList);
                    //不汇总的指标列
                    Set<String> notaggkeys = ApplyTemplateUtils.notAggMetricColumn(mainEntrytemplateConfig.getEntryColumns(), modelId);
                    //获取需显示汇总行的单据的行列维度成员
                    Map<String, Map<String, Map<String, String>>> subtotalColRowDimMembers = getColRowDimMembers(templateId, modelCacheHelper, dataModel, subtotalApplyNumbes, null, onlyAdded, varInfo, true);
                    // Null guard on the member lookup for subtotal bills.
                    if (subtotalColRowDimMembers == null) {
                        continue;
                    }
                    Map<String, Map<String, String>> detailrows = subtotalColRowDimMembers.get("row");
                    if (detailrows == null || detailrows.isEmpty()) {
                        continue;
                    }
                    //获取汇总行的维度组合
                    List<Map<String, String>> subtotalRowDims = getSubtotalRowDims(mainEntrytemplateConfig, modelCacheHelper, new ArrayList<>(detailrows.values()));
                    // No subtotal rows means no extra cells to clear.
                    if (subtotalRowDims == null || subtotalRowDims.isEmpty()) {
                        continue;
                    }
                    // Subtotal rows are crossed with columns like detail rows.
                    for (Map<String, String> row : subtotalRowDims) {
                        for (Map.Entry<String, Map<String, String>> entry : cols.entrySet()) {
                            //列key
                            String colKey = entry.getKey();
                            // Columns are included when visible or when their metric does not
                            // aggregate.
                            if (enableViewCols.contains(colKey) || notaggkeys.contains(colKey)) {
                                Map<String, String> col = entry.getValue();
                                //需要全量填充
                                OlapDataEntry dataEntry = new OlapDataEntry();
                                Map<String, String> dimGroup = new HashMap<>(hiddenDimMemMap);
                                dimGroup.putAll(row);
                                dimGroup.putAll(col);
                                dimGroup.putAll(defaultAddDimMembers);
                                dataEntry.setDimMemMap(dimGroup);
                                dataEntry.setValue(null);
                                dataEntries.add(dataEntry);
                            }

                        }
                    }
                }


            }
        });

        // One save per dataset, without trace info.
        dataEntryMap.forEach((key, value) -> {
            saveOlapData(value, key, userId, modelCacheHelper, null);
        });

    }

    /**
     * Keeps every column key whose edit setting is not HIDE, in the map's iteration order.
     */
    public List<String> getEnableViewCols(Map<String, ColCfgPropEnum> colConfig) {
        List<String> cols = new ArrayList<>(16);
        for (Map.Entry<String, ColCfgPropEnum> colConfigDetail : colConfig.entrySet()) {
            String key = colConfigDetail.getKey();
            ColCfgPropEnum value = colConfigDetail.getValue();
            // Only HIDE excludes a column; every other setting keeps it.
            if (ColCfgPropEnum.HIDE == value) {
                continue;
            }
            cols.add(key);
        }
        return cols;
    }

    /**
     * Leaf member numbers covered by the ranges, restricted to members present in the dataset's
     * view of the dimension; an empty view yields an empty list.
     */
    public List<String> getMemberRanges(List<DimensionMemberRange> dimensionMemberRanges, IModelCacheHelper modelCacheHelper, Long dataSetId, String dimNumber) {
        List<String> memNumbers = new ArrayList<>(16);
        // The view id comes from the dataset and dimension.
        Long viewId = DimensionViewServiceHelper.getViewId(dataSetId, dimNumber);
        memNumbers.addAll(getAllMembersInRange(dimensionMemberRanges, modelCacheHelper, dimNumber, viewId));
        List<Member> members = modelCacheHelper.getMembers(viewId, dimNumber);
        // No members in the view clears the collected numbers.
        if (members == null || members.size() == 0) {
            memNumbers.clear();
        } else {
            List<String> memInDataSet = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // Keeps only numbers that exist in the view, e.g. leaves {L1, L2} with view members
            // {L1, L3} give [L1].
            memNumbers.retainAll(memInDataSet);
        }
        return memNumbers;
    }

    /**
     * 获取范围内的所有明细成员
     */
    private Set<String> getAllMembersInRange(List<DimensionMemberRange> dimensionMemberRanges, IModelCacheHelper modelCacheHelper, String dimNum, Long viewId) {
        // Union over all ranges; a null range list gives an empty set.
        Set<String> memNums = new HashSet<>(16);
        if (dimensionMemberRanges != null) {
            dimensionMemberRanges.forEach(e -> {
                // The scope text is parsed as an integer range type; non-numeric text throws
                // NumberFormatException.
                int scope = Integer.parseInt(e.getScope());
                List<Member> members = modelCacheHelper.getMember(dimNum, viewId, e.getNumber(), scope);
                members.forEach(h -> {
                    // Only leaves are kept; parent members of the range are dropped.
                    if (h.isLeaf()) {
                        memNums.add(h.getNumber());
                    }
                });
            });
        }
        return memNums;
    }

    public CentralAppChain getChainFromCollectBill(DynamicObject billObj) {
        // An empty audit path gives a new empty chain; otherwise the stored JSON is parsed.
        String auditPath = billObj.getString("auditpath");
        CentralAppChain chain;
        if (StringUtils.isEmpty(auditPath)) {
            chain = new CentralAppChain();
        } else {
            chain = SerializationUtils.fromJsonString(auditPath, CentralAppChain.class);
        }
        return chain;
    }

    /**
     * 根据科目 组织过滤 明细数据
     * 不含科目/组织字段则不处理
     * 默认分录配置的 科目及组织 包括隐藏的科目组织
     *
     * @param needClearNotDetail 是否清理非明细数据
     */
    public void filterDataByAccountAndOrg(List<Object[]> allRowData, EntryTemplateConfig templateConfig, Set<Long> entitySet, Set<Long> accountSet, boolean needClearNotDetail) {
        // Hidden entity and account ids of the template, null when not hidden.
        Long hidEntityId = templateConfig.getHiddenDimMemMap().get(SysDimensionEnum.Entity.getNumber());
        Long hidAccountId = templateConfig.getHiddenDimMemMap().get(SysDimensionEnum.Account.getNumber());
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // With neither set given nothing is filtered, non-detail rows included.
        if (entitySet == null && accountSet == null) {
            return;
        }
        // A hidden entity outside the allowed set removes every row.
        if (hidEntityId != null && entitySet != null && !entitySet.contains(hidEntityId)) {
            allRowData.clear();
            return;
        }
        // Same for a hidden account.
        if (hidAccountId != null && accountSet != null && !accountSet.contains(hidAccountId)) {
            allRowData.clear();
            return;
        }

        // Rows are filtered only when the template has an organisation or account column.
        if (templateConfig.getOrgColumnKey() != null || templateConfig.getAccountColumnKey() != null) {

            Iterator<Object[]> iterator = allRowData.iterator();
            //按科目和公司过滤
            int accontColumnIndex = -1;
            int orgColumnIndex = -1;
            if (templateConfig.getAccountColumnKey() != null) {
                // Positions come from the column index; a configured key missing from it fails on
                // unboxing.
                accontColumnIndex = columnIndex.get(templateConfig.getAccountColumnKey());
            }
            if (templateConfig.getOrgColumnKey() != null) {
                orgColumnIndex = columnIndex.get(templateConfig.getOrgColumnKey());
            }

            // 遍历和移除不符合条件的元素
            while (iterator.hasNext()) {
                Object[] rowData = iterator.next();
                // Position 3 of each row holds the row data type.
                String dataType = (String) rowData[3];
                // Detail and non-detail rows are filtered by different rules below.
                boolean isDetail = EntityRowDataType.isDetailData(dataType);
                boolean notContainAccount = (accontColumnIndex > 0 && accountSet != null && !accountSet.contains(rowData[accontColumnIndex]));
                boolean notContainEntity = (orgColumnIndex > 0 && entitySet != null && !entitySet.contains(rowData[orgColumnIndex]));
                // Non-detail rows are removed only when needClearNotDetail is set; detail rows are
                // removed when their account or entity lies outside an allowed set.
                if ((needClearNotDetail && !isDetail) || (isDetail && (notContainAccount || notContainEntity))) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 根据 组织过滤 明细数据
     * 不含组织字段则不处理
     * 默认分录配置的 组织 包括隐藏的组织
     *
     * @param needClearNotDetail 是否清理非明细数据
     */
    public void filterDataByOrg(List<Object[]> allRowData, EntryTemplateConfig templateConfig, Set<Long> entitySet, boolean needClearNotDetail) {
        // Hidden entity id of the template, null when the entity is not hidden.
        Long hidEntityId = templateConfig.getHiddenDimMemMap().get(SysDimensionEnum.Entity.getNumber());
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // A null entity set returns at once.
        if (entitySet == null) {
            return;
        }
        // A hidden entity outside the set clears every row.
        if (hidEntityId != null && entitySet != null && !entitySet.contains(hidEntityId)) {
            allRowData.clear();
            return;
        }
        // Without an organisation column nothing more is removed.
        if (templateConfig.getOrgColumnKey() == null) {
            return;
        }
        Iterator<Object[]> iterator = allRowData.iterator();
        //按公司过滤
        int orgColumnIndex = -1;
        if (templateConfig.getOrgColumnKey() != null) {
            orgColumnIndex = columnIndex.get(templateConfig.getOrgColumnKey());
        }

        // 遍历和移除不符合条件的元素
        while (iterator.hasNext()) {
            Object[] rowData = iterator.next();
            String dataType = (String) rowData[3];
            boolean isDetail = EntityRowDataType.isDetailData(dataType);
            // Row's organisation id is looked up in the allowed set by its value at the column
            // position.
            boolean notContainEntity = (orgColumnIndex > 0 && entitySet != null && !entitySet.contains(rowData[orgColumnIndex]));
            // Same rule as the account-and-org filter, with the entity test only.
            if ((needClearNotDetail && !isDetail) || (isDetail && notContainEntity)) {
                iterator.remove();
            }
        }

    }

    /**
     * 过滤子单主单的数据
     *
     * @param allRowData
     * @param templateConfig
     * @param showinfo
     */
    public void filterDataBySubBill(List<Object[]> allRowData, EntryTemplateConfig templateConfig, CentralAppShowInfo showinfo, boolean needClearNotDetail, IModelCacheHelper modelCacheHelper) {
        // For a sub bill, keeps only rows that fully match at least one member filter configured
        // for this template; main bills are left as they are, and no filters at all removes every
        // row.
        boolean mainBill = showinfo.isMainBill();
        if (mainBill) {
            return;
        }

        //查找模板
        List<ApproveBillConfig> configs = showinfo.getApproveBillConfigs().stream().filter(s -> s.getTemplateId().equals(templateConfig.getTemplateID())).collect(Collectors.toList());

        //过滤数据
        List<Map<String, Set<Long>>> filterdatas = new ArrayList<>(16);
        // Filters of all configs for this template are pooled; matching any one keeps the row.
        for (ApproveBillConfig config : configs) {
            List<Map<String, Set<Long>>> matchMemberIds = config.getMatchMemberIds();
            filterdatas.addAll(matchMemberIds);
        }
        // A sub bill without filters for this template shows no rows.
        if (filterdatas.isEmpty()) {
            allRowData.clear();
            return;
        }

        //详细数据的那一些属性
        List<BaseColumn> main_collect = templateConfig.getEntryColumns().stream()
                .filter(ee -> ee.getType() == ColumnEnum.Dimension || ee.getType() == ColumnEnum.RowDimension).collect(Collectors.toList());

        // Dimension number to column key, used to find each filtered dimension's value in a row.
        Map<String, String> dimkeyMapfieldKey = new HashMap<>(16);
        for (BaseColumn baseColumn : main_collect) {
            if (baseColumn instanceof DimensionColumn) {
                DimensionColumn ncolumn = (DimensionColumn) baseColumn;
                String dimNumber = ncolumn.getDimNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
                continue;
            }
            if (baseColumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn ncolumn = (RelationDimensionColumn) baseColumn;
                String dimNumber = modelCacheHelper.getDimension(ncolumn.getDimensionId()).getNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
                continue;
            }

            if (baseColumn instanceof RowDimensionColumn) {
                RowDimensionColumn ncolumn = (RowDimensionColumn) baseColumn;
                String dimNumber = ncolumn.getDimNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
            }
        }
        // Column key to position in the row arrays.
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Iterator<Object[]> iterator = allRowData.iterator();
        while (iterator.hasNext()) {
            Object[] rowData = iterator.next();

            //数据类型
            String dataType = (String) rowData[3];
            //删除数据
            boolean isdelete = true;

            // Within one filter a dimension passes when its allowed set is empty, when the
            // template hides that dimension, when no column carries it, or when the row's member
            // id is in the set. The row is kept if any filter passes on all its dimensions.
            for (Map<String, Set<Long>> filterdata : filterdatas) {
                List<Boolean> iscontain = new ArrayList<>(16);
                for (Entry<String, Set<Long>> map : filterdata.entrySet()) {
                    String key = map.getKey();
                    Set<Long> value = map.getValue();
                    // Hidden dimensions always pass, because rows carry no column for them.
                    Long hidEntityId = templateConfig.getHiddenDimMemMap().get(key);
                    //如果值为空，不过滤主档
                    if (value == null || value.isEmpty()) {
                        iscontain.add(Boolean.TRUE);
                        continue;
                    }

                    //存在在隐藏属性时有值
                    if (hidEntityId != null) {
                        iscontain.add(Boolean.TRUE);
                        continue;
                    }

                    // Dimensions without a column in this template always pass.
                    String nkey = dimkeyMapfieldKey.get(key);

                    if (nkey == null) {
                        iscontain.add(Boolean.TRUE);
                        continue;
                    }
                    // Position of the dimension's column in the row array.
                    Integer index = columnIndex.get(nkey);
                    // Set membership relies on the row value being the same Long type as the ids
                    // in the set.
                    iscontain.add(value.contains(rowData[index]));
                }

                //所有的都满足条件
                if (iscontain.stream().allMatch(s -> s)) {
                    isdelete = false;
                    break;
                }
            }
            // Rows matching no filter are removed through the iterator.
            if (isdelete) {
                iterator.remove();
            }
        }
    }

    /**
     * 以实体为索引，选择合并提交时的实体数据
     *
     * @return
     */
    public Map<Long, Map<String, Set<Long>>> selectEntityDataForCollectBillSubmit(Map<String, List<Object[]>> detailData, Map<String, EntryTemplateConfig> allTemplateConfig) {
        // For each main-area entry (business entries are skipped) groups the organisation ids of
        // detail rows by apply bill number; rows of other bill types go under key "0". The
        // organisation comes from the hidden entity member when there is one, else from the
        // organisation column, else it is null. Results are keyed by template id.
        Map<Long, Map<String, Set<Long>>> collectBillOrgIds = new HashMap<>(16);
        for (Entry<String, EntryTemplateConfig> tempConfigEntry : allTemplateConfig.entrySet()) {
            String entityKey = tempConfigEntry.getKey();
            EntryTemplateConfig tempConfig = tempConfigEntry.getValue();
            // Business entries do not take part.
            if (isBizEntry(entityKey)) {
                continue;
            }
            // A hidden entity applies to every row of this entry.
            Long entityIdOnHideDim = tempConfig.getHiddenDimMemMap().get(SysDimensionEnum.Entity.getNumber());
            // 申请单编号-主体id
            Map<String, Set<Long>> allOrgIds = new HashMap<>(16);
            // Organisations of rows that are not from apply bills.
            Set<Long> newRowOrgIds = new HashSet<>();
            String orgColumnKey = tempConfig.getOrgColumnKey();
            // -1 when the template has no organisation column.
            int orgColumnIndex = tempConfig.getColumnIndex().getOrDefault(orgColumnKey, -1);
            List<Object[]> allRowData = detailData.get(entityKey);
            if (allRowData != null) {
                allRowData.forEach(rowData -> {
                    // Row positions 1, 2 and 3 hold bill type, bill number and data type.
                    String billType = (String) rowData[1];
                    String dataType = (String) rowData[3];
                    if (EntityRowDataType.isDetailData(dataType)) {
                        Long orgId = null;
                        // Hidden entity wins over the column; with neither, orgId stays null and
                        // null is added.
                        if (entityIdOnHideDim == null) {
                            if (orgColumnIndex != -1) {
                                orgId = (Long) rowData[orgColumnIndex];
                            }
                        } else {
                            orgId = entityIdOnHideDim;
                        }
                        String billNumber = (String) rowData[2];
                        // An empty bill type counts as an apply bill.
                        boolean isApplyBill = StringUtils.isEmpty(billType) || ApplyBillType.isApplyBill(billType);
                        if (isApplyBill) {
                            Set<Long> orgIds = allOrgIds.computeIfAbsent(billNumber, b -> new HashSet<>(16));
                            orgIds.add(orgId);
                        } else {
                            newRowOrgIds.add(orgId);
                        }
                    }
                });
            }
            // Other-bill organisations are stored under the key "0".
            if (newRowOrgIds.size() > 0) {
                allOrgIds.put("0", newRowOrgIds);
            }
            // 单据需要申请的主体
            collectBillOrgIds.put(tempConfig.getTemplateID(), allOrgIds);
        }
        return collectBillOrgIds;

    }

    /**
     * Maps the data type, year and version dimension numbers to the ids the bill references; each
     * reference must be set.
     */
    public Map<String, Long> selectDVYOnBillObj(DynamicObject billObj) {
        Map<String, Long> dataMap = new HashMap<>();
        DynamicObject year = billObj.getDynamicObject("year");
        DynamicObject version = billObj.getDynamicObject("version");
        DynamicObject datatype = billObj.getDynamicObject("datatype");
        dataMap.put(SysDimensionEnum.DataType.getNumber(), datatype.getLong("id"));
        dataMap.put(SysDimensionEnum.Year.getNumber(), year.getLong("id"));
        dataMap.put(SysDimensionEnum.Version.getNumber(), version.getLong("id"));
        return dataMap;
    }

    /**
     * 是否业务数据分录，即非主体区的分录
     *
     * @param entryKey
     * @return
     */
    public boolean isBizEntry(String entryKey) {
        // Entry keys starting with bizentryentity are business entries.
        return entryKey.startsWith("bizentryentity");
    }

    /**
     * 获取模板上数据不包含的下级成员
     *
     * @param containMembIds
     * @return
     */
    public kd.epm.eb.common.Pair<Boolean, Set<Long>> getControlMembIds(Member member, Set<Long> containMembIds) {
        // Walks the member's subtree and marks leaves not in containMembIds plus every ancestor of
        // such a leaf. When more than half of the visited members are marked, it returns TRUE with
        // the unmarked members from iterate instead; otherwise FALSE with the marked set. Example:
        // 10 visited with 7 marked gives 7 > 5, so TRUE and the unmarked ones. A null member gives
        // FALSE and an empty set.
        Set<Long> membIds = new HashSet<>(16);
        Count membCount = new Count(0);
        // Fills membIds with marked members and counts every visited member in membCount.
        checkAndSelectDisableNode(member, containMembIds, membIds, membCount);
        // Integer division: with 9 members, more than 4 marked switches to the complement.
        if (member != null && membIds.size() > membCount.getCount() / 2) {
            // Capacity is the expected size of the complement.
            Set<Long> resultMembIds = new HashSet<>(membCount.getCount() - membIds.size());
            // Members reached by iterate that are not marked form the complement.
            member.iterate(child -> {
                if (!membIds.contains(child.getId())) {
                    resultMembIds.add(child.getId());
                }
            });
            return new kd.epm.eb.common.Pair<>(Boolean.TRUE, resultMembIds);
        }
        return new kd.epm.eb.common.Pair<>(Boolean.FALSE, membIds);
    }

    /**
     * 递归找出禁用的节点
     *
     * @param member
     * @return
     */
    private boolean checkAndSelectDisableNode(Member member, Set<Long> containMembIds, Set<Long> disableMembIds, Count membCount) {
        // Post-order walk: children are visited before the node, each node adds 1 to the count,
        // and a node is marked when any child is marked or when it is a leaf missing from
        // containMembIds. Returns whether the node was marked.
        if (member != null) {
            boolean hasChildDisable = false;
            if (!member.isLeaf()) {
                for (Member child : member.getChildren()) {
                    // The recursive call comes first in the condition, so every child is still
                    // visited after one has been marked.
                    if (checkAndSelectDisableNode(child, containMembIds, disableMembIds, membCount) && !hasChildDisable) {
                        hasChildDisable = true;
                    }
                }
            }
            // Counted after its children, whether marked or not.
            membCount.add(1);

            // A parent is marked when any child is, so marks run up to the root.
            if (hasChildDisable || (member.isLeaf() && !containMembIds.contains(member.getId()))) {
                disableMembIds.add(member.getId());
                return true;
            }
        }
        return false;
    }

    /**
     * Builds dimension number to member id from row values by column position; the values must be
     * Long or the cast fails.
     */
    public Map<String, Long> getDimMembList(List<String> dimKeysList, Map<String, String> columnMapDimNum, Object[] rowVals, Map<String, Integer> columnIndexKey) {
        Map<String, Long> dimMembs = new HashMap<>(dimKeysList.size());
        for (String dimColumnKey : dimKeysList) {
            String dimNum = columnMapDimNum.get(dimColumnKey);
            // A key whose dimension is unknown maps under null.
            dimMembs.put(dimNum, (Long) rowVals[columnIndexKey.get(dimColumnKey)]);
        }
        return dimMembs;
    }

    public Integer formatInt(String dataStr) {
        // Empty or null text gives 0; other non-numeric text throws NumberFormatException.
        return StringUtils.isEmpty(dataStr) ? 0 : Integer.parseInt(dataStr);
    }

    public BigDecimal formatBigDecimal(String dataStr) {
        // Empty or null text gives zero; other non-numeric text throws NumberFormatException.
        return StringUtils.isEmpty(dataStr) ? BigDecimal.ZERO : new BigDecimal(dataStr);
    }

    public Map<String, List<Object[]>> getAuditBillData(CentralAppShowInfo showInfo, String billNumber, Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData) {
        // Collects with the account and organisation filter and keeps non-detail rows.
        return getCollectData(showInfo.getCentralAppChain(), showInfo.getReportBillNos(), showInfo.getRefedBillNos(), billNumber, showInfo.getEntitySet(), showInfo.getAccountSet(), entryTemplateConfig, needBizEnitiyData, false);
    }

    public Map<String, List<Object[]>> getAuditBillDataNew(CentralAppShowInfo showInfo, String billNumber, Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData, boolean needClearNotDetail) {
        // Delegates to the permission-aware collection path.
        return getCollectDataNew(showInfo, billNumber, entryTemplateConfig, needBizEnitiyData, needClearNotDetail);
    }

    /**
     * 获取审批流共享数据
     *
     * @param chain
     * @param applyBillNumbers
     * @param currentBillNumber
     * @return
     */
    public Map<String, List<Object[]>> getCollectData(CentralAppChain chain, Set<String> applyBillNumbers, Set<String> refedBillNumbers, String currentBillNumber, Set<Long> orgIds, Set<Long> accountIds, Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData, boolean needClearNotDetail) {
        // Collects entry rows from all bills in the approval chain plus the reported, current and
        // referenced bills. Main-area entries are read in batch, filtered by allowed organisations
        // and accounts, then rows with the same dimension combination are merged. Business entries
        // are read from the first reported bill only, and only when asked.
        Map<String, List<Object[]>> rowDatas = new HashMap<>(16);
        // 获取该流程审批下已提交的单据
        Set<String> centralAppChainsBillSet = CentralAppBillService.getInstance().getCentralAppChainsBillSet(chain);
        // 加入上报的单据
        centralAppChainsBillSet.addAll(applyBillNumbers);
        // 将当前提交的单据编号添加到集合中
        if (StringUtils.isNotEmpty(currentBillNumber)) {
            // The current bill is included even before it is stored in the chain.
            centralAppChainsBillSet.add(currentBillNumber);
        }
        // 单据引用的历史版本
        centralAppChainsBillSet.addAll(refedBillNumbers);
        log.info("getCollectData ---- centralAppChainsBillSet: " + centralAppChainsBillSet + " applyBillNumbers: " + applyBillNumbers + " currentBillNumber:" + currentBillNumber + " refedBillNumbers: " + refedBillNumbers);
        // 业务分录数据取第一个申请单的
        Long applyBillId = 0L;
        centralAppChainsBillSet.remove(""); // 去除空元素
        // With no reported bills the business entries are read with bill id 0.
        if (applyBillNumbers.size() > 0) {
            // The first bill is whichever the set's iterator yields first.
            String applyBillNumber = applyBillNumbers.iterator().next();
            applyBillId = (Long) CommonServiceHelper.getValueFromDB("eb_bgapplybill", "id", "billnumber", new Object[]{applyBillNumber});
        }
        for (Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityname = entry.getKey();

            // Entry columns without text companions.
            List<BaseColumn> main_collect = entry.getValue().selectEntryColumnsNoDimText();
            // 去除不需要持久化的字段
            main_collect.removeIf(BaseColumn::isIgnoreDB);
            String table = entry.getValue().getEntryTable();
            Long templateId = entry.getValue().getTemplateID();
            List<Object[]> collectBillData;
            // Business entries take the separate single-bill path.
            if (isBizEntry(entityname)) {
                if (!needBizEnitiyData) {// 不需要业务分录数据时跳过
                    continue;
                }
                // Reads one bill's business entry rows.
                collectBillData = ApplyTemplateUtils.getEntityData(table, applyBillId, main_collect);
            } else {
                // Rows of every collected bill for this entry table.
                collectBillData = ApplyTemplateUtils.getBatchBillData(table, centralAppChainsBillSet, main_collect);
                // 过滤无权限的数据
                filterDataByAccountAndOrg(collectBillData, entry.getValue(), orgIds, accountIds, needClearNotDetail);
                // 存在维度一致的情况，但是金额等数据不一样的情况下
                mergeSameDimGroupRecord(collectBillData, entry.getValue());
            }
            // Each entry key maps to its filtered rows.
            rowDatas.put(entityname, collectBillData);
        }
        return rowDatas;
    }

    /**
     * 获取审批流共享数据
     *
     * @param showInfo
     * @param currentBillNumber
     * @param entryTemplateConfig
     * @param needBizEnitiyData
     * @param needClearNotDetail
     * @return
     */
    public Map<String, List<Object[]>> getCollectDataNew(CentralAppShowInfo showInfo, String currentBillNumber,
                                                         Map<String, EntryTemplateConfig> entryTemplateConfig, boolean needBizEnitiyData, boolean needClearNotDetail) {
        // Newer collection path: after the batch read, rows are filtered by member read
        // permission, then by allowed organisations, then by the sub bill's configured member
        // filters, and finally merged by dimension combination.
        CentralAppChain chain = showInfo.getCentralAppChain();
        Set<String> applyBillNumbers = showInfo.getReportBillNos();
        Set<String> refedBillNumbers = showInfo.getRefedBillNos();

        Map<String, List<Object[]>> rowDatas = new HashMap<>(16);
        // 获取该流程审批下已提交的单据
        Set<String> centralAppChainsBillSet = CentralAppBillService.getInstance().getCentralAppChainsBillSet(chain);
        // 加入上报的单据
        centralAppChainsBillSet.addAll(applyBillNumbers);
        // 将当前提交的单据编号添加到集合中
        if (StringUtils.isNotEmpty(currentBillNumber)) {
            centralAppChainsBillSet.add(currentBillNumber);
        }
        // 单据引用的历史版本
        centralAppChainsBillSet.addAll(refedBillNumbers);
        log.info("getCollectData ---- centralAppChainsBillSet: " + centralAppChainsBillSet + " applyBillNumbers: " + applyBillNumbers + " currentBillNumber:" + currentBillNumber + " refedBillNumbers: " + refedBillNumbers);
        // 业务分录数据取第一个申请单的
        Long applyBillId = 0L;
        centralAppChainsBillSet.remove(""); // 去除空元素
        if (applyBillNumbers.size() > 0) {
            String applyBillNumber = applyBillNumbers.iterator().next();
            applyBillId = (Long) CommonServiceHelper.getValueFromDB("eb_bgapplybill", "id", "billnumber", new Object[]{applyBillNumber});
        }

        // 获取模型缓存
        Long modelId = 0L;
        // The model comes from the first template config, with model id 0 when there are none.
        Optional<EntryTemplateConfig> first = entryTemplateConfig.values().stream().findFirst();
        if (first.isPresent()){
            modelId = first.get().getModelId();
        }
        // One cache serves every entry of the call.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityname = entry.getKey();

            List<BaseColumn> main_collect = entry.getValue().selectEntryColumnsNoDimText();
            // 去除不需要持久化的字段
            main_collect.removeIf(BaseColumn::isIgnoreDB);
            String table = entry.getValue().getEntryTable();
            Long templateId = entry.getValue().getTemplateID();
            List<Object[]> collectBillData;
            if (isBizEntry(entityname)) {
                if (!needBizEnitiyData) {// 不需要业务分录数据时跳过
                    continue;
                }
                collectBillData = ApplyTemplateUtils.getEntityData(table, applyBillId, main_collect);
            } else {
                // Batch read of rows from all collected bills.
                collectBillData = ApplyTemplateUtils.getBatchBillData(table, centralAppChainsBillSet, main_collect);
                log.info("BgApplyBillUtils.getCollectDataNew--权限过滤前数据："+ SerializationUtils.toJsonString(collectBillData) +"----size:"+collectBillData.size());

                // 过滤无权限的数据
                IsCheckItem(entry, modelCacheHelper, collectBillData);
                log.info("BgApplyBillUtils.IsCheckItem--权限过滤后数据："+ SerializationUtils.toJsonString(collectBillData) +"----size:"+collectBillData.size());
                // Organisation filter runs after the permission filter, on the rows that remain.
                filterDataByOrg(collectBillData, entry.getValue(), showInfo.getEntitySet(), needClearNotDetail);
                log.info("BgApplyBillUtils.filterDataByOrg--权限过滤后数据："+ SerializationUtils.toJsonString(collectBillData) +"----size:"+collectBillData.size());
                //过滤数据
                filterDataBySubBill(collectBillData, entry.getValue(), showInfo, needClearNotDetail, modelCacheHelper);
                // 存在维度一致的情况，但是金额等数据不一样的情况下
                mergeSameDimGroupRecord(collectBillData, entry.getValue());
                log.info("BgApplyBillUtils.getCollectDataNew--权限过滤后数据："+ SerializationUtils.toJsonString(collectBillData) +"----size:"+collectBillData.size());
            }
            rowDatas.put(entityname, collectBillData);
        }
        return rowDatas;
    }

    /**
     * Removes rows whose member combinations all lack read permission; combinations come from
     * getSelectedMemberNew, keyed by each row's position in collectBillData.
     */
    private void IsCheckItem(Entry<String, EntryTemplateConfig> entry, IModelCacheHelper modelCacheHelper, List<Object[]> collectBillData) {
        // 获取维度成员
        HashMap<Integer, List<Map<String, Long>>> memberMap = getSelectedMemberNew(entry, modelCacheHelper, collectBillData);
        // Positions of rows to remove, taken before any removal.
        HashSet<Integer> indexs =new HashSet<>(16);
        // Only detail rows have combinations, so other rows are never removed here.
        for (Entry<Integer, List<Map<String, Long>>> memberMapEntry : memberMap.entrySet()) {
            Integer index = memberMapEntry.getKey();
            List<Map<String, Long>> list = memberMapEntry.getValue();

            // True when at least one combination of the row may be read.
            Boolean hasPermission = filterPermRead(list, entry.getValue().getDatasetId(), modelCacheHelper);
            if(!hasPermission){
                indexs.add(index);
            }
        }

        // Removal happens in one pass, counting positions as they were before removal, so stored
        // positions stay valid.
        if(!indexs.isEmpty()){
            Iterator<Object[]> iterator = collectBillData.iterator();
            // Counts every row, removed or not.
            int currentIndex = 0;
            while (iterator.hasNext()) {
                Object[] next = iterator.next();
                // Positions of rows lacking permission.
                if(indexs.contains(currentIndex)){
                    iterator.remove();
                }
                currentIndex++;
            }
        }
    }

    /**
     * Returns true at once when the user has full read permission on the dataset; otherwise checks
     * each combination as a member group and returns true if at least one passes. An empty list
     * returns false.
     */
    private Boolean filterPermRead(List<Map<String, Long>> list, long datasetId, IModelCacheHelper modelCache){
        Long modelId = modelCache.getModelobj().getId();
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        // Full permission skips the checks.
        if(readPermChecker.hasAllPerm()){
            return true;
        }
        // One result per combination, in list order.
        List<Boolean> isHavePerm = new ArrayList<>(list.size());
        for (Map<String, Long> dimMap : list) {
            Map<String, MemberItem> memberGroup = new HashMap<>(16);
            for(Map.Entry<String, Long> dimEntry : dimMap.entrySet()) {
                MemberItem mi = new MemberItem(true, dimEntry.getValue());
                memberGroup.put(dimEntry.getKey(), mi);
            }
            boolean check = readPermChecker.check(memberGroup);
            isHavePerm.add(check);
            log.info("BgApplyBillUtils.filterPermRead--读权限过滤：" + SerializationUtils.toJsonString(dimMap) + "----result:" + check);
        }
        // Any readable combination is enough.
        return isHavePerm.contains(true);
    }
    
	/**
	 * 批量获取所选维度成员Id（行维度、列维度与隐藏维度成员组合）
	 */
	protected HashMap<Integer, List<Map<String, Long>>> getSelectedMemberNew(Map.Entry<String, EntryTemplateConfig> entry,
			IModelCacheHelper modelCacheHelper,
			List<Object[]> entityData) {

		// Combinations join each detail row's members with each measure column's members and the
		// hidden members, all as ids.
		EntryTemplateConfig entryConfig = entry.getValue();
		List<BaseColumn> measureCols = new ArrayList<>(16);
		List<BaseColumn> dimensionCols = new ArrayList<>(16);
		List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
		// Keys ending with _text are excluded before grouping.
		List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (BaseColumn entryColumn : columns) {
			if(entryColumn.getType() == ColumnEnum.Dimension
					|| entryColumn.getType() == ColumnEnum.RelationDimension
					|| entryColumn.getType() == ColumnEnum.RowDimension) {
				dimensionCols.add(entryColumn);
				continue;
			}
			if(entryColumn.getType() == ColumnEnum.Measure || entryColumn.getType() == ColumnEnum.DimensionData) {
				measureCols.add(entryColumn);
			}
		}

		// Column key to position in row arrays.
		Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
		
		//获取列维度成员
		Map<String, Map<String, Long>> allColDimMembers = getInstance().getAllColDimMemberIds(measureCols, modelCacheHelper);

        
		// Dimension number to row position.
		Map<String, Integer> rowDimColumnIndex = new HashMap<>(16);
		dimensionCols.forEach(e -> {
			// A repeated dimension keeps the later column.
			Integer integer = rowDimColumnIndex.put(getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), columnIndexes.get(e.getKey()));
		});
		

		// Row position to that row's member ids.
		Map<Integer, Map<String, Long>> allRowDimMembers = new HashMap<>(16);
		for (int i = 0; i < entityData.size(); i++) {
			Object[] data = entityData.get(i);
			String dataType = (String)data[3];
			// Only detail rows get combinations; the key is the row's position in entityData.
			if (EntityRowDataType.isDetailData(dataType)) {
				Map<String, Long> rowMemMap = new HashMap<>(16);
				rowDimColumnIndex.forEach((key, value) -> {
					// Values at dimension positions must be Long or the cast fails.
					Long memberId = (Long)data[value];
					rowMemMap.put(key, memberId);
				});
				allRowDimMembers.put(i, rowMemMap);
			}
		}		

		//隐藏维度成员
		Map<String, Long> hideDimMembers = entryConfig.getHiddenDimMemMap();



		// Each detail row maps to one combination per measure column.
		HashMap<Integer, List<Map<String, Long>>> dimMap = new HashMap<>(16);
		for (Map.Entry<Integer,  Map<String, Long>> mapEntry : allRowDimMembers.entrySet()) {
			Integer key =  mapEntry.getKey();
			Map<String, Long> rowDimMembers =  mapEntry.getValue();
			List<Map<String, Long>> dimGroups = new ArrayList<>(16);
			// Order follows the column map's iteration order.
			for (Map.Entry<String, Map<String, Long>> stringMapEntry : allColDimMembers.entrySet()) {
				Map<String, Long> colDimMembers = stringMapEntry.getValue();
				// Drops column mappings with id 0 for dimensions the row already supplies, so the
				// row member is kept. The removal happens on the map from allColDimMembers, so it
				// stays in effect for later rows.
				colDimMembers.entrySet().removeIf(e-> rowDimMembers.containsKey(e.getKey()) && e.getValue().longValue() == 0L);
				Map<String, Long> mergedDimMembers = new HashMap<>(rowDimMembers);
				mergedDimMembers.putAll(colDimMembers);
				// Hidden members are applied last and override row and column members of the same
				// dimension.
				mergedDimMembers.putAll(hideDimMembers);
				dimGroups.add(mergedDimMembers);
			}
			dimMap.put(key, dimGroups);
		}
		return dimMap;
	}

	/**
	 * Collapses rows with the same joined dimension ids into one. For a detail row the
	 * later-modified row replaces the kept one; otherwise numeric values are summed into the
	 * later-modified row, which takes the kept slot. Merged pairs of first-position values are
	 * logged.
	 */
	public void mergeSameDimGroupRecord(List<Object[]> allRowData, EntryTemplateConfig templateConfig) {
		// Nothing to do on an empty list.
		if(allRowData.size() > 0) {
			StringBuilder sb = new StringBuilder();
			ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
			// Dimension key to the position of the kept row.
			Map<String, Integer> recordMap = new HashMap<>(16);
			int index = 0;
			Iterator<Object[]> iterator = allRowData.iterator();
			while (iterator.hasNext()) {
				Object[] rowData = iterator.next();
				// Key such as 11,22,33 made from the row's dimension ids.
				String dimMembStr = seletRowDimMembIds(rowData, templateConfig.getDimKeysList(), templateConfig.getColumnIndex());
				Integer rowIndex = recordMap.get(dimMembStr);
				// index counts only kept rows, and each removal happens at the current position
				// after them, so stored positions stay valid.
				if(rowIndex != null) {
					Object[] existedRowData = allRowData.get(rowIndex);
					// The incoming row's data type decides between replacing and summing.
					String dataType = billAggHelper.getRowDataType(rowData);
					// Modification times of both rows; both must be set, because after is called
					// on them.
					Timestamp modifTime1 = billAggHelper.getModifTime(existedRowData);
					Timestamp midifTime2 = billAggHelper.getModifTime(rowData);

					// Records pairs such as 101-205, for the log written at the end.
					sb.append(existedRowData[0]).append('-').append(rowData[0]).append(',');

					// Detail rows are replaced, never summed.
					if (EntityRowDataType.isDetailData(dataType)) {
						// The newer detail row wins; on a tie the kept row stays.
						if (midifTime2.after(modifTime1)) {
							allRowData.set(rowIndex, rowData);
						}
					} else {
						if (midifTime2.after(modifTime1)) {
							// The old values are added into the newer row, which then takes the
							// kept slot. Example: kept 10 and newer 5 leave one row with 15 and
							// the newer time.
							mergeRowVal(existedRowData, rowData);
							allRowData.set(rowIndex, rowData);
						} else {
							// The newer values are added into the kept row in place.
							mergeRowVal(rowData, existedRowData);
						}
					}
					// The current row is removed in every merge case.
					iterator.remove();
				}else {
					// First row with this key is kept at the next position.
					recordMap.put(dimMembStr, index);
					index++;
				}
			}

			// Logged only when some merge happened.
			if(sb.length() > 0) {
				CommonServiceHelper.handleLog(log, "mergeSameDimGroupRecord:"+templateConfig.getNumber(), sb.toString());
			}
		}
	}

	/**
	 * Adds each Integer or BigDecimal value of sourceRow into the same position of targetRow; null
	 * source values and other types leave the target as it is. Both rows must hold values at
	 * numeric positions, or unboxing or add fails.
	 */
	public void mergeRowVal(Object[] sourceRow, Object[] targetRow) {
		int length = sourceRow.length;
		for (int i = 0; i < length; i++) {
			Object val1 = sourceRow[i];
			Object val2 = targetRow[i];
			// Text, timestamps and ids stored as Long are not summed.
			if(val1 != null) {
				if(val1 instanceof Integer) {
					targetRow[i] = (int)val1 + (int)val2;
				}else if(val1 instanceof BigDecimal) {
					targetRow[i] = ((BigDecimal)val1).add((BigDecimal)val2);
				}
			}
		}
	}

    /**
     * 获取行维度成员id拼接，逗号分隔
     * @param rowVals
     * @param dimColumnKeys
     * @param columnIndex
     * @return
     */
	public String seletRowDimMembIds(Object[] rowVals, List<String> dimColumnKeys, Map<String, Integer> columnIndex) {
		// Joins the values at the dimension column positions with commas, e.g. 11,22,33; null
		// values appear as null.
		StringBuilder sb = new StringBuilder();
		for (String key : dimColumnKeys) {
			// Every key must be present in the column index.
			Object membId = rowVals[columnIndex.get(key)];
			sb.append(membId).append(',');
		}
		// Removes the trailing comma; an empty key list makes this fail, so at least one key is
		// required.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Collects, for each member id found in the view, the ids that getParents returns with the
	 * flag true; an empty input gives an empty set.
	 */
	public Set<Long> getMembsAncestor(Set<Long> membIds, String dimNumber, IModelCacheHelper modelCacheHelper, Long viewId) {
		Set<Long> ancestorIds = new HashSet<>(16);
		if(!membIds.isEmpty()) {
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			// Ids missing from the view are not returned and add nothing.
			List<Member> members = dimension.getMember(viewId, membIds);
			for (Member member : members) {
				// Parents are taken within the same view.
				List<Member> parents = ModelCacheServiceHelper.getParents(viewId, member, true);
				parents.forEach(p -> ancestorIds.add(p.getId()));
			}
		}
		return ancestorIds;
	}

	/**
	 * Colours one cell of the entry grid blue.
	 */
	public void setOneAdjustedColumnColor(IFormView formView, String entityKey, int rowIndex, String columnKey){
		EntryGrid entryGrid = formView.getControl(entityKey);
		List<CellStyle> cellStyleList = new ArrayList<>(16);
		CellStyle cellStyle = createCellStype(columnKey, rowIndex);
		cellStyleList.add(cellStyle);
		entryGrid.setCellStyle(cellStyleList);
	}

	/**
	 * Style with blue foreground for one field at one row.
	 */
	public CellStyle createCellStype(String columnKey, int rowIndex) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setRow(rowIndex);
		cellStyle.setForeColor("blue");
		cellStyle.setFieldKey(columnKey);
		return cellStyle;
	}

	/**
	 * Returns 10 to the power given by getUnit, e.g. code 2 gives 1000, and code 1 or any unknown
	 * code gives 1.
	 */
	public BigDecimal getUnitData(String unitStr) {
		int unit = getUnit(unitStr);
		// BigDecimal.TEN.pow(0) is 1, so unknown codes leave values unscaled.
		BigDecimal unitData = BigDecimal.TEN.pow(unit);
		return unitData;
	}

	/**
	 * 单位编码转换为10的幂次
	 */
	private int getUnit(String val) {
		// Unknown codes fall through to exponent 0.
		int unit = 0;
		// Codes 1 to 7 map to exponents 0, 3, 4, 5, 6, 7, 8; a null code throws
		// NullPointerException from the string switch.
		switch (val) {
			case "1":
				unit = 0;
				break;
			case "2":
				unit = 3;
				break;
			case "3":
				unit = 4;
				break;
			case "4":
				unit = 5;
				break;
			case "5":
				unit = 6;
				break;
			case "6":
				unit = 7;
				break;
			case "7":
				unit = 8;
				break;
			default:
				break;
		}
		return unit;
	}

	/**
	 * Loads the report scheme the approve bill references, or returns null when the id is 0.
	 */
	public DynamicObject getBgAppSchemeObj(ApproveBill appBill) {
		Long bgAppSchemeId = appBill.getReportScheme();
		DynamicObject bgAppScheme = null;
		// The scheme id must not be null, since longValue is called on it.
		if (bgAppSchemeId.longValue() != 0L) {
			bgAppScheme = BusinessDataServiceHelper.loadSingle(bgAppSchemeId, "eb_rptscheme");
		}
		return bgAppScheme;
	}

	/**
	 * Builds an organisation tree from entity member rows matching the filter plus the model's
	 * level-1 rows, read ordered by level, sequence and number. Each node is attached to its
	 * nearest loaded ancestor, found by cutting the long number at ! separators. Node ids get
	 * idPre and _ as a prefix when given.
	 */
	public TreeNode buildOrgTreeByFilters(Long modelId, QFilter qFilter, String idPre) {
		TreeNode rootNode = new TreeNode();
		// A null filter gives an empty root.
		if (qFilter == null) {
			return rootNode;
		}
		// The caller's filter object is changed in place by this or clause.
		qFilter.or(new QFilter("level", "=", Integer.valueOf(1)).and("model", "=", modelId));
		Map<String, TreeNode> longNumberMap = new HashMap<>(16);
		try (DataSet epmOrgDataSet = QueryServiceHelper.queryDataSet("buildOrgTreeByFilters", "epm_entitymembertree",
				"id,name,number,longnumber,parent", qFilter.toArray(), "level,dseq,number")) {
			// Rows are processed in level order, so ancestors are loaded before their descendants.
			while (epmOrgDataSet.hasNext()) {
				Row next = epmOrgDataSet.next();
				Long orgId = next.getLong("id");
				String longNumber = next.getString("longnumber");
				TreeNode node = new TreeNode();
				// Example: idPre org and id 5 give org_5.
				String nodeId = idPre == null ? String.valueOf(orgId) : idPre + "_" + orgId;
				node.setId(nodeId);
				node.setLongNumber(next.getString("number"));
				node.setText(next.getString("name"));
				// Nodes are indexed by full long number for the parent search.
				longNumberMap.put(longNumber, node);
				String parentLongNumber = "";
				// Example: Entity!A!B has parent Entity!A; if Entity!A was not loaded, Entity is
				// tried next.
				if (longNumber.lastIndexOf("!") != -1) {
					parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
				}
				// 向上查找已加载的最近祖先节点
				while (!longNumberMap.containsKey(parentLongNumber) && StringUtils.isNotEmpty(parentLongNumber)) {
					// Stops when no separator is left; the node then has no loaded ancestor.
					int i = parentLongNumber.lastIndexOf("!");
					if (i == -1) {
						break;
					}
					parentLongNumber = parentLongNumber.substring(0, i);
				}
				// For a top-level long number the root becomes the node stored under the long
				// number Entity.
				if (StringUtils.isEmpty(parentLongNumber)) {
					rootNode = longNumberMap.get("Entity");
				} else if (longNumberMap.containsKey(parentLongNumber)) {
					// A node whose ancestors are all missing is not attached anywhere.
					TreeNode parentNode = longNumberMap.get(parentLongNumber);
					node.setParentid(parentNode.getId());
					parentNode.addChild(node);
				}
			}
		}
		return rootNode;
	}

	/**
	 * Looks up names for all scheme ids across the map values with one query on the scheme name
	 * table; an empty id list skips the query.
	 */
	public Map<Long, String> getSchemeIdNameMap(Map<String, List<Long>> yvdSchemeOrgMap) {
		Map<Long, String> schemeIdNameMap = new HashMap<>(16);
		List<Long> schemeIds = new ArrayList<>(10);
		for (List<Long> value : yvdSchemeOrgMap.values()) {
			schemeIds.addAll(value);
		}
		// No ids means no query.
		if (schemeIds.size() == 0) {
			return schemeIdNameMap;
		}
		// Ids are joined into the IN list as plain numbers.
		try (DataSet ds = DB.queryDataSet("getSchemeIdNameMap", DBRoute.of("epm"),
				"select fid,fname from t_eb_rptscheme_l where fid in ("
				+ kd.epm.eb.common.utils.StringUtils.join(schemeIds.toArray(), ",") + ")")) {
			// Later rows for the same id replace earlier names.
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				schemeIdNameMap.put(row.getLong("fid"), row.getString("fname"));
			}
		}
		return schemeIdNameMap;
	}

	/**
	 * Returns organisation names in depth-first pre-order of the model's entity tree. Children are
	 * grouped by parent id in query order, and the walk starts from the first parent key seen; ids
	 * without a row of their own, such as that starting parent, are skipped.
	 */
	public Map<Long, String> getDeepSortOrgIdNameMap(Long modelId) {
		Map<Long, String> deepSortOrgIdNameMap = new LinkedHashMap<>(16);
		Map<Long, List<Long>> childNodeIdsMap = new LinkedHashMap<>(16);
		Map<Long, String> orgIdNameMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", modelId);
		// Ordered by level, sequence and number, which fixes both the start key and the child
		// order.
		try (DataSet epmOrgDataSet = QueryServiceHelper.queryDataSet("getDeepSortOrgIdNameMap", "epm_entitymembertree",
				"id,name,parent", new QFilter[]{qFilter}, "level,dseq,number")) {
			while (epmOrgDataSet.hasNext()) {
				Row next = epmOrgDataSet.next();
				// Parent id to its children in query order.
				List<Long> childIds = childNodeIdsMap.computeIfAbsent(next.getLong("parent"), k -> new ArrayList<>(0));
				childIds.add(next.getLong("id"));
				orgIdNameMap.put(next.getLong("id"), next.getString("name"));
			}
		}
		// An empty tree gives an empty map.
		if (childNodeIdsMap.size() > 0) {
			List<Long> deepSortOrgIdList = new ArrayList<>(10);
			// Level order makes the first key the parent of the first top-level row.
			getDeepSortOrgIdList(childNodeIdsMap, childNodeIdsMap.keySet().iterator().next(), deepSortOrgIdList);
			for (Long orgId : deepSortOrgIdList) {
				// Ids without a name row are left out.
				if (!orgIdNameMap.containsKey(orgId)) {
					continue;
				}
				deepSortOrgIdNameMap.put(orgId, orgIdNameMap.get(orgId));
			}
		}
		return deepSortOrgIdNameMap;
	}

	/**
	 * 深度优先遍历组织树，按先序收集组织id
	 */
	private void getDeepSortOrgIdList(Map<Long, List<Long>> childIdsMap, Long curOrgId, List<Long> deepSortOrgIdList) {
		// Pre-order: the node is added before its children; recursion depth equals tree depth.
		deepSortOrgIdList.add(curOrgId);
		List<Long> childIds = childIdsMap.get(curOrgId);
		if (CollectionUtils.isEmpty(childIds)) {
			return;
		}
		for (Long childId : childIds) {
			getDeepSortOrgIdList(childIdsMap, childId, deepSortOrgIdList);
		}
	}

	/**
	 * Reads raw rows from the OLAP reader, where position 0 is the value and positions 1 onward
	 * hold members of the selected dimensions, which default to all dataset dimensions. Rows with
	 * a null value are skipped, and each kept row becomes a KDCell with its member numbers.
	 */
	public List<IKDCell> queryList_Analyse(QueryRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		List<String> selectDims;
		// Without selected dimensions, all dataset dimensions in dataset order are used.
		if(CollectionUtils.isEmpty(request.getSelectDims())) {
			selectDims = Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
		} else {
			selectDims = request.getSelectDims();
		}

		List<IKDCell> datas = Lists.newArrayList();
		// 执行查询并接受查询结果
		try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(request)) {
			// The reader is closed by try-with-resources.
			while (reader.hasNext()) {
				Object[] row = reader.next();
				// Null values are not turned into cells.
				if (row[0] == null) {
					continue;
				}

				Object value = row[0];

				// Member slots follow selectDims order.
				String[] memberArray = new String[row.length];
				for (int i = 0; i < selectDims.size(); i++) {
					// A null member in a selected position throws on toString.
					memberArray[i] = row[i + 1].toString();
				}

				// The value is wrapped by KDValue, which later callers test with isDecimal.
				IKDCell cell = new KDCell(KDCellMeta.of(memberArray));
				cell.setValue(KDValue.valueOf(value));
				datas.add(cell);
			}
		}
		return datas;
	}

	/**
	 * 非明细数据：按每行的维度成员查询模型数，返回每行聚合列的数据
	 *
	 * @param templateConfig 模板配置
	 * @param noDetailMembers 行号 -> (baseDataKey -> 维度成员编码)
	 * @param allAggColumnKeys 聚合列的key
	 * @return 行号 -> (聚合列key -> 数据)
	 */
	public Map<Integer, Map<String, BigDecimal>> getOlapDataForNoDetail(EntryTemplateConfig templateConfig, Map<Integer, Map<String, String>> noDetailMembers, Set<String> allAggColumnKeys) {
		// An empty or null row map gives an empty result without querying.
		if (noDetailMembers == null || noDetailMembers.isEmpty()) {
			return Maps.newHashMap();
		}

		//找到维度与列的映射
		Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
		// Column key to dimension number.
		Map<String, String> columnDimNumMap = templateConfig.selectColumnMapDimNum();
		// Dimension keys in template order.
		List<String> baseDataKeySeq = templateConfig.getDimKeysList();
		//baseDataKey-->维度成员
		for (Map.Entry<Integer, Map<String, String>> entry : noDetailMembers.entrySet()) {
			Integer rowIndex = entry.getKey();
			Map<String, String> dimMemRow = entry.getValue();
			Map<String, String> rowMemMap = new HashMap<>(16);
			// Row members are built in template key order; a key missing from the row maps its
			// dimension to null.
			for (String baseDataKey : baseDataKeySeq) {
				String dimNum = columnDimNumMap.get(baseDataKey);
				String memNum = dimMemRow.get(baseDataKey);
				// A column key without a dimension number maps under null.
				rowMemMap.put(dimNum, memNum);
			}
			allRowDimMembers.put(rowIndex, rowMemMap);
		}

		List<BaseColumn> measureCols = new ArrayList<>(16);
		List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
		// Keys ending with _text are excluded before picking measure, dimension-data and
		// calculated columns.
		List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (BaseColumn column : columns) {
			if (column.getType() == ColumnEnum.Measure
					|| column.getType() == ColumnEnum.DimensionData
					|| column.getType() == ColumnEnum.Cal) {
				measureCols.add(column);
			}
		}
		// The cache comes from the template's model.
		Long modelId = templateConfig.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		// Column members resolved to numbers in the dataset's views.
		Map<String, Map<String, String>> allColDimMembers = getAllColDimMembers(measureCols, templateConfig.getDatasetId(), modelCacheHelper, true);

		// Hidden members resolved to numbers.
		Map<String, String> hideDimMembers = getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);

		// Filter built from hidden, row and column member sets.
		Map<String, Set<String>> dimMembers = new HashMap<>(16);
		getInstance().mergeMap(hideDimMembers, dimMembers);
		allRowDimMembers.values().forEach(e -> getInstance().mergeMap(e, dimMembers));
		allColDimMembers.values().forEach(e -> getInstance().mergeMap(e, dimMembers));

		// Every row starts with zero for each aggregate column, so missing cells read as 0.
		Map<Integer, Map<String, BigDecimal>> rowAggColumnDataMap = new HashMap<>(16); //里面是聚合列的数据
		// One map per requested row.
		for (Integer rowIndex : noDetailMembers.keySet()) {
			Map<String, BigDecimal> aggColumnDataMap = new HashMap<>(16);
			for (String aggColumnKey : allAggColumnKeys) {
				aggColumnDataMap.put(aggColumnKey, new BigDecimal(0));
			}
			rowAggColumnDataMap.put(rowIndex, aggColumnDataMap);
		}

		// Key slot order for lookups.
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());

		// One template query covers all rows and columns.
		Map<MembersKey, Object> membersKeyObjectMap = getInstance().queryOlapData(modelCacheHelper, modelId, templateConfig.getDatasetId(), dimMembers, true, templateConfig.getTemplateID());

		// For each row, each column's members are laid over hidden and row members to form the
		// lookup key.
		allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
			Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
			dimGroup.putAll(rowDimMembNums);
			// Each column gives one key per row.
			allColDimMembers.forEach((key, value) -> {
				Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
				dimGroup_tmp.putAll(value);
				// Same slot layout as the query result keys.
				MembersKey membersKey = getInstance().getMembersKey(dimGroup_tmp, dimensionList);
				Object cellValue = membersKeyObjectMap.get(membersKey);

				// Non-numeric values become null.
				BigDecimal olapValue = ConvertUtils.toDecimal(cellValue);
				//把olapValue赋值给rowAggColumnDataMap 通过rowIndex key进行赋值
				Map<String, BigDecimal> dataMap = rowAggColumnDataMap.get(rowIndex);

				// Only aggregate columns already in the row's map are set, and a null result keeps
				// the zero.
				if (dataMap.containsKey(key) && olapValue != null) {
					dataMap.put(key, olapValue);
				}
			});
		});

		return rowAggColumnDataMap;
	}

	/**
	 * 判断rowMemberMap中的每个维度成员是否都与olapMemberMap中的一致
	 *
	 * @param olapMemberMap 维度编码 -> 成员编码
	 * @param rowMemberMap 维度编码 -> 成员编码
	 * @return 全部一致时为true
	 */
	public boolean isSameDimMap(Map<String, String> olapMemberMap, Map<String, String> rowMemberMap) {
		// Starts true, so an empty row map counts as matching.
		boolean isSame = true;
		//遍历rowMemberMap
		for (Map.Entry<String, String> rowMemberEntry : rowMemberMap.entrySet()) {
			String rowDimNum = rowMemberEntry.getKey();
			String rowMemNum = rowMemberEntry.getValue();
			String dimMemNum = olapMemberMap.get(rowDimNum);
			// A missing or empty member in olapMemberMap counts as a mismatch.
			if (StringUtils.isEmpty(dimMemNum) || !dimMemNum.equals(rowMemNum)) {
				isSame = false;
				break;
			}
		}
		return isSame;
	}

	/**
	 * 标准格式化模型模式下各计划表的隐藏维度成员
	 *
	 * @param columnList 列配置
	 * @param datasetId 数据集id
	 * @param modelCacheHelper 模型缓存
	 * @param allDimVarSetting 维度变量设置，为空时不替换变量
	 * @return 计划表key -> (维度编码 -> 成员id)
	 */
	public Map<String, Map<String, Long>> getBizPlanHiddenDimMemMap(ColumnList columnList, Long datasetId, IModelCacheHelper modelCacheHelper,
																	Map<String, Map<String, String>> allDimVarSetting) {
		// Empty result when there are no plan tables.
		Map<String, Map<String, Long>> result = new HashMap<>(16);
		List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
		if (bizTableConfigList == null || bizTableConfigList.isEmpty()) {
			return result;
		}
		// Views used to resolve variables.
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);

		// Each plan table gets an entry under its tab key, even when it has no flexible dimension
		// info.
		for (BizTableConfig bizTableConfig : bizTableConfigList) {
			Map<String, Long> map = new HashMap<>(16);
			DimFlexInfo dimFlexInfo = bizTableConfig.getDimFlexInfo();
			// Without flexible dimension info the table's map stays empty.
			if (dimFlexInfo != null) {
				Map<String, TempDimConfig> hidDimConfig = dimFlexInfo.getHidDimConfig();
				String dimNum = "";
				Collection<TempDimConfig> values = hidDimConfig.values();

				// Same id parsing and variable replacement as getHiddenDimMemMap, over the table's
				// hidden configs and without the panel check.
				for (TempDimConfig dimMap : values) {
					dimNum = dimMap.getDimensionNumber();
					String memberId = dimMap.getMemberId();
					String memberNum = dimMap.getMemberNumber();
					// Entries without a member id are skipped.
					if (StringUtils.isEmpty(memberId)) {
						continue;
					}
					try {
						Pair<Long, Long> memberInfo = new Pair(Long.parseLong(memberId), null);
						// Variable replacement needs both a setting map and the variable flag.
						if (allDimVarSetting != null && dimMap.isVar()) {
							ApplyTemplateUtils.changeVar(modelCacheHelper, memberNum, allDimVarSetting, dimViewMap.get(dimNum), dimNum,
									member -> {
										memberInfo.setKey(member.getId());
									});
						}
						map.put(dimNum, memberInfo.getKey());
					} catch (NumberFormatException e) {
						log.error(e);
						throw new KDBizException(ResManager.loadResFormat("隐藏维度成员id参数不合法：%1 id: %2", "BgApplyBillUtils_0",
								"epm-eb-business", dimNum, memberId));
					}
				}
			}
			// The map is stored even when empty.
			result.put(bizTableConfig.getTabKey(), map);
		}
		return result;
	}

	/**
	 * 标准格式化 计划表处隐藏维度
	 *
	 * @param modelCacheHelper 模型缓存
	 * @param templateConfig 模板配置
	 * @return 计划表key -> (维度编码 -> 成员编码)
	 */
	public Map<String, Map<String, String>> getBizHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfig) {
		// Resolves each plan table's hidden member ids to numbers in the dataset's views.
		Map<String, Map<String, String>> memberMap = new HashMap<>(16);
		log.info("getHideDimMembersFromTempConfig：getBizPlanHiddenDimMemMap={}", SerializationUtils.toJsonString(templateConfig.getBizPlanHiddenDimMemMap()));
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
		for (Map.Entry<String, Map<String, Long>> entry : templateConfig.getBizPlanHiddenDimMemMap().entrySet()) {
			String key = entry.getKey();
			Map<String, Long> value = entry.getValue();
			// Each plan table gets an entry even if none of its members resolve.
			Map<String, String> stringStringMap = memberMap.computeIfAbsent(key, s -> new HashMap<>(16));
			for (Map.Entry<String, Long> stringLongEntry : value.entrySet()) {
				// Ids not in the cache are skipped.
				Member member = modelCacheHelper.getMember(stringLongEntry.getKey(), dimViewMap.get(stringLongEntry.getKey()), stringLongEntry.getValue());
				if (member == null) {
					continue;
				}
				stringStringMap.put(stringLongEntry.getKey(), member.getNumber());
			}
		}
		return memberMap;
	}

	/**
	 * 计划表拉取模型数。
	 * 根据模板+每一行数据的维度，生成一个维度集合；根据维度集合查询数据；拆分数据，对应回行；刷新行数据。
	 * 维度组合相同的单元格共用一个查询结果。
	 *
	 * @param modelCacheHelper 模型缓存，为空时按单据上的模型获取
	 * @param planTabKeyValue 计划表key
	 * @param templateConfig 模板配置
	 * @param dataModel 数据模型
	 * @param rowIndexes 需要刷新的行
	 * @param unitData 单位金额
	 * @return 行号 -> (列key -> 数据)
	 */
	public Map<Integer, Map<String, Object>> updateBizPlanMeasureValue(IModelCacheHelper modelCacheHelper, String planTabKeyValue, EntryTemplateConfig templateConfig, IDataModel dataModel,
																	   Set<Integer> rowIndexes, BigDecimal unitData) {


		// Result by row index, then column key.
		Map<Integer, Map<String, Object>> olapData = new HashMap<>(16);

		// Also requires a plan tab key.
		if (templateConfig == null || dataModel == null || rowIndexes == null || rowIndexes.isEmpty() || StringUtils.isEmpty(planTabKeyValue)) {
			return olapData;
		}


		// Model resolution mirrors updateMeasureValue.
		Long modelId = null;
		if (modelCacheHelper != null) {
			modelId = modelCacheHelper.getModelobj().getId();
		} else {
			//从单据上的模型取模型缓存

			DynamicObject model = (DynamicObject) dataModel.getValue("model");
			if (model != null) {
				modelId = model.getLong("id");
				modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			}
		}

		if (modelId == null) {
			return olapData;
		}

		//查询列与行维度的数据
		List<BaseColumn> pullFromModelColumns = new LinkedList<>();
		List<BaseColumn> disColumns = new LinkedList<>();

		// Columns are sorted as in updateMeasureValue, but only within one plan table.
		for (BaseColumn column : templateConfig.getEntryColumns()) {

			// Only columns of the requested plan table take part; unlike updateMeasureValue,
			// dimension-data columns with formulas are not excluded.
			if (planTabKeyValue.equals(column.getBizPlanTabKey())) {

				// Dimension-like columns give row members.
				if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
					disColumns.add(column);

				} else if (column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) {
					pullFromModelColumns.add(column);
				}
			}
		}

		//维度组合 -> "列key###行号"
		Map<MembersKey, List<String>> membersKeytoModelsKey = new HashMap<>(16);


		// Hidden members of every plan table as numbers.
		Map<String, Map<String, String>> bizHideDimMembersFromTempConfig = getBizHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
		// The requested tab must be in the template's plan hidden member map, since this map is
		// copied for every key below.
		Map<String, String> hideDimMems = bizHideDimMembersFromTempConfig.get(planTabKeyValue);
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
		Map<String, Set<String>> dimMemsForQuery = new HashMap<>(16);

		//把隐藏维度数据送入
		mergeMap(hideDimMems, dimMemsForQuery);

		// Keys and filter are built exactly as in updateMeasureValue.
		for (Integer rowIndex : rowIndexes) {
			if (rowIndex == null) {
				continue;
			}
			Map<String, String> rowDimMems = getRowDimMems(modelCacheHelper, dataModel, disColumns, rowIndex);

			for (BaseColumn column : pullFromModelColumns) {
				// Layers hidden, row, column, then none members; later layers win.
				Map<String, String> dimMemsForKey = new HashMap<>(hideDimMems);
				Map<String, String> colDimMems = getDimMembersFromMeasureColumn(modelCacheHelper, dimViewMap, column, true);
				dimMemsForKey.putAll(rowDimMems);
				dimMemsForKey.putAll(colDimMems);

				List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());
				// None members for dimensions no layer covers.
				Map<String, String> noneDimMembers = getDefaultAddDimMembers(dimensionList, hideDimMems, colDimMems, rowDimMems);

				//补上维度默认数据
				dimMemsForKey.putAll(noneDimMembers);

				// Key in dataset dimension order.
				MembersKey membersKey = getMembersKey(dimMemsForKey, dimensionList);
				List<String> keys = membersKeytoModelsKey.computeIfAbsent(membersKey, k -> new ArrayList<>(16));
				keys.add(column.getKey() + "###" + rowIndex);
				mergeMap(colDimMems, dimMemsForQuery);
				mergeMap(noneDimMembers, dimMemsForQuery);
			}
			mergeMap(rowDimMems, dimMemsForQuery);
		}
		log.info("pullFromModel query:" + dimMemsForQuery);

		// Template query with rules.
		Map<MembersKey, Object> datas = queryOlapData(modelCacheHelper, modelId, templateConfig.getDatasetId(), dimMemsForQuery, true, templateConfig.getTemplateID());
		log.info("pullFromModel datas:" + datas);

		// Amount columns to scale.
		Set<String> currencyCols = templateConfig.getCurrencyColumnKeys();
		for (Map.Entry<MembersKey, List<String>> entry : membersKeytoModelsKey.entrySet()) {
			List<String> keys = entry.getValue();
			MembersKey membersKey = entry.getKey();
			keys.forEach(e -> {
				String[] colAndRow = e.split("###");
				//列key 行号
				Object data = datas.get(membersKey);
				if (colAndRow.length == 2) {
					int index = Integer.parseInt(colAndRow[1]);

					// Currency values are divided by the unit, e.g. 12500 with 1000 gives 12.5.
					if (data instanceof BigDecimal && currencyCols != null && currencyCols.contains(colAndRow[0])) {
						if (unitData != null) {
							// Division is skipped when no unit is given.
							data = ((BigDecimal) data).divide(unitData);
						}
					}

					//赋值
					Map<String, Object> rowVals = olapData.computeIfAbsent(index, key -> new HashMap<>(16));
					rowVals.put(colAndRow[0], data);
					dataModel.setValue(colAndRow[0], data, index);
				}
			});
		}
		return olapData;
	}




	/**
	 * 按单位金额更新小计行的olap数据
	 * @param entryConfig 模板配置
	 * @param entityData 分录数据
	 * @param unitData 单位金额
	 */
	public static void replaceSubtotalOlap(EntryTemplateConfig entryConfig, DynamicObjectCollection entityData,
			BigDecimal unitData)
	{
		// Refills subtotal rows of an entry collection with model values. Each row flagged as
		// subtotal with every dimension column filled has its member numbers combined with hidden,
		// column and none members; one template query is run, and each measure column gets its
		// cell value or a type default, divided by unitData when numeric.
		List<BaseColumn> measureCols = new ArrayList<>(16);
		List<BaseColumn> dimensionCols = new ArrayList<>(16);
		Long modelId = entryConfig.getModelId();
		// Cache of the template's model.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());

		List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
		// Keys ending with _text are excluded.
		List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (BaseColumn column : columns)
		{
			if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension)
			{
				dimensionCols.add(column);
			}
			else if (column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData)
			{
				measureCols.add(column);
			}
		}
		// Column members as numbers.
		Map<String, Map<String, String>> allColDimMembers = getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);

		// 给行维度列，赋上维度编码
		Map<String, String> rowDimColumn = new HashMap<>(16);
		// Dimension number to column key; a repeated dimension keeps the later column.
		dimensionCols.forEach(e -> {
			String s = rowDimColumn.put(getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), e.getKey());
		});

		// 成员变成编码
		Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);

		// Field key of the subtotal flag.
		String subtotalstatuskey = entryConfig.getSubtotalKey();
		for (int i = 0; i < entityData.size(); i++)
		{
			DynamicObject data = entityData.get(i);
			// The flag must be true for the row to be refilled.
			boolean subtotalstatus = data.getBoolean(subtotalstatuskey);
			// Every dimension column must hold a value.
			boolean ismatch = true;
			for (BaseColumn dimensionCol : dimensionCols)
			{
				Object value = data.get(dimensionCol.getKey());
				if (value == null)
				{
					ismatch = false;
					break;
				}
			}
			// Rows failing either test are not changed.
			if (subtotalstatus && ismatch)
			{
				Map<String, String> rowMemMap = new HashMap<>(16);
				rowDimColumn.forEach((key, columnKey) -> {
					Object memberId = data.get(columnKey);
					// Only reference values are resolved to member numbers; a reference not in the
					// cache leaves that dimension out of the row.
					if (memberId instanceof DynamicObject)
					{
						// Member found by id in the dataset's view.
						Member member = modelCacheHelper.getMember(key, dimViewMap.get(key),
								((DynamicObject)memberId).getLong("id"));
						if (member != null)
						{
							rowMemMap.put(key, member.getNumber());
						}
					}
				});
				allRowDimMembers.put(i, rowMemMap);
			}
		}

		// 获取隐藏维度存值
		Map<String, String> hideDimMembers = getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);

		// 获取有关的维度列和成员
		Map<String, Set<String>> dimGroups = new HashMap<>(16);
		// Filter built from hidden, row and column members.
		getInstance().mergeMap(hideDimMembers, dimGroups);
		allRowDimMembers.values().forEach(e -> getInstance().mergeMap(e, dimGroups));
		allColDimMembers.values().forEach(e -> getInstance().mergeMap(e, dimGroups));

		// Slot order for lookups.
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());
		// 查询的时候,需要使用的默认维度成员
		if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0)
		{
			// No measure columns or no qualifying rows means no write.
			return;
		}
		// None members come from the first column and first row only.
		Map<String, String> defaultMembers = getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
		getInstance().mergeMap(defaultMembers, dimGroups);

		// One template query for all subtotal rows.
		Map<MembersKey, Object> membersKeyObjectMap = getInstance().queryOlapData(modelCacheHelper, modelId, entryConfig.getDatasetId(), dimGroups, true, entryConfig.getTemplateID());
		// Column key to column config, for defaults.
		Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
		allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
			DynamicObject data = entityData.get(rowIndex);
			// Hidden members first, then the row's members.
			Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
			dimGroup.putAll(rowDimMembNums);
			allColDimMembers.forEach((key, colDimMembers) -> {
				Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
				dimGroup_tmp.putAll(colDimMembers);
				// Defaults last, for dimensions no layer covers.
				dimGroup_tmp.putAll(defaultMembers);
				MembersKey membersKey = getInstance().getMembersKey(dimGroup_tmp, dimensionList);
				Object cellValue = membersKeyObjectMap.get(membersKey);
				// Missing cells get a type default.
				if (cellValue == null)
				{
					BaseColumn column = columnMap.get(key);
					// A missing cell gets the column's field type default, e.g. 0.00 for a number
					// field; the default then goes through the unit division like a model value.
					cellValue = setDefaultData(cellValue, column);
				}
				// 进行单位金额除法展示
				if (cellValue instanceof BigDecimal)
				{
					// unitData must not be null here; dividing by a power of ten always has an
					// exact result.
					cellValue = ((BigDecimal)cellValue).divide(unitData);
				}
				data.set(key, cellValue);
			});
		});
	}

	/**
	 * Returns the value unchanged when it is not null; otherwise picks 0, 0.00, an empty string,
	 * 0L or FALSE by field type, and null for other or missing types.
	 */
	private static Object setDefaultData(Object val, BaseColumn column) {
	    if (val == null) {
	      FieldTypeEnum fieldtype = column.getFieldtype();
	      // A column without a field type keeps null.
	      if (fieldtype != null) {
	        switch (fieldtype) {
	        case IntField:
	          val = Integer.valueOf(0);
	          break;
	        case NumberField:
	          // Scale 2 gives 0.00.
	          val = BigDecimal.ZERO.setScale(2);
	          break;
	        case TextField:
	        case LongText:
	          val = "";
	          break;
	        case BaseDataField:
	          val = Long.valueOf(0L);
	          break;
	        case Boolean:
	          val = Boolean.FALSE;
	          break;
	        default:
	          break;
	        }
	      }
	    }
	    return val;
	  }
	  /**
	   * 获取小计行
	   *
	   * @param maincfg 样表配置
	   * @param nentrys 数据
	   * @param groupKeys 小计行维度
	   * @param isalldata 是否明细也需要填充
	   * @Return 返回小计数据
	   */
	  public static DynamicObjectCollection getSubtotalEntrys(EntryTemplateConfig maincfg, IModelCacheHelper modelCacheHelper,
	  		DynamicObjectCollection nentrys, List<String> groupKeys,boolean isalldata) {
	    // Column key to dimension number.
	    Map<String, String> columnMapDimNum = maincfg.selectColumnMapDimNum();
	    // Columns whose values are summed into subtotal rows.
	    Set<String> sumkeys= maincfg.getSummaryDisplayKeys();
	    // Result collection of the same type and parent as the input.
	    DynamicObjectCollection subtotalEntrys = new DynamicObjectCollection(nentrys.getDynamicObjectType(), nentrys.getParent());
	    // Rows outside the subtotal ranges, gathered only when isalldata is set.
	    DynamicObjectCollection notmatchEntrys=new DynamicObjectCollection(nentrys.getDynamicObjectType(), nentrys.getParent());

	    List<String> dimKeysList = maincfg.getDimKeysList();
	    Map<String, BaseColumn> columnMap=maincfg.selectColumnMap();
	    ApplyTemplateSubTotal applyTemplateSubTotal = maincfg.getApplyTemplateSubTotal();
	    // Without subtotal settings the result is empty, or all rows when isalldata is set.
	    if (!applyTemplateSubTotal.isShowSubTotal() || applyTemplateSubTotal.getSubTotalConfigs().isEmpty()) {
	      if(isalldata){
	        subtotalEntrys.addAll(nentrys);
	      }
	      return subtotalEntrys;
	    }
		  // Views for member lookups.
		  Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(maincfg.getDatasetId());
	    List<SubTotalConfig> subTotalConfigs=applyTemplateSubTotal.getSubTotalConfigs();
	    Map<String, Set<Long>> subtotalMap =new HashMap<>(16);
	    Map<String, Set<Long>> sourceSubtotalMap =new HashMap<>(16);
	    // subtotalMap gathers, per subtotal dimension, the ids of configured members and all
	    // members under them; sourceSubtotalMap keeps only the configured ids.
	    for(SubTotalConfig subTotalConfig:subTotalConfigs){
	      Set<Long> memberIds=subTotalConfig.getMemberIds();
	      String dimNumber=subTotalConfig.getDimNumber();
	      sourceSubtotalMap.put(dimNumber,memberIds);
	      memberIds.forEach(s1->{

			  // Members not in the cache add nothing.
			  Member member2 = modelCacheHelper.getMember(dimNumber,dimViewMap.get(dimNumber),s1);
			  if(member2!=null){
	          // getAllMembers supplies the members covered by the configured one.
	          List<Member> allMembers = member2.getAllMembers();
	          Set<Long> ids = allMembers.stream().map(x -> x.getId()).collect(Collectors.toSet());
	          if(ids!=null){
	            Set<Long> idArray = subtotalMap.computeIfAbsent(dimNumber, x -> new HashSet<>(16));
	            idArray.addAll(ids);
	          }
	        }
	      });
	    }
	    // Dimensions that have subtotal settings.
	    Set<String> dimNumbers= subtotalMap.keySet();
	    List<String> matchFields=new ArrayList<>(16);
	    // Dimension columns without subtotal settings are appended to the caller's groupKeys list
	    // and used for grouping; the others become match fields. The caller's list is therefore
	    // changed.
	    for(String s:dimKeysList){
	      String dimNumber = columnMapDimNum.get(s);
	      if(!dimNumbers.contains(dimNumber)){
	        // Appended to the caller's list.
	        groupKeys.add(s);
	        continue;
	      }
	      matchFields.add(s);
	    }
	    List<DynamicObject> entrys =new ArrayList<>(16);
	    // A row joins the subtotal input only when every match field holds a member within the
	    // subtotal ranges.
	    for(DynamicObject nentry:nentrys){
	      boolean ismatch=true;
	      for(String s:matchFields){
	        String dimNumber = columnMapDimNum.get(s);
	        if(dimNumber==null) continue;
	        Set<Long> memberIds = subtotalMap.get(dimNumber);
	        DynamicObject data = nentry.getDynamicObject(s);
	        // An empty reference or an id outside the range excludes the row.
	        if(data==null||!memberIds.contains(data.getLong("id"))){
	          ismatch=false;
	          break;
	        }
	      }
	      // Rows outside the ranges are kept aside for isalldata.
	      if(ismatch){
	        entrys.add(nentry);
	      }else if(isalldata){
	        notmatchEntrys.add(nentry);
	      }
	    }
	    // Rows are grouped by the numbers of their group-key members.
	    Map<String,List<DynamicObject>> groupdatas=entrys.stream().collect(Collectors.groupingBy(s->{
	      return getSubTotalGroupStr(groupKeys,s);
	    }));
	    // With no matching rows and isalldata set, only the rows outside the ranges are returned.
	    if(groupdatas.isEmpty()&&isalldata){
	      subtotalEntrys.addAll(notmatchEntrys);
	      return subtotalEntrys;
	    }


	    // Field key that marks a row as subtotal.
	    String subtotalstatuskey = maincfg.getSubtotalKey();
	    for(Map.Entry<String,List<DynamicObject>> group:groupdatas.entrySet()){
	      String key=group.getKey();
	      List<DynamicObject> value=group.getValue();
	      Map<String, List<DynamicObject>> groupvalueMap = new HashMap<>(16);
	      Map<String,String> memberIdMapName=new HashMap<>(16);
	      // Within a group, each row is tagged per match field with the first configured member
	      // among its parents, forming a key such as fa:101!fb:202; a field with no configured
	      // parent gets 0, and a member missing from the cache leaves the field out.
	      for(DynamicObject v:value){
	        String str="";
	        List<String> arrs=new ArrayList<>(16);
	        for(String matchfield: matchFields){
	          // Member id of the row at this match field.
	          long mv = v.getLong(matchfield + ".id");
	          String dimNumber = columnMapDimNum.get(matchfield);
	          Member member = modelCacheHelper.getMember(dimNumber,dimViewMap.get(dimNumber),mv);
	          Long mvv=0L;
	          if(member!=null){
	            // Parents are searched in the order getParents returns them.
	            List<Member> parentOrgList = modelCacheHelper.getParents(dimViewMap.get(dimNumber), member, false);
	            Set<Long> memberIds=sourceSubtotalMap.get(dimNumber);
	            for(Member member1:parentOrgList){
	              // First configured member found wins; its name is kept by id.
	              if(memberIds.contains(member1.getId())){
	                mvv= member1.getId();
	                memberIdMapName.put(mvv.toString(), member1.getName());
	                break;
	              }
	            }
	            // Added only when the member was found.
	            arrs.add(matchfield+':'+mvv);
	          }
	        }
	        // Parts joined by !.
	        str=String.join("!",arrs);
	        List<DynamicObject> gdatas = groupvalueMap.computeIfAbsent(str, x -> new ArrayList<>(16));
	        gdatas.add(v);
	      }
	      // One subtotal row per distinct key within the group.
	      for(Map.Entry<String,List<DynamicObject>> s:groupvalueMap.entrySet()){
	        // With isalldata, detail rows come just before their subtotal row.
	        if (isalldata) {
	          List<DynamicObject> detailDatas = s.getValue();
	          subtotalEntrys.addAll(detailDatas);
	        }
	        // New row: group keys copied from the group's first row, match fields set to the
	        // configured member, summed display columns, the subtotal flag and a fresh global id.
	        DynamicObject addrow = subtotalEntrys.addNew();
	        for(String groupKey:groupKeys){
	          // All rows of a group share these values, so the first row's are used.
	          addrow.set(groupKey, value.get(0).get(groupKey));
	        }
	        // Splits the key back into its field parts.
	        String[] ss = s.getKey().split("!");
	        for(String matchfield: matchFields){
	          // The part for a match field is found by searching the key parts for the field key.
	          Optional<String> matchV = Arrays.stream(ss).filter(x -> x.contains(matchfield)).findFirst();
	          if (matchV.isPresent()) {
	            // Text after : is the configured member id.
	            String membeId = matchV.get().split(":")[1];
	            String  memberName = memberIdMapName.get(membeId);
	            BaseColumn baseColumn = columnMap.get(matchfield);
	            // Member loaded by id from the column's base data entity.
	            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(membeId),baseColumn.getBaseEntityId());
	            addrow.set(matchfield, data);
	          }
	        }

	        // No display columns means no sums.
	        if(!sumkeys.isEmpty()){
	          Map<String, BigDecimal> map=new HashMap<>(16);
	          for(DynamicObject v:s.getValue()) {
	            for(String sumkey:sumkeys){
	              BaseColumn column = columnMap.get(sumkey);
	              // Date columns are not summed.
	              if (column instanceof DateColumn) {
	                continue;
	              }
	              BigDecimal vv = map.computeIfAbsent(sumkey,x-> BigDecimal.ZERO);
	              BigDecimal data = ConvertUtils.toDecimal(v.get(sumkey));
	              // A null value counts as 0, e.g. 100, null and 50 give 150.
	              if (data==null){
	                data = BigDecimal.ZERO;
	              }
	              vv=vv.add(data);
	              map.put(sumkey,vv);
	            }
	          }
	          for (Map.Entry<String, BigDecimal> ssm:map.entrySet()) {
	            String key1 = ssm.getKey();
	            BigDecimal value1 = ssm.getValue();
	            addrow.set(key1,value1);
	          }
	        }
	        // Marks the row as subtotal, which replaceSubtotalOlap checks.
	        addrow.set(subtotalstatuskey, true);
	        // Fresh id for the generated row.
	        long rowId = GlobalIdUtil.genGlobalLongId();
	        addrow.set("id", rowId);
	      }
	    }
	    // Rows outside the ranges come last; without isalldata this list is empty.
	    subtotalEntrys.addAll(notmatchEntrys);

	    return subtotalEntrys;
	  }

	  /**
	   * Map-based counterpart of getSubtotalEntrys that works on member numbers keyed by dimension
	   * number and returns only the dimension maps of subtotal rows. Its group dimensions live in
	   * a local list, so the caller's data is not changed.
	   */
	  public static List<Map<String,String>> getSubtotalRowDims(EntryTemplateConfig maincfg, IModelCacheHelper modelCacheHelper,
			  List<Map<String,String>> sourceDatas) {
		  Map<String, String> columnMapDimNum = maincfg.selectColumnMapDimNum();
		  List<Map<String,String>> subtotalEntrys = new ArrayList<>(16);

		  List<String> dimKeysList = maincfg.getDimKeysList();
		  ApplyTemplateSubTotal applyTemplateSubTotal = maincfg.getApplyTemplateSubTotal();
		  // Without subtotal settings there are no subtotal rows.
		  if (!applyTemplateSubTotal.isShowSubTotal() || applyTemplateSubTotal.getSubTotalConfigs().isEmpty()) {
			  return subtotalEntrys;
		  }
		  Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(maincfg.getDatasetId());
		  List<SubTotalConfig> subTotalConfigs=applyTemplateSubTotal.getSubTotalConfigs();
		  Map<String, Set<String>> subtotalMap =new HashMap<>(16);
		  Map<String, Set<String>> sourceSubtotalMap =new HashMap<>(16);
		  // subtotalMap holds numbers of configured members and all below them; sourceSubtotalMap
		  // holds configured numbers only.
		  for(SubTotalConfig subTotalConfig:subTotalConfigs){
			  Set<Long> memberIds=subTotalConfig.getMemberIds();
			  String dimNumber=subTotalConfig.getDimNumber();
			  Set<String> numbers= new HashSet<>(16);
			  // Registered even if none of the ids resolve.
			  sourceSubtotalMap.put(dimNumber,numbers);
			  memberIds.forEach(s1->{

				  Member member2 = modelCacheHelper.getMember(dimNumber,dimViewMap.get(dimNumber),s1);
				  if(member2!=null){
					  // The configured member's own number.
					  numbers.add(member2.getNumber());
					  List<Member> allMembers = member2.getAllMembers();
					  Set<String> memberNumbers1 = allMembers.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
					  if(memberNumbers1!=null){
						  Set<String> idArray = subtotalMap.computeIfAbsent(dimNumber, x -> new HashSet<>(16));
						  idArray.addAll(memberNumbers1);
					  }
				  }
			  });
		  }
		  // Dimensions with subtotal settings.
		  Set<String> dimNumbers= subtotalMap.keySet();
		  List<String> matchFields=new ArrayList<>(16);
		  List<String> groupDims =new ArrayList<>(16);
		  // Keys without settings give group dimensions; the rest are match fields.
		  for(String s:dimKeysList){
			  String dimNumber = columnMapDimNum.get(s);
			  if(!dimNumbers.contains(dimNumber)){
				  groupDims.add(dimNumber);
				  continue;
			  }
			  matchFields.add(s);
		  }
		  List<Map<String,String>> entrys =new ArrayList<>(16);
		  // A row qualifies when every match dimension's member is inside the subtotal ranges.
		  for(Map<String,String> nentry:sourceDatas){
			  boolean ismatch=true;
			  for(String s:matchFields){
				  String dimNumber = columnMapDimNum.get(s);
				  if(dimNumber==null) continue;
				  Set<String> memberNumbers = subtotalMap.get(dimNumber);
				  // Rows here are keyed by dimension number, not column key.
				  String data = nentry.get(dimNumber);
				  if(data==null||!memberNumbers.contains(data)){
					  ismatch=false;
					  break;
				  }
			  }
			  if(ismatch){
				  entrys.add(nentry);
			  }
		  }
		  // Rows grouped by their group-dimension members.
		  Map<String,List<Map<String,String>>> groupdatas=entrys.stream().collect(Collectors.groupingBy(s->{
			  return getSubTotalGroupStr(groupDims,s);
		  }));
		  // No qualifying rows means no subtotal rows.
		  if(groupdatas.isEmpty()){
			  return subtotalEntrys;
		  }


		  for(Map.Entry<String,List<Map<String,String>>> group:groupdatas.entrySet()){
			  List<Map<String,String>> value=group.getValue();
			  Map<String, List<Map<String,String>>> groupvalueMap = new HashMap<>(16);
			  // Each row is tagged with the first configured member number among its parents per
			  // match field.
			  for(Map<String,String> v:value){
				  String str="";
				  List<String> arrs=new ArrayList<>(16);
				  for(String matchfield: matchFields){
					  String dimNumber = columnMapDimNum.get(matchfield);
					  String mv = v.get(dimNumber);
					  // Member found by number in the dimension's view.
					  Member member = modelCacheHelper.getMember(dimNumber,dimViewMap.get(dimNumber),mv);
					  String mvv="";
					  if(member!=null){
						  // Parents are searched in the order getParents returns them.
						  List<Member> parentOrgList = modelCacheHelper.getParents(dimViewMap.get(dimNumber), member, false);
						  Set<String> memberNumbers=sourceSubtotalMap.get(dimNumber);
						  for(Member member1:parentOrgList){
							  // First configured number found wins.
							  if(memberNumbers.contains(member1.getNumber())){
								  mvv= member1.getNumber();
								  break;
							  }
						  }
						  arrs.add(matchfield+':'+mvv);
					  }
				  }
				  str=String.join("!",arrs);
				  List<Map<String,String>> gdatas = groupvalueMap.computeIfAbsent(str, x -> new ArrayList<>(16));
				  gdatas.add(v);
			  }
			  // One dimension map per distinct key within the group.
			  for(Map.Entry<String,List<Map<String,String>>> s:groupvalueMap.entrySet()){
				  Map<String,String> addrow =new HashMap<>(16);
				  for(String groupKey:groupDims){
					  // Group dimensions copy the first row's members.
					  addrow.put(groupKey, value.get(0).get(groupKey));
				  }
				  String[] ss = s.getKey().split("!");
				  for(String matchfield: matchFields){
					  Optional<String> matchV = Arrays.stream(ss).filter(x -> x.contains(matchfield)).findFirst();
					  if (matchV.isPresent()) {
						  String membeNumber = matchV.get().split(":")[1];
						  String dimNumber = columnMapDimNum.get(matchfield);
						  // Match dimensions take the configured number, or an empty string when
						  // no configured parent was found.
						  addrow.put(dimNumber,membeNumber);
					  }
				  }
				  subtotalEntrys.add(addrow);
			  }

		  }
		  return subtotalEntrys;
	  }

	  /**
	   * Builds the group key by appending each group-key reference's number followed by _; rows
	   * with equal numbers in every group key share a key.
	   */
	  public static String getSubTotalGroupStr(List<String> groupKeys, DynamicObject s){
		  StringBuilder groubstr=new StringBuilder();
		  for(String groupKey:groupKeys){
			  // An empty reference contributes its getString result for the .number path.
			  groubstr.append(s.getString(groupKey+".number")).append('_');
		  }
		  // Checked so that an empty key list leaves the builder as it is.
		  if(StringUtils.isNotEmpty(groubstr)){
			  groubstr.substring(0,groubstr.length()-1);
		  }
		  return groubstr.toString();
	  }

	/**
	 * Map variant: reads members by dimension number; a missing member appears as null in the key.
	 */
	public static String getSubTotalGroupStr(List<String> groupDims, Map<String, String> s){
		StringBuilder groubstr=new StringBuilder();
		for(String group:groupDims){
			groubstr.append(s.get(group)).append('_');
		}
		if(StringUtils.isNotEmpty(groubstr)){
			groubstr.substring(0,groubstr.length()-1);
		}
		return groubstr.toString();
	}

	/**
	 * 生成需清空的非汇总指标列的多维数据（值为空）
	 */
	@SuppressWarnings("unchecked")
	public static List<OlapDataEntry> getDeleteSubtotalOlapByTemplateData(EntryTemplateConfig templateConfig,
			List<SimpleDynamicObject> billData, IModelCacheHelper modelCacheHelper, List<String> enableEditCols) {
		// Builds one null-valued entry per row and per editable non-aggregating column, so saving
		// them clears those cells.
		List<OlapDataEntry> result = new ArrayList<>(16);
		BgApplyBillUtils instance = getInstance();
		// Column key to dimension number for dimension-like columns.
		Map<String, String> refDimKeyMap = instance.getDimColumnNumbers(templateConfig, modelCacheHelper);
		// Metric columns that do not aggregate into subtotals.
		Set<String> notaggkeys = ApplyTemplateUtils.notAggMetricColumn(templateConfig.getEntryColumns(), templateConfig.getModelId());
		// Nothing to clear when every metric column aggregates.
		if(notaggkeys.isEmpty()){
			return result;
		}
		List<BaseColumn> measureColumns = new ArrayList<>(16);
		List<String> pullFromModelCols = new ArrayList<>(16);
		// Only non-aggregating columns are used: calculated columns always, and measure and
		// dimension-data columns too, which are also remembered when pulled from the model.
		for(BaseColumn entryColumn:templateConfig.getEntryColumns()){
			if(!notaggkeys.contains(entryColumn.getKey())){
				continue;
			}
			// Calculated columns are never counted as pulled.
			if(ColumnEnum.Cal == entryColumn.getType()){
				measureColumns.add(entryColumn);
				continue;
			}
			// Other column types are skipped.
			if(ColumnEnum.Measure != entryColumn.getType() && ColumnEnum.DimensionData != entryColumn.getType()){
				continue;
			}
			measureColumns.add(entryColumn);
			// Pulled columns are excluded from clearing below.
			if(entryColumn.getIspullfrommodel()){
				pullFromModelCols.add(entryColumn.getKey());
			}
		}
		// Column members as numbers.
		Map<String, Map<String, String>> colDimMembers = instance.getAllColDimMembers(measureColumns,
				templateConfig.getDatasetId(), modelCacheHelper, true);
		// Hidden members as numbers.
		Map<String, String> hideDimMembers = instance.getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
		List<Map<String, String>> deleteDimGroups = new ArrayList<>(16);
		// A null bill row list gives no entries.
		if(billData != null){
			for(int i = 0; i < billData.size(); i++){
				Map<String, String> dimMember = new HashMap<>(16);
				SimpleDynamicObject rowEntry = billData.get(i);
				refDimKeyMap.forEach((key, value) -> {
					Object dimDyn = rowEntry.getValue(key);
					// Members are read from map-shaped values by their number entry; other shapes
					// are skipped.
					if(dimDyn instanceof Map){
						Map<String, Object> dimmap = (Map<String, Object>) dimDyn;
						if(dimmap != null){
							dimMember.put(value, (String) dimmap.get("number"));
						}
					}
				});
				deleteDimGroups.add(dimMember);
			}
		}
		// No rows means nothing to clear.
		if(deleteDimGroups.size() == 0){
			return result;
		}
		// Dimensions used to find the none members.
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(templateConfig.getDatasetId());
		// None members come from the first column's and the first row's members only.
		Map<String, String> afterAddDimMembers = instance.getDefaultAddDimMembers(dimensionList, hideDimMembers,
				colDimMembers.values().iterator().next(), deleteDimGroups.get(0));
		// Every row is crossed with every column.
		for(Map<String, String> deleteDimGroup:deleteDimGroups){
			colDimMembers.forEach((key, value) -> {
				// Only editable columns not pulled from the model get an entry.
				if(enableEditCols.contains(key) && !pullFromModelCols.contains(key)){
					OlapDataEntry olapDataEntry = new OlapDataEntry();
					Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
					dimGroup.putAll(deleteDimGroup);
					dimGroup.putAll(value);
					dimGroup.putAll(afterAddDimMembers);
					olapDataEntry.setDimMemMap(dimGroup);
					// A null value marks the cell to be cleared when saved.
					olapDataEntry.setValue(null);
					result.add(olapDataEntry);
				}
			});
		}
		return result;
	}
}
