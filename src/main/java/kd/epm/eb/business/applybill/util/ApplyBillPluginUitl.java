/*
 * Builds the column configuration used by apply-bill entry grids, and reverses approval
 * adjustments both in the entry tables and in the OLAP cube. Template objects pass through
 * buildTempConfig and createMainEntryConfig to become EntryTemplateConfig objects. Every later
 * step reads those objects for column indexes, row dimension numbers and editable keys.
 * rollbackBillData merges adjustment records into per-row deltas with mergeAdjustRecord, deletes
 * or updates rows with batched SQL, and then hands the deltas to saveAuditBillOlapData. That
 * method picks target cells with selectRowDimMembInfo, queries current OLAP values, adds
 * detail-row changes and spreads non-detail changes over matching detail rows by weight before
 * saving. The remaining helpers resolve report schemes from bill numbers and read dimension
 * relation tables.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimensionRelation;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowDimMembInfo;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.ColumnStyle;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Every member is static and the only class-level state is the logger, so calls share nothing
 * except what callers pass in and the caches behind the service helpers.
 */
public class ApplyBillPluginUitl {

    /**
     * Used by saveAuditBillOlapData to log, as JSON, the queried OLAP values, the adjusted records
     * and the entries about to be saved.
     */
    private static Log log = LogFactory.getLog(ApplyBillPluginUitl.class);

    /**
     * Looks up the template's statistics dimension configuration by its id and delegates to the
     * full builder; callers that already hold that set can call the other overload and skip the
     * extra service call.
     */
    public static EntryTemplateConfig createMainEntryConfig(DynamicObject template,
                                                            List<BaseColumn> main_collect,
                                                             String table, IModelCacheHelper modelCacheHelper,
                                                             Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap,
                                                             Long datasetId,
                                                             Map<String, Map<String, String>> allDimValSetting)
    {
        Long templateId = (Long)template.getLong("id");
        Set<String> statisticsDimCfg = ApplyTemplateDimCfgService.getInstance().getStatisticsDimCfg(templateId);
        return createMainEntryConfig(template, main_collect, table, modelCacheHelper, colConfigMap, datasetId, allDimValSetting, statisticsDimCfg);
    }


    /**
     * Builds the main-entry EntryTemplateConfig. It copies the template's identity and unit,
     * derives the key sets (currency, rate, dimension, aggregate, editable, summary display and
     * detail columns) from the column list, and loads the hidden dimension members and business
     * ranges for the dataset.
     */
    public static EntryTemplateConfig createMainEntryConfig(DynamicObject template,
                                                            List<BaseColumn> main_collect,
                                                            String table, IModelCacheHelper modelCacheHelper,
                                                            Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap,
                                                            Long datasetId,
                                                            Map<String, Map<String, String>> allDimValSetting,
                                                            Collection<String> statisticsDimCfg) {
        Long modelId = modelCacheHelper.getModelobj().getId();
        Set<String> currencyColumnKeys = ApplyTemplateUtils.getCurrencyColumnKeys(main_collect, modelId);
        Set<String> rateColumnKeys = ApplyTemplateUtils.getRateColumnAndUpFormula(main_collect, modelId);

        List<String> dimKeyList = ApplyTemplateUtils.getDimKeyList(main_collect);
        List<String> rowDimNumList = ApplyTemplateUtils.getRowDimNumList(main_collect, modelCacheHelper);

        // Each key stays null when no column key starts with its prefix, and when several columns
        // match, the last one in column order wins. Because of the else-if, a key that matches the
        // detail prefix is never tested against the subtotal prefix.
        String checkBoxColKey = null;
        String subtotalKey = null;
        for(BaseColumn column : main_collect){
            if (column.getKey().startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)) {
                checkBoxColKey = column.getKey();
            }
            else if(column.getKey().startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS)){
                subtotalKey = column.getKey();
            }
        }

        // Any of these three maps may be missing from colConfigMap; the helper methods below treat
        // a null map as empty and return an empty set.
        Map<String, ColCfgPropEnum> colAggConfig = colConfigMap.get(ColCfgPropTypeEnum.AGGREGATE);
        Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);
        //获取汇总显示列配置
        Map<String, ColCfgPropEnum> colSummaryDisplayConfig = colConfigMap.get(ColCfgPropTypeEnum.SUMMARYDISPLAY);

        Set<String> summaryDisplayKeys = getSummaryDisplayKeysFromTempBaseConfig(main_collect, colSummaryDisplayConfig);
        Set<String> modifKeys = getModifKeysFromTempBaseConfig(main_collect, colConfig);
        Set<String> aggKeys = getAggKeysFromTempBaseConfig(main_collect, colAggConfig);

        Set<String> detailAtColumn = ApplyTemplateUtils.getDetailAtColumnKeys(main_collect, modelId);
        //EntryTemplateConfig 用于单据体数据查询 所构建的实体对象。
        EntryTemplateConfig mainEntrytemplateConfig = new EntryTemplateConfig();
        mainEntrytemplateConfig.setModelId(modelId);
        mainEntrytemplateConfig.setName(template.getString("name"));
        mainEntrytemplateConfig.setCurrencyColumnKeys(currencyColumnKeys);
        mainEntrytemplateConfig.setRateColumnKeys(rateColumnKeys);
        // 编号
        mainEntrytemplateConfig.setNumber(template.getString("number"));

        mainEntrytemplateConfig.setTemplateID((Long) template.getPkValue());
        mainEntrytemplateConfig.setEntryColumns(main_collect);
        mainEntrytemplateConfig.setEntryTable(table);
        // 存储 勾选框字段。
        mainEntrytemplateConfig.setBusPlanDetailKey(checkBoxColKey);

        mainEntrytemplateConfig.setSubtotalKey(subtotalKey);

        mainEntrytemplateConfig.setDimKeysList(dimKeyList);
        mainEntrytemplateConfig.setRowDimNums(rowDimNumList);
        // Column dimension numbers come from the template's cachedata_tag string rather than from
        // the column list, and so do the hidden dimension members further down.
        mainEntrytemplateConfig.setColDimNums(ApplyTemplateUtils.getColDimNums(template.getString("cachedata_tag")));
        // The same helper resolves both keys: the boolean selects the account column when true and
        // the organisation column when false.
        mainEntrytemplateConfig.setOrgColumnKey(ApplyTemplateUtils.getOrgOrAccountColumnKey(main_collect, dimKeyList, false));
        mainEntrytemplateConfig.setAccountColumnKey(ApplyTemplateUtils.getOrgOrAccountColumnKey(main_collect, dimKeyList, true));


        mainEntrytemplateConfig.setRefDimKeyMap(ApplyTemplateUtils.getRefDimKeyMap(main_collect));
        mainEntrytemplateConfig.setColumnIndex(ApplyTemplateUtils.getColumnIndexMap(main_collect));
        // The statistics dimension set is used only here, to choose which dimension columns go
        // into the not-tree key list.
        List<String> notTreeDimColumn = ApplyTemplateUtils.getNotTreeDimColumn(statisticsDimCfg,main_collect,modelCacheHelper);
        mainEntrytemplateConfig.setNotTreeDimKeys(notTreeDimColumn);


        mainEntrytemplateConfig.setAggKeys(aggKeys);
        mainEntrytemplateConfig.setSummaryDisplayKeys(summaryDisplayKeys);
        mainEntrytemplateConfig.setModifKeys(modifKeys);
        mainEntrytemplateConfig.setDetailAtColumn(detailAtColumn);
        //设置模板自身设置的单位
        String unit = template.getString("amountunit");
        // An empty or null amountunit falls back to "1"; the business-plan builder applies the
        // same default.
        mainEntrytemplateConfig.setUnit(StringUtils.isEmpty(unit) ? "1" :unit);

        //拿到隐藏维度
        Map<String, Long> HiddentDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemMap(template.getString("cachedata_tag"), datasetId, modelCacheHelper, allDimValSetting);
        mainEntrytemplateConfig.setHiddenDimMemMap(HiddentDimMemMap);

        mainEntrytemplateConfig.setDatasetId(datasetId);
        Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = ApplyTemplateUtils.getRowDimisionAutoUpdateColumnKeys(main_collect);
        mainEntrytemplateConfig.setRowDimisionAutoUpdateColumnKeys(rowDimisionAutoUpdateColumnKeys);

        // Business ranges are looked up by template, dataset and model together.
        List<ApplyTemplateBizRange> applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().getApplytemplateDimRange((Long) template.getPkValue(), datasetId, modelId);
        mainEntrytemplateConfig.setApplyTemplateBizRanges(applyTemplateBizRanges);

        return mainEntrytemplateConfig;
    }

    /**
     * Builds the EntryTemplateConfig for the business-plan sub entry. Unlike the main builder, it
     * takes the model id directly and applies no column edit or aggregate configuration. Instead
     * it records the summary columns, the combined-dimension, detail-id and tab keys, the columns
     * grouped by tab, and a nested hidden-member map built from the whole columnList rather than
     * from biz_collect alone.
     */
    public static EntryTemplateConfig createBizEntryConfig(DynamicObject template,
                                                            List<BaseColumn> biz_collect,
                                                            String table,
                                                            Long modelId,
                                                            Long datasetId,
                                                            IModelCacheHelper modelCacheHelper,
                                                            ColumnList columnList,
                                                            Map<String, Map<String, String>> allDimValSetting) {

        // As in the main builder, each key is null when no column matches its prefix, and the last
        // matching column wins.
        String detailKey = null;
        String combineDimensionKey = null;
        String bizplanTabKey = null;
        for(BaseColumn column : biz_collect){
            if (column.getKey().startsWith(ApplyTemplateUtils.FIELD_COMBINEDIMENSION)) {
                combineDimensionKey = column.getKey();
            }
            // 明细 子表 字段
            else if(column.getKey().startsWith(ApplyTemplateUtils.FIELD_DETAILID)){
                 detailKey = column.getKey();
            }
            else if(column.getKey().startsWith(ApplyTemplateUtils.FIELD_BIZPLAN_TABKEY)){
                bizplanTabKey = column.getKey();
            }
        }


        //BM字表 汇总列
        Map<String, String> biz_sumcollect = selectBizEntryAggKeys(biz_collect);

        Set<String> currencyColumnKeys = ApplyTemplateUtils.getCurrencyColumnKeys(biz_collect, modelId);
        Set<String> rateColumnKeys = ApplyTemplateUtils.getRateColumnAndUpFormula(biz_collect, modelId);

        List<String> dimKeyList = ApplyTemplateUtils.getDimKeyList(biz_collect);
        List<String> rowDimNumList = ApplyTemplateUtils.getRowDimNumList(biz_collect, modelCacheHelper);

        // Groups column keys by their business-plan tab key and keeps column order inside each
        // tab. Columns whose tab key is empty or null are left out of the map.
        Map<String, List<String>> bizplantabkeyfieldsMap = new HashMap<>(16);
        for (BaseColumn baseColumn : biz_collect) {
            String bizPlanTabKey = baseColumn.getBizPlanTabKey();
            if (StringUtils.isNotEmpty(bizPlanTabKey)) {
                bizplantabkeyfieldsMap.computeIfAbsent(bizPlanTabKey, s -> new ArrayList<>(16)).add(baseColumn.getKey());
            }
        }



        //EntryTemplateConfig 用于单据体数据查询 所构建的实体对象。
        EntryTemplateConfig bizEntrytemplateConfig = new EntryTemplateConfig();
        bizEntrytemplateConfig.setModelId(modelId);
        bizEntrytemplateConfig.setCurrencyColumnKeys(currencyColumnKeys);
        bizEntrytemplateConfig.setRateColumnKeys(rateColumnKeys);
        bizEntrytemplateConfig.setName(template.getString("name"));
        bizEntrytemplateConfig.setNumber(template.getString("number"));

        bizEntrytemplateConfig.setTemplateID((Long) template.getPkValue());
        bizEntrytemplateConfig.setEntryColumns(biz_collect);
        bizEntrytemplateConfig.setBizSumColumns(biz_sumcollect);

        // 存储 单据体分录 标识
        bizEntrytemplateConfig.setEntryTable(table);
        // 存储 组合维度字段。
        bizEntrytemplateConfig.setCombineDimensionKey(combineDimensionKey);
        bizEntrytemplateConfig.setBizDetailKey(detailKey);
        bizEntrytemplateConfig.setBizPlanTabKey(bizplanTabKey);

        bizEntrytemplateConfig.setDatasetId(datasetId);

        bizEntrytemplateConfig.setColumnIndex(ApplyTemplateUtils.getColumnIndexMap(biz_collect));
        //设置模板自身设置的单位
        String unit = template.getString("amountunit");
        bizEntrytemplateConfig.setUnit(StringUtils.isEmpty(unit) ? "1" :unit);

        Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = ApplyTemplateUtils.getRowDimisionAutoUpdateColumnKeys(biz_collect);
        bizEntrytemplateConfig.setRowDimisionAutoUpdateColumnKeys(rowDimisionAutoUpdateColumnKeys);

        bizEntrytemplateConfig.setDimKeysList(dimKeyList);
        bizEntrytemplateConfig.setRowDimNums(rowDimNumList);
        bizEntrytemplateConfig.setBizplanTabKeyFieldsMap(bizplantabkeyfieldsMap);

        //拿到隐藏维度
        Map<String, Map<String, Long>> bizPlanHiddenDimMemMap = BgApplyBillUtils.getInstance().getBizPlanHiddenDimMemMap(columnList,datasetId,modelCacheHelper,allDimValSetting);
        bizEntrytemplateConfig.setBizPlanHiddenDimMemMap(bizPlanHiddenDimMemMap);


        return bizEntrytemplateConfig;
    }

    /**
     * Collects summary columns. For measure, number, calculate, relation-value and dimension-data
     * columns whose isIssummary is true, it maps the column key to its Hcolumnkey. Columns of any
     * other type are ignored, and a repeated key keeps the last value written.
     */
    public static Map<String, String> selectBizEntryAggKeys(Collection<BaseColumn> biz_collect) {
        Map<String,String> biz_sumcollect = new HashMap<>(16);
        for(BaseColumn column : biz_collect){
            if(column instanceof MeasureColumn){
                MeasureColumn column1 = (MeasureColumn) column;
                if(column1.isIssummary()){
                    biz_sumcollect.put(column1.getKey(), column1.getHcolumnkey());
                }
            }
            else if(column instanceof NumberColumn){
                NumberColumn column1 = (NumberColumn) column;
                if(column1.isIssummary()){
                    biz_sumcollect.put(column1.getKey(), column1.getHcolumnkey());
                }
            }
            else if(column instanceof CalculateColumn){
                CalculateColumn column1 = (CalculateColumn) column;
                if(column1.isIssummary()){
                    biz_sumcollect.put(column1.getKey(), column1.getHcolumnkey());
                }
            }
            else if(column instanceof RelationValueColumn){
                RelationValueColumn column1 = (RelationValueColumn) column;
                if(column1.isIssummary()){
                    biz_sumcollect.put(column1.getKey(), column1.getHcolumnkey());
                }
            }
            else if(column instanceof DimensionDataColumn){
                DimensionDataColumn column1 = (DimensionDataColumn) column;
                if(column1.isIssummary()){
                    biz_sumcollect.put(column1.getKey(), column1.getHcolumnkey());
                }
            }
        }
        return biz_sumcollect;
    }


    /**
     * A key is editable when its configured state is WRITE and its field type is not
     * BaseDataField. A null config gives an empty set, and a column absent from the config is not
     * editable.
     */
    public static Set<String> getModifKeysFromTempBaseConfig(List<BaseColumn> main_collect, Map<String, ColCfgPropEnum> colConfig) {
        Set<String> modifKeys = new HashSet<>(16);
        if (colConfig != null) {
            main_collect.forEach(column -> {
                ColCfgPropEnum colConfigType = colConfig.get(column.getKey());
                if (ColCfgPropEnum.WRITE == colConfigType && column.getFieldtype() != FieldTypeEnum.BaseDataField) {
                    modifKeys.add(column.getKey());
                }
            });
        }

        return modifKeys;
    }


    /**
     * A key needs both the AGGREGATE setting and the NumberField type, so IntField columns never
     * enter this set even when configured to aggregate.
     */
    public static Set<String> getAggKeysFromTempBaseConfig(List<BaseColumn> main_collect, Map<String, ColCfgPropEnum> colAggConfig) {
        Set<String> aggKeys = new HashSet<>(16);
        if (colAggConfig != null) {
            main_collect.forEach(column -> {
                ColCfgPropEnum colConfigType = colAggConfig.get(column.getKey());
                if (ColCfgPropEnum.AGGREGATE == colConfigType && column.getFieldtype() == FieldTypeEnum.NumberField) {
                    aggKeys.add(column.getKey());
                }
            });
        }

        return aggKeys;
    }

    /**
     * Only the SUMMARYDISPLAY setting is checked; the field type plays no part.
     */
    public static Set<String> getSummaryDisplayKeysFromTempBaseConfig(List<BaseColumn> main_collect, Map<String, ColCfgPropEnum> colSummaryDisplayConfig) {
        Set<String> summaryDisplayKeys = new HashSet<>(16);
        if (colSummaryDisplayConfig != null) {
            main_collect.forEach(column -> {
                ColCfgPropEnum colConfigType = colSummaryDisplayConfig.get(column.getKey());
                if (ColCfgPropEnum.SUMMARYDISPLAY == colConfigType) {
                    summaryDisplayKeys.add(column.getKey());
                }
            });
        }

        return summaryDisplayKeys;
    }

    /**
     * 设置列的基础状态: 是否可编辑,是否可见
     * @param columnList 待设置的数据
     * @param colConfig 列状态
     */
    public static void setColumnBaseStatus(List<BaseColumn> columnList, Map<String, ColCfgPropEnum> colConfig) {
        // Only ever switches enable or visibility off, never on, so it can narrow what earlier
        // code allowed but not widen it. A null colConfig skips the configured states but the type
        // rules below still apply.
        columnList.forEach(column -> {
            if (colConfig != null) {
                ColCfgPropEnum colConfigType = colConfig.get(column.getKey());
                // READONLY only disables the column, while HIDE both hides and disables it.
                if (ColCfgPropEnum.READONLY == colConfigType) {
                    column.setEnable(false);
                } else if (ColCfgPropEnum.HIDE == colConfigType) {
                    column.setBaseVisible(false);
                    column.setEnable(false);
                }
            }
            // 添加额外控制 计算列/有计算公式的非下拉维度除外/有计算公式的数字列不可编辑
            if (StringUtils.equals(column.getType().getName(), ColumnEnum.Cal.getName())) {
                column.setEnable(false);
                ColumnStyle columnStyle = new ColumnStyle();
                columnStyle.setBackColor("#fff8e1");
                column.setStyle(columnStyle);
            } else if (StringUtils.equals(column.getType().getName(), ColumnEnum.DimensionData.getName())) {
                // The cast relies on a column with the DimensionData type name being a
                // DimensionDataColumn. Such a column is locked and highlighted only when its
                // formula switch is on and its formula is not empty.
                DimensionDataColumn col = (DimensionDataColumn) column;
                if (col.getOpenCalFormula() && StringUtils.isNotEmpty(col.getFormula())) {
                    column.setEnable(false);
                    ColumnStyle columnStyle = new ColumnStyle();
                    columnStyle.setBackColor("#fff8e1");
                    column.setStyle(columnStyle);
                }
            } else if (StringUtils.equals(column.getType().getName(), ColumnEnum.NumberC.getName())) {
                // Number columns that have a formula are locked, but unlike the two cases above
                // they keep their normal style.
                NumberColumn col = (NumberColumn) column;
                if (StringUtils.isNotEmpty(col.getFormula())) {
                    column.setEnable(false);
                }
            } else if (StringUtils.equals(column.getType().getName(), ColumnEnum.FixedValue.getName())) {
                column.setEnable(false);
            } else if(StringUtils.equals(column.getType().getName(), ColumnEnum.Measure.getName()) && column.getIspullfrommodel()){
                column.setEnable(false);
            }
        });
    }


    /**
     * 设置列的自定义状态,可见,固定列
     * @param columnList 待设置的数据
     * @param templateColumnsFormat 可控状态
     */
    public static void setColumnCustomStatus(List<BaseColumn> columnList,
                                             Map<Long, Map<String, FormatColumn>> templateColumnsFormat, Long templateId) {
        // Applies a saved layout for one template: columns marked invisible get customVisible set
        // to false, and frozen ones get freeze set to true. It never clears either flag, and it
        // does nothing when the format map or the template's entry in it is missing.
        columnList.forEach(column -> {
            if (templateColumnsFormat != null) {
                Map<String, FormatColumn> formatColumnMap = templateColumnsFormat.get(templateId);
                if (formatColumnMap != null) {
                	FormatColumn formatColumn = formatColumnMap.get(column.getKey());
                	if(formatColumn!=null) {
                		if (!formatColumn.isVisible()) {
                			column.setCustomVisible(false);
                		}
                		if (formatColumn.isFreeze()) {
                			column.setFreeze(true);
                		}
                	}
                	// A key containing "_text" also takes the settings of its base column, found
                	// by cutting off the last five characters, the length of "_text"; for example
                	// "org_text" looks up "org". Both entries can apply, and either one can hide
                	// or freeze the column.
                	if(column.getKey().contains("_text")) {
                		String key = column.getKey().substring(0,column.getKey().length()-5);
                		FormatColumn formatColumn2 = formatColumnMap.get(key);
                		if(formatColumn2!=null) {
                			if (!formatColumn2.isVisible()) {
                				column.setCustomVisible(false);
                			}
                			if (formatColumn2.isFreeze()) {
                				column.setFreeze(true);
                			}
                		}
                	}
                }
            }

        });
    }


    /**
     * 撤销单据数据
     */
    public static void rollbackBillData(String billNumber, SchemeAssignDimGroup schemeAssignDimGroup, Set<String> refBillNumbs, Long modelId
            , String billType, CentralAppShowInfo showInfo){
        // Reverses approval adjustments made under this bill and its referenced bills. Rows
        // created by this bill are deleted. Other rows have each adjusted column set back by the
        // merged delta, and the same deltas are written to the OLAP cube through
        // saveAuditBillOlapData. Column configuration is read with the approval form type
        // throughout.
        Set<Long> templateIds = showInfo.getTemplates();
        // 首先获取审批单据上面的可控数据
        Set<String> billNums = new HashSet<>(16);
        // Records for this bill and every referenced bill are fetched in one query; when none are
        // found there is nothing to undo and the method returns before any other work.
        billNums.addAll(refBillNumbs);
        billNums.add(billNumber);
        QFilter qFilter = new QFilter("approvebillno", "in", billNums);
        List<AppAdjustRecord> appAdjustRecords = ApproveRecordUtil.getInstance().getAppAdjustRecords(qFilter);
        if(appAdjustRecords.isEmpty()){
            return;
        }
        // 先获取所有的可变维度的值
        Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //设置审批数据
        FormTypeEnum billFormType = FormTypeEnum.APPROVE;
        // Audit trail configuration per template, with the inner map keyed by column key as the
        // OLAP helpers read it; it supplies the adjust, ratio and share members used when saving
        // OLAP data.
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(templateIds, billFormType);

        DBRoute route = new DBRoute("epm");
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        // 先去构建模板配置信息
         Map<Long, EntryTemplateConfig> allTempConfig = buildTempConfig(templateIds, billFormType, modelCacheHelper, varInfo);
         // 构建带模板id的map
        Map<String, EntryTemplateConfig> allTemplateConfig = new HashMap<>(allTempConfig.size());
        allTempConfig.forEach((tempId, config) ->{
            allTemplateConfig.put(tempId.toString(), config);
        });

         // 保存多个模板下 的各个行的全部可控数据 以及变更的数据
        Map<Long, Map<String, Map<String, Object>>> finalAdjustVals = mergeAdjustRecord(appAdjustRecords, allTempConfig);

        // 获取参与该单据的 下级全部数据。
        showInfo.setAccountSet(null);
        showInfo.setEntitySet(null);
        // Returns null unless the approval bill has a parent. getSubSourceData may also set
        // approval configs on showInfo, and the getAuditBillData call that follows reads that
        // changed showInfo.
        Map<Long, DetailMembBillData> subSourceData = getSubSourceData(modelCacheHelper, allTemplateConfig, billNumber,showInfo);

        Map<String, List<Object[]>> allData = applyBillUtils.getAuditBillData(showInfo, billNumber, allTemplateConfig,false);

        // One user id and one timestamp are shared by every row update in this run.
        Long userId = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());

        // Regroups the queried rows per template so each row can be found by its row key.
        Map<Long, DetailMembBillData> allSourceData = buildSourceData(allData, allTemplateConfig, modelCacheHelper);

        for(Map.Entry<Long, Map<String, Map<String, Object>>> adjustValEntry : finalAdjustVals.entrySet()){
            Long templateId = adjustValEntry.getKey();
            Map<String, Map<String, Object>> allRowAdjustData = adjustValEntry.getValue();
            EntryTemplateConfig templateConfig = allTempConfig.get(templateId);
            // This template's current rows; the loop expects allSourceData to hold an entry for
            // every template that has adjustments.
            DetailMembBillData sourceData = allSourceData.get(templateId);

            // 需要删除的行数据的rowId
            Set<Long> toDelRowIds = new HashSet<>(16);
            // 需要回退的行数据 记录当前行的logId和需要更新的数据
            Map<String, List<Object[]>> toUpVals = new HashMap<>(16);

            List<AuditRecordObj> recordObjs = new ArrayList<>(16);
            for(Map.Entry<String, Map<String, Object>> rowAdjustEntry : allRowAdjustData.entrySet()){
                String rowDimMembStr = rowAdjustEntry.getKey();
                // The row key built in mergeAdjustRecord must use the same format as the keys of
                // getDetailRowStatus, or the row is treated as deleted and skipped.
                RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembStr);
                if(rowDataStatus == null){
                    // 表明该数据已经被删除了，这里直接 忽略这条数据的操作。
                    continue;
                }
                Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                Long rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
                String refBillNum = ApplyBillAggHelper.getInstance().getBillNumberOnRow(rowData);


                Map<String, Object> rowAdjVals = rowAdjustEntry.getValue();


                AuditRecordObj recordObj = new AuditRecordObj();
                // Row member ids are read again from the current row and stored on the record for
                // the OLAP step.
                Map<String, Long> rowDimMembIds = applyBillUtils.getDimMembList(templateConfig.getDimKeysList(), templateConfig.selectColumnMapDimNum(),
                        rowData, templateConfig.getColumnIndex());
                recordObj.setRowDimGroup(rowDimMembIds);

                recordObj.setTemplateId(templateId);
                recordObj.setDataSetId(templateConfig.getDatasetId());

                // Each adjusted column becomes one change entry carrying the merged delta; the
                // detail flag comes from the row status and is the same for every entry of the
                // row.
                for(Map.Entry<String, Object> rowAdjValEntry : rowAdjVals.entrySet()){
                    AdjustRecordColInfo recordColInfo = new AdjustRecordColInfo();
                    recordColInfo.setKey(rowAdjValEntry.getKey());
                    recordColInfo.setAdjust(rowAdjValEntry.getValue());

                    recordObj.setDetail(rowDataStatus.isDetail());
                    recordObj.getChangeDataInfos().add(recordColInfo);
                }

                recordObjs.add(recordObj);
                //如果是审批生成的行记录，则需要删除。
                if(refBillNum.equals(billNumber)){
                    toDelRowIds.add(rowId);
                }
                else{
                    // 如果不是审批生成的数据则进行 修改后续金额
                    rollBackVal(rowData, templateConfig.getColumnIndex(), rowAdjVals);

                    // Updates are grouped by SQL text, so rows that change the same columns share
                    // one batch.
                    selectToUpdateVal(rowAdjVals, templateConfig.getEntryTable(), userId, now, rowId, toUpVals);
                }
            }

            // 删除行数据。
            if(! toDelRowIds.isEmpty()){
                // A single delete binds every row id as a parameter, one per placeholder produced
                // by getBatchParamsSql.
                StringBuilder sql = new StringBuilder();
                sql.append("delete from ").append(templateConfig.getEntryTable()).append(" where fentryid in (")
                        .append(SqlBatchUtils.getBatchParamsSql(toDelRowIds.size()))
                        .append(')');
                DB.execute(route, sql.toString(), toDelRowIds.toArray());
            }
            // 变更行数据值。
            if(! toUpVals.isEmpty()){
                // Each distinct statement text runs as one batch with all of its parameter arrays.
                for(Map.Entry<String, List<Object[]>> toUpVal : toUpVals.entrySet()){
                    DB.executeBatch(route, toUpVal.getKey(), toUpVal.getValue());
                }
            }
            // 保存quota数据
            if(subSourceData != null && subSourceData.size() > 0){
                sourceData = subSourceData.get(templateId);
            }
            // saveAuditBillOlapData reads refAuditTrail.values() as soon as any change qualifies,
            // so in that case the template needs an audit trail configuration entry.
            saveAuditBillOlapData(recordObjs, templateConfig, sourceData, modelCacheHelper, auditTrailAllCfg.get(templateId));
        }
    }


    /**
     * Builds main-entry configs for a set of templates. It loads the template objects from cache,
     * reads each column list, replaces variable dimensions using allDimValSetting, keeps columns
     * of category "h" as main columns and reads the column configuration for the given form type.
     * A template not returned by the cache load gets no entry.
     */
    public static Map<Long, EntryTemplateConfig> buildTempConfig(Set<Long> templateIds, FormTypeEnum formTypeEnumByBillType, IModelCacheHelper modelCacheHelper,
            Map<String, Map<String, String>> allDimValSetting) {
        Map<Long, EntryTemplateConfig> result = new HashMap<>(templateIds.size());
        // 先载入全部的模板信息
        Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(), "eb_applytemplate");
        templateObjs.forEach((tempId, tempObj) ->{
            Long templateId = (Long)tempId;
            Long datasetId = tempObj.getLong("dataset_id");
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(tempObj);
            // 处理可变维度
            ApplyTemplateUtils.changeVarOnColumn(columnList, datasetId, modelCacheHelper, allDimValSetting);
            List<BaseColumn> main_collect = columnList.getColumns().stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
            // 处理单元格数据。
            Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap = ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateId(templateId, formTypeEnumByBillType);

            // The main entry table name comes from the column list's entity info map under
            // "mainentryentity".
            EntryTemplateConfig mainEntryConfig = createMainEntryConfig(tempObj, main_collect,
                    columnList.getEntityinfomap().get("mainentryentity"), modelCacheHelper, colConfigMap, datasetId, allDimValSetting);
            result.put(templateId, mainEntryConfig);
        });
        return result;
    }
    /**
     * 将查询出来的分组数据转换一下。
     */
    public static Map<Long, DetailMembBillData> buildSourceData(Map<String, List<Object[]>> allData, Map<String, EntryTemplateConfig> allTempalteConfig,
                                                                 IModelCacheHelper modelCacheHelper){
        Map<Long, DetailMembBillData> result = new HashMap<>(allData.size());
        // 初始化 单位 。
        BigDecimal unitData = BigDecimal.ONE;
        for(Map.Entry<String, List<Object[]>> allRowData : allData.entrySet()){
            DetailMembBillData sourceData = new DetailMembBillData();
            // Each key of allData is expected to have a matching config in allTempalteConfig.
            EntryTemplateConfig templateConfig = allTempalteConfig.get(allRowData.getKey());
            long busModelid = templateConfig.getDatasetId();
            Long bizCtrlRangeId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(busModelid);
            // 先获取该业务模型的预测视图 视图id
            Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(bizCtrlRangeId);
            // 将全部的数据分组
            ApplyBillAggHelper.getInstance().initDetailDataGroup(sourceData, allRowData.getValue(), modelCacheHelper, viewIds,
                    unitData, templateConfig);
            result.put(templateConfig.getTemplateID(), sourceData);
        }
        return result;
    }
    /**
     * 将adjustVal进行还原，之后重新赋值给adjustVal
     */
    public static void rollBackVal(Object[] rowData, Map<String, Integer> columnIndex
            , Map<String, Object> rowAdjVals){
        rowAdjVals.forEach((columnKey, adjVal) ->{
            // Every key in rowAdjVals must exist in columnIndex, because the Integer is unboxed to
            // an int here.
            int index = columnIndex.get(columnKey);
            if(adjVal instanceof Integer){
                Integer nowVal = (Integer)rowData[index];
                if(nowVal == null){
                    nowVal = 0;
                }
                nowVal = nowVal + (Integer)adjVal;
                rowAdjVals.put(columnKey, nowVal);
            }
            else if(adjVal instanceof BigDecimal){
                BigDecimal nowVal = (BigDecimal)rowData[index];
                if(nowVal == null){
                    nowVal = BigDecimal.ZERO;
                }
                nowVal = nowVal.add((BigDecimal)adjVal);
                rowAdjVals.put(columnKey, nowVal);
            }
        });
    }

    /**
     * 合并调整记录里的单据调整数据
     */
    public static Map<Long, Map<String, Map<String, Object>>> mergeAdjustRecord(List<AppAdjustRecord> adjustRecords, Map<Long,
            EntryTemplateConfig> allTemplateConfig){
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        // 保存多个模板下 的各个行的全部可控数据 以及变更的数据
        Map<Long, Map<String, Map<String, Object>>> result = new HashMap<>(16);
        // 先去得到各个行需要撤销的 数据。
         StringBuilder sb = new StringBuilder();
        //按审批时间排序。
        adjustRecords.sort(Comparator.comparing(AppAdjustRecord::getApproveTime));
        adjustRecords.forEach(record -> {
            Long templateId = record.getTemplate();
            EntryTemplateConfig templateConfig = allTemplateConfig.get(templateId);
            if (templateConfig != null) {
                // 这里去获取对应的行的 合并调整数据。
                Map<String, Map<String, Object>> allRowAdjRecord = result.computeIfAbsent(templateId, k -> new HashMap<>(16));
                // 获取改记录的维度。
                Map<String, Long> dimMembs = record.getDimMemberMap();
                // 存储 各行的维度定位
                List<String> rowDimNums = templateConfig.getRowDimNums();
                // The builder is reused. The row key is the member ids of the template's row
                // dimensions in rowDimNums order, separated by commas, and a dimension missing
                // from the record adds "null"; for example, ids 11 and 22 give "11,22". At least
                // one row dimension is needed for deleteCharAt.
                sb.setLength(0);
                for (String dimNum : rowDimNums) {
                    sb.append(dimMembs.get(dimNum)).append(',');
                }
                // 去除最后的逗号
                sb.deleteCharAt(sb.length() - 1);
                // 合并该维度行的所有可控调整数据数据。
                Map<String, Object> changeVals = allRowAdjRecord.computeIfAbsent(sb.toString(), key -> new HashMap<>(16));
                Map<String, BaseColumn> baseColumnMap = templateConfig.selectColumnMap();
                record.getColDataInfos().forEach(adjVals -> {
                    // Both values are read as strings and parsed with formatInt or
                    // formatBigDecimal according to the field type.
                    String afterAdjust = (String) adjVals.getAfterAdjust();
                    String preAdjust = (String) adjVals.getPreAdjust();
                    BaseColumn column = baseColumnMap.get(adjVals.getKey());
                    FieldTypeEnum fieldtype = column.getFieldtype();
                    // Numeric columns accumulate "before minus after". Example: 100→120 and then
                    // 120→150 give 0-120+100 = -20, then -20-150+120 = -50, which takes 150 back
                    // to 100.
                    if (fieldtype == FieldTypeEnum.IntField) {
                        Integer val = (Integer) changeVals.computeIfAbsent(adjVals.getKey(), key -> 0);
                        val = val - applyBillUtils.formatInt(afterAdjust) + applyBillUtils.formatInt(preAdjust);
                        changeVals.put(adjVals.getKey(), val);
                    } else if (fieldtype == FieldTypeEnum.NumberField) {
                        BigDecimal val = (BigDecimal) changeVals.computeIfAbsent(adjVals.getKey(), key -> BigDecimal.ZERO);
                        val = val.subtract(applyBillUtils.formatBigDecimal(afterAdjust)).add(applyBillUtils.formatBigDecimal(preAdjust));
                        changeVals.put(adjVals.getKey(), val);
                    } else {
                        // Other columns keep the pre-adjust value of the first record seen; since
                        // the records are sorted by time, this restores the earliest value.
                        if(!changeVals.containsKey(adjVals.getKey())){
                            changeVals.put(adjVals.getKey(), preAdjust);
                        }
                    }
                });
            }
        });
        return result;
    }

    /**
     * Lists which columns were adjusted on each row, grouped by the entry key from
     * tempIdMapEntityKey instead of by template id, so templates sharing an entry key are merged.
     * Row keys use the same comma-joined member id format as mergeAdjustRecord, and record order
     * has no effect on the result.
     */
    public static Map<String, Map<String, Set<String>>> selectAdjustColumn(List<AppAdjustRecord> adjustRecords,
                                                                           Map<Long,
                                                                           EntryTemplateConfig> allTemplateConfig,
                                                                           Map<Long, String> tempIdMapEntityKey){
        // 保存多个模板下 的各个行被调整过的列数据
        Map<String, Map<String, Set<String>>> result = new HashMap<>(16);
        // 先去得到各个行需要撤销的 数据。
        StringBuilder sb = new StringBuilder();
        adjustRecords.forEach(record -> {
            Long templateId = record.getTemplate();
            EntryTemplateConfig templateConfig = allTemplateConfig.get(templateId);
            if (templateConfig != null) {
                String entryKey = tempIdMapEntityKey.get(templateId);
                // 这里去获取对应的行的 合并调整数据。
                Map<String, Set<String>> allRowAdjRecord = result.computeIfAbsent(entryKey, k -> new HashMap<>(16));
                // 获取改记录的维度。
                Map<String, Long> dimMembs = record.getDimMemberMap();
                // 存储 各行的维度定位
                List<String> rowDimNums = templateConfig.getRowDimNums();
                sb.setLength(0);
                for (String dimNum : rowDimNums) {
                    sb.append(dimMembs.get(dimNum)).append(',');
                }
                // 去除最后的逗号
                sb.deleteCharAt(sb.length() - 1);
                // 合并该维度行的所有可控调整数据数据。
                Set<String> adjustedColumn = allRowAdjRecord.computeIfAbsent(sb.toString(), key -> new HashSet<>(16));
                record.getColDataInfos().forEach(adjVals -> {
                    adjustedColumn.add(adjVals.getKey());
                });
            }
        });
        return result;
    }



    /**
     * Writes the ids of the row's non-null dimension members into the shared builder, separated by
     * commas, and returns the string. Null members are skipped rather than padded, so positions
     * shift: members 5, null and 7 give "5,7". The result is empty when every member is null.
     */
    public static String selectDimMembIdStr(StringBuilder sb, DynamicObject row, List<String> dimColumnKeys){
        sb.setLength(0);
        for(String dimColumnKey : dimColumnKeys){
            DynamicObject memb = row.getDynamicObject(dimColumnKey);
            if(memb != null){
                sb.append(memb.getString("id")).append(',');
            }
        }
        if(sb.length() > 0){
            // 去除最后的逗号
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Non-blended save with no bill type, so the authorised OLAP query and the default save call
     * are used.
     */
    public static void saveAuditBillOlapData(List<AuditRecordObj> auditRecordObjs,
                                             EntryTemplateConfig tempConfig,
                                             DetailMembBillData detailMembBillData,
                                             IModelCacheHelper modelCacheHelper,
                                             Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail){
        saveAuditBillOlapData(false,auditRecordObjs, tempConfig, detailMembBillData, modelCacheHelper, refAuditTrail, null);
    }

    /**
     * 根据现有olap数据更新新增行的调整记录。
     */
    public static void updateNewRowChangeRecord(List<AuditRecordObj> auditRecordObjs,
                                                EntryTemplateConfig tempConfig,
                                                IModelCacheHelper modelCacheHelper){
        if(auditRecordObjs == null || auditRecordObjs.isEmpty()){
            return;
        }
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        List<RowDimMembInfo> detailRecord = new ArrayList<>(16);
        Map<String, Set<String>> dimMembGroup = new HashMap<>(16);
        // 筛选出可变维度
        List<BaseColumn> measureCols = tempConfig.getEntryColumns().stream().filter(column -> (column instanceof MeasureColumn ||
                column instanceof DimensionDataColumn) &&
                (column.getFieldtype() == FieldTypeEnum.NumberField || column.getFieldtype() == FieldTypeEnum.IntField) &&
                tempConfig.getModifKeys().contains(column.getKey()))
                .collect(Collectors.toList());
        Map<String, BaseColumn> recordColumnMap = measureCols.stream().collect(Collectors.toMap(BaseColumn::getKey, c -> c));
        // 先筛选出来需要保存的 明细数据
        selectRowDimMembInfo(auditRecordObjs, tempConfig, modelCacheHelper,
                null, detailRecord, new HashMap<>(16), dimMembGroup, recordColumnMap.keySet(),new HashMap<>(16));
        // 获取所有可变维度值的列维度值。
        Map<String, Map<String, String>> allColDimMembers = applyBillUtils.getAllColDimMembers(measureCols,
                tempConfig.getDatasetId(), modelCacheHelper, true);
        allColDimMembers.values().forEach(colMembs -> {
            applyBillUtils.mergeMap(colMembs, dimMembGroup);
        });
        Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, tempConfig);
        applyBillUtils.mergeMap(hideDimMembers, dimMembGroup);
        Map<MembersKey, Object> olapData = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, modelCacheHelper.getModelobj().getId(), tempConfig.getDatasetId(),
                dimMembGroup, true, tempConfig.getTemplateID());
        // 获取该预算体系下的全部维度
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(tempConfig.getDatasetId());
        matchOlapData4AuditRecord(hideDimMembers, tempConfig.getRowDimNums(), detailRecord, auditRecordObjs,
                recordColumnMap,olapData, dimensionList, allColDimMembers,
                null, (membersKey, dimMemberNums, column, olapVal, adjustInfo) -> {
            // 对于已经现有的数值进行调整。
             if(olapVal != null){
                 Object addSubVal = adjustInfo.getAdjust();
                 if(column.getFieldtype() == FieldTypeEnum.NumberField){
                     adjustInfo.setPreAdjust(olapVal);
                     addSubVal = ((BigDecimal) addSubVal).subtract((BigDecimal) olapVal);
                     adjustInfo.setAdjust(addSubVal);
                 }
                 else if(column.getFieldtype() == FieldTypeEnum.IntField){
                     adjustInfo.setPreAdjust(olapVal);
                     addSubVal = ((Integer)addSubVal) - (Integer) olapVal;
                     adjustInfo.setAdjust(addSubVal);
                 }
             }
        });
    }

    /**
     * Writes adjustment records into the OLAP cube. Detail records add their change onto the
     * current cell value, and non-detail records are spread over the detail rows found for them in
     * detailMembBillData. With isBlended, a detail cell and a shared cell with the same key merge
     * into one entry. For the three reject bill types, queryOlapDataNotAuth and the save overload
     * with a false flag are used.
     */
    public static void saveAuditBillOlapData(boolean isBlended, List<AuditRecordObj> auditRecordObjs,
                                             EntryTemplateConfig tempConfig,
                                             DetailMembBillData detailMembBillData,
                                             IModelCacheHelper modelCacheHelper,
                                             Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail,  String byBillType){
        if(auditRecordObjs == null || auditRecordObjs.isEmpty()){
            return;
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        List<RowDimMembInfo> detailRecord = new ArrayList<>(16);

        // key为 第一层次的行号索引
        Map<Integer, List<Integer>> notDetailRecord = new HashMap<>(16);
        Map<String, Set<String>> dimMembGroup = new HashMap<>(16);
        // 筛选出 可变维度
        List<BaseColumn> measureCols = tempConfig.getEntryColumns().stream().filter(column -> (column instanceof MeasureColumn ||
                (column instanceof DimensionDataColumn && !((DimensionDataColumn) column).getOpenCalFormula())) &&
                tempConfig.getModifKeys().contains(column.getKey()))
                .collect(Collectors.toList());
        Map<String, BaseColumn> recordColumnMap = measureCols.stream().collect(Collectors.toMap(c -> c.getKey(), c -> c));
        // 保存多个明细数据的维度定位.
        Map<Integer, String[]> detailRowDimMembNums = new HashMap<>(16);
        // 先筛选出来需要保存的 明细数据
        selectRowDimMembInfo(auditRecordObjs, tempConfig, modelCacheHelper,
                detailMembBillData, detailRecord, notDetailRecord, dimMembGroup, recordColumnMap.keySet(), detailRowDimMembNums);
        if(notDetailRecord.isEmpty() && detailRecord.isEmpty()){
            // 这里表明 并没有找到调整数据
            return;
        }
        // 获取所有可变维度值的列维度值。
        Map<String, Map<String, String>> allColDimMembers = applyBillUtils.getAllColDimMembers(measureCols,tempConfig.getDatasetId(), modelCacheHelper, true);

        // Any audit trail member is removed from the column member maps. The members to query come
        // from the audit trail configuration below, and each cell's key has its proper member put
        // back by matchOlapData4AuditRecord or shareNotDetailSubData.
        allColDimMembers.values().forEach(membMap -> {
            //去除审计追踪维度
            membMap.remove(SysDimensionEnum.AuditTrail.getNumber());
        });

        allColDimMembers.values().forEach(colMembs -> {
            applyBillUtils.mergeMap(colMembs, dimMembGroup);
        });
        Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, tempConfig);
        applyBillUtils.mergeMap(hideDimMembers, dimMembGroup);
        // The adjust, ratio and share members of every configured column are queried together, so
        // a single OLAP read covers the values needed for adding, weighting and sharing. Empty
        // strings and null are removed so they are not sent as member numbers.
        Set<String> trailMembs = dimMembGroup.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), key-> new HashSet<>(16));
        refAuditTrail.values().forEach(membs ->{
            trailMembs.add(membs.getAdjustMembNum());
            trailMembs.add(membs.getRatioMembNum());
            trailMembs.add(membs.getShareMembNum());
        });
        trailMembs.remove("");
        trailMembs.remove(null);

        // 获取olapData
        Map<MembersKey, Object> olapData = new HashMap<>(16);
        // Reject bill types (see notRejectBill) take the second branch.
        if(!notRejectBill(byBillType)){
            olapData = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, modelId, tempConfig.getDatasetId(),
                    dimMembGroup, true, tempConfig.getTemplateID());
        }else {
            olapData = BgApplyBillUtils.getInstance().queryOlapDataNotAuth(modelCacheHelper, modelId, tempConfig.getDatasetId(),
                    dimMembGroup, true, tempConfig.getTemplateID());
        }
        log.info("saveAuditBillOlapData==>olapData={}", SerializationUtils.toJsonString(olapData));
        // 获取该预算体系下的全部维度
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(tempConfig.getDatasetId());
        List<String> rowDimNums = tempConfig.getRowDimNums();
        // 将明细数据的数据保存 ,将aritcalDataEntry保存起来，等计算上级数据的时候，就不用去再改数据库，
		Map<MembersKey, OlapDataEntry> detailOlapDataMap = null;
		if(isBlended) {
			//用于保存 明细区的数据信息
			detailOlapDataMap  = new HashMap<>(16);
		}
        List<OlapDataEntry> toSaveOlapData = addDetailChangeData(hideDimMembers,rowDimNums, detailRecord, auditRecordObjs,
    			recordColumnMap,olapData, dimensionList, allColDimMembers,
             refAuditTrail, detailOlapDataMap);


        // 将非明细数据 分摊到明细数据上面。
        Map<Integer, Map<String, Pair<OlapDataEntry, BigDecimal>>> notDetailOlapData = shareNotDetailSubData(recordColumnMap, notDetailRecord,
                auditRecordObjs, rowDimNums, allColDimMembers,
                olapData, dimensionList, hideDimMembers, detailRowDimMembNums, refAuditTrail, detailMembBillData, detailOlapDataMap);

        log.info("saveAuditBillOlapData==>adjustRecord={}", SerializationUtils.toJsonString(auditRecordObjs));

        // Detail entries not claimed by the sharing step are saved here.
        if(detailOlapDataMap != null){
            toSaveOlapData.addAll(detailOlapDataMap.values());
        }
        // 保存分摊的数据。
        notDetailOlapData.values().forEach(v -> {
            v.values().forEach(obj ->{
                toSaveOlapData.add(obj.p1);
            });
        });
        log.info("saveAuditBillOlapData==>toSaveOlapData={}", SerializationUtils.toJsonString(toSaveOlapData));

        if(!notRejectBill(byBillType)){
            BgApplyBillUtils.getInstance().saveOlapData(toSaveOlapData, tempConfig.getDatasetId(), UserUtils.getUserId(), modelCacheHelper,  tempConfig.getNumber());

        }else {
            BgApplyBillUtils.getInstance().saveOlapData(toSaveOlapData, tempConfig.getDatasetId(), UserUtils.getUserId(), modelCacheHelper,  false,  tempConfig.getNumber());

        }

    }

    /**
     * Returns true only for APPLYREJECT, REJECT and COLLECTREJECT; null and any other type give
     * false.
     */
    private static boolean notRejectBill(String byBillType) {
        if (byBillType == null) {
            return false;
        }
        return byBillType.equals(ApplyBillType.APPLYREJECT.getNumber()) || byBillType.equals(ApplyBillType.REJECT.getNumber())||byBillType.equals(ApplyBillType.COLLECTREJECT.getNumber());
    }

    /**
     * Pairs each dimension key column with the dimension number at the same position, keyed by
     * dimension number: keys [a, b] with numbers [Entity, Account] give {Entity=a, Account=b}.
     * dimNums must be at least as long as the column key list.
     */
    private static Map<String, String> getDimNumMapColumn(List<String> dimColunmkeys, List<String> dimNums){
        Map<String, String> result = new HashMap<>(dimColunmkeys.size());
        for(int i=0; i<dimColunmkeys.size(); i++){
            result.put(dimNums.get(i), dimColunmkeys.get(i));
        }
        return result;
    }

    /**
     * 找出需要进行 保存的行维度信息
     */
    private static void selectRowDimMembInfo(List<AuditRecordObj> auditRecordObjs,
                                             EntryTemplateConfig tempConfig, IModelCacheHelper modelCacheHelper,
                                             DetailMembBillData detailMembBillData, List<RowDimMembInfo> detailRecord,
                                             Map<Integer, List<Integer>> notDetailRecord,
                                             Map<String, Set<String>> dimMembGroup,
                                             Set<String> recordColumnKeys,
                                             Map<Integer, String[]> detailRowDimMembNums){
        // 存储维度编号对应的维度对象。
        Map<String, Dimension> dimensionCache = new HashMap<>(16);

        // Sorts records into detail and non-detail sets and collects every row member number per
        // dimension into dimMembGroup for the OLAP query. Only records with at least one change on
        // a key in recordColumnKeys take part. Non-detail records are kept only when bill data is
        // given; each maps its record index to the indexes of matching detail rows, whose member
        // numbers are cached in detailRowDimMembNums.
        Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
        Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
        List<String> dimKeysList = tempConfig.getDimKeysList();
        List<String> rowDimNums = tempConfig.getRowDimNums();

        Map<String, String> dimNumMapColumn = getDimNumMapColumn(dimKeysList, rowDimNums);
        // The index counts every record, skipped ones included, so stored indexes always match
        // positions in auditRecordObjs.
        int index = -1;

        // Reused across records; the seletDimMemb overload that fills it clears it on every call.
        Map<String, String> dimMembMap = new HashMap<>(16);
        Map<String, Long> dimViewMap = new HashMap<>(16);
        for(AuditRecordObj recordObj : auditRecordObjs){
            index ++;
            boolean hasRecordColumn = false;

            //校验当前调整记录中的的列，是否有可控的
            for (AdjustRecordColInfo record : recordObj.getChangeDataInfos()) {
                if (recordColumnKeys.contains(record.getKey())) {
                    hasRecordColumn = true;
                    break;
                }
            }
            if(hasRecordColumn){
                if(recordObj.isDetail()){
                    // 找出行记录定位的维度值。
                    String[] rowDimMembNums = seletDimMemb(recordObj, modelCacheHelper, dimViewMap, dimensionCache, rowDimNums);
                    for(int i=0; i<rowDimNums.size(); i++){
                        Set<String> membNums = dimMembGroup.computeIfAbsent(rowDimNums.get(i), key -> new HashSet<>(16));
                        membNums.add(rowDimMembNums[i]);
                    }
                    RowDimMembInfo info = new RowDimMembInfo(index, rowDimMembNums);
                    detailRecord.add(info);
                }
                else if(detailMembBillData != null){
                    // 找出行记录定位的维度值。
                    seletDimMemb(recordObj, dimMembMap, dimNumMapColumn, dimViewMap, modelCacheHelper, dimensionCache);
                    // Matching detail rows are found by member numbers keyed by column key.
                    List<Integer> detailRowIndex = ApplyBillAggHelper.getInstance().getDetailRowDataIndex(dimMembMap,
                            tempConfig.getDimKeysList(), tempConfig.getColumnIndex(), detailMembBillData);
                    // 将关联的行维度数据也加入到搜索条件中。
                    for(Integer rowIndex : detailRowIndex){
                        // 找出所有符合条件的详细维度数据。
                        if(detailRowDimMembNums.containsKey(rowIndex)){
                            // 这里表明 已经缓存过了，直接进行忽略。
                            continue;
                        }
                        Object[] row = detailMembBillData.getAllRowData().get(rowIndex);
                        String[] rowDimMembNums = seletDimMemb(row, dimKeysList, modelCacheHelper, dimViewMap, dimensionCache, columnMapDimNum, columnIndex);
                        for(int i=0; i<rowDimNums.size(); i++){
                            Set<String> membNums = dimMembGroup.computeIfAbsent(rowDimNums.get(i), key -> new HashSet<>(16));
                            membNums.add(rowDimMembNums[i]);
                        }
                        detailRowDimMembNums.put(rowIndex, rowDimMembNums);
                    }

                    notDetailRecord.put(index, detailRowIndex);
                }
            }
        }
    }

    /**
     * 匹配 调整记录中的数据
     */
    private static void matchOlapData4AuditRecord(Map<String, String> hideDimMembers,
                                       List<String> rowDimNums, List<RowDimMembInfo> detailRecord,
                                       List<AuditRecordObj> auditRecordObjs, Map<String, BaseColumn> recordColumnMap,
                                       Map<MembersKey, Object> olapData, List<Dimension> dimensionList,
                                       Map<String, Map<String, String>> allColDimMembers,
                                       Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail,
                                                  OlapDataConsumer olapDataConsumer){
        // Shared walk over detail records. For each recordable changed cell it builds the full
        // member map and passes the cell's key and current OLAP value (null when absent) to the
        // callback. Changes on columns outside recordColumnMap are skipped.
        for(RowDimMembInfo membInfo : detailRecord){
            int index = membInfo.getRowIndex();
            AuditRecordObj recordObj = auditRecordObjs.get(index);
            Map<String, String> rowDimMembNums = new HashMap<>(16);
            String[] membNums = membInfo.getDimMembNums();
            for(int i=0; i<rowDimNums.size(); i++){
                rowDimMembNums.put(rowDimNums.get(i), membNums[i]);
            }
            for(AdjustRecordColInfo adjustInfo : recordObj.getChangeDataInfos()){
                String columnKey = adjustInfo.getKey();
                BaseColumn column = recordColumnMap.get(columnKey);
                if(column == null){
                    // 这里表示 该值是一个不可变维度 忽略
                    continue;
                }
                Map<String, String> colDimMembs = allColDimMembers.get(columnKey);
                // The maps are applied in the order column, row, hidden, so on a clash a hidden
                // member wins over a row member, and a row member over a column member.
                Map<String, String> dimMembNums = new HashMap<>(16);
                dimMembNums.putAll(colDimMembs);
                dimMembNums.putAll(rowDimMembNums);
                dimMembNums.putAll(hideDimMembers);

                // With audit trail configuration, the adjust member is set only when it is not
                // empty; otherwise the key keeps whatever the earlier maps gave.
                if(refAuditTrail != null){
                    // 取审计追踪成员编码
                    ApplyTemplateAtAllCfgEntity auditTrailNums = refAuditTrail.get(columnKey);
                    if(auditTrailNums != null && StringUtils.isNotEmpty(auditTrailNums.getAdjustMembNum())){
                        dimMembNums.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNums.getAdjustMembNum());
                    }
                }

                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMembNums, dimensionList);
                // 对于调整数据存在单位转换的。因此 可基于olapdata来进行更改。
                // 获取olap存储的undo数据。
                Object olapVal = olapData.get(membersKey);
                olapDataConsumer.apply(membersKey, dimMembNums, column, olapVal, adjustInfo);
            }
        }
    }

    /**
     * 将明细行数据 组装进olapEntry中
     */
    private static List<OlapDataEntry> addDetailChangeData(Map<String, String> hideDimMembers,List<String> rowDimNums,
                                                           List<RowDimMembInfo> detailRecord,
                                                           List<AuditRecordObj> auditRecordObjs,
                                                           Map<String, BaseColumn> recordColumnMap,
                                                           Map<MembersKey, Object> olapData,
                                                           List<Dimension> dimensionList,
                                                           Map<String, Map<String, String>> allColDimMembers,
                                                           Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail,
			                                               		Map<MembersKey, OlapDataEntry> detailOlapDataMap){
        // Builds entries for detail cells: the new value is the current OLAP value plus the
        // change, or the change alone when the cell has no value; for example OLAP 100 with change
        // 20 gives 120. Non-numeric types take the change as it is.
        List<OlapDataEntry> toSaveOlapData = new ArrayList<>(16);
        matchOlapData4AuditRecord(hideDimMembers,rowDimNums, detailRecord,
                auditRecordObjs, recordColumnMap, olapData, dimensionList,
                allColDimMembers, refAuditTrail, (membersKey, dimMemberNums, column, olapVal, adjustInfo) -> {
                	Object addSubVal = adjustInfo.getAdjust();
                    OlapDataEntry olapDataEntry = new OlapDataEntry();
                    olapDataEntry.setDimMemMap(dimMemberNums);
                    if(column.getFieldtype() == FieldTypeEnum.NumberField){
                    	// Number values are rebuilt through toString, so any numeric type coming
                    	// from OLAP or from the record can be added.
                    	olapDataEntry.setValue(olapVal == null ? addSubVal : new BigDecimal(addSubVal.toString()).add(new BigDecimal(olapVal.toString())));
                    }
                    else if(column.getFieldtype() == FieldTypeEnum.IntField){
                        olapDataEntry.setValue(olapVal == null ? addSubVal : ((Integer)addSubVal) + (Integer) olapVal);
                    }
                    else {
                        olapDataEntry.setValue(addSubVal);
                    }
                    // In blended mode a later change on the same key replaces the earlier entry in
                    // the map; otherwise every change becomes its own list entry.
                    if(detailOlapDataMap != null) {
                    	detailOlapDataMap.put(membersKey,olapDataEntry);
                    }else {
                    	toSaveOlapData.add(olapDataEntry);
                    }
        });
        return toSaveOlapData;
    }

    // 将非明细数据放进去
    private static Map<Integer, Map<String, Pair<OlapDataEntry, BigDecimal>>> shareNotDetailSubData(
                                                                    Map<String, BaseColumn> recordColumnMap,
                                                                    Map<Integer, List<Integer>> notDetailRecord,
                                                                    List<AuditRecordObj> auditRecordObjs,
                                                                    List<String> rowDimNums,
                                                                   Map<String, Map<String, String>> allColDimMembers,
                                                                    Map<MembersKey, Object> olapData,
                                                                    List<Dimension> dimensionList,
                                                                    Map<String, String> hideDimMembers,
                                                                    Map<Integer, String[]> detailRowDimMembNums,
                                                                    Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail,
                                                                    DetailMembBillData detailMembBillData,
		                                                               Map<MembersKey, OlapDataEntry> detailOlapDataMap){

        // Spreads each non-detail change over its detail rows. The first pass creates, once per
        // detail row and column across all records, a pair of the entry at the share audit trail
        // member (starting from its current value) and a weight read from the ratio member, then
        // sums the weights per column. The second pass splits each change by weight. Because the
        // pairs persist across records, a row used by several records collects all their shares in
        // one entry.
        int recordColumnSize = recordColumnMap.size();
        // 各个明细数据 已落库的实际数据。
        Map<Integer, Map<String, Pair<OlapDataEntry, BigDecimal>>> toSaveData = new HashMap<>(16);
        for(Map.Entry< Integer, List<Integer>> entry : notDetailRecord.entrySet()){
            int recordIndex = entry.getKey();
            List<Integer> detailRowIndex = entry.getValue();
            AuditRecordObj recordObj = auditRecordObjs.get(recordIndex);
            List<AdjustRecordColInfo> changeDataInfos = recordObj.getChangeDataInfos();
            // 总分摊值
            Map<String, BigDecimal> totalVals = new HashMap<>(recordColumnSize);
            // 计算总值。
            for(Integer index : detailRowIndex) {
                Map<String, String> rowDimMembNums = new HashMap<>(16);
                String[] membNums = detailRowDimMembNums.get(index);
                for(int i=0; i<rowDimNums.size(); i++){
                    rowDimMembNums.put(rowDimNums.get(i), membNums[i]);
                }
                // Kept in toSaveData across all records, so a detail row reached again by a later
                // record reuses its entry and weight.
                Map<String, Pair<OlapDataEntry, BigDecimal>> changeVals = toSaveData.computeIfAbsent(index, key -> new HashMap<>(recordColumnSize));
                for (AdjustRecordColInfo adjustRecord : changeDataInfos) {
                    String columnKey = adjustRecord.getKey();
                    if (!recordColumnMap.containsKey(columnKey)) {
                        // 这里表示 该值是一个不可变维度 忽略
                        continue;
                    }
                    BigDecimal total = totalVals.computeIfAbsent(columnKey, key -> BigDecimal.ZERO);
                    Pair<OlapDataEntry, BigDecimal> changeValPair = changeVals.get(columnKey);
                    if(changeValPair == null){
                        Map<String, String> dimMembNums = new HashMap<>(16);
                        Map<String, String> colDimMembs = allColDimMembers.get(columnKey);

                        dimMembNums.putAll(colDimMembs);
                        dimMembNums.putAll(rowDimMembNums);
                        dimMembNums.putAll(hideDimMembers);

                        // Unlike the detail path, the share member is set whenever a configuration
                        // exists, even if that member is empty.
                        ApplyTemplateAtAllCfgEntity auditTrailNums = refAuditTrail.get(columnKey);
                        if(auditTrailNums != null){
                            // 取审计追踪成员编码
                            dimMembNums.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNums.getShareMembNum());
                        }
                        MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMembNums, dimensionList);

                        OlapDataEntry olapDataEntry;
                        // In blended mode, an entry already built by the detail step for the same
                        // key is taken out of that map and reused. Its value then gets the shares
                        // added on top, and it is saved only once, from here.
                        if(detailOlapDataMap == null || (olapDataEntry = detailOlapDataMap.remove(membersKey)) == null){
                            olapDataEntry = new OlapDataEntry();
                            // 对于调整数据存在单位转换的。因此 可基于olapdata来进行更改
                            BigDecimal shareVal = (BigDecimal) olapData.get(membersKey);
                            olapDataEntry.setDimMemMap(dimMembNums);
                            olapDataEntry.setValue(shareVal == null ? BigDecimal.ZERO : shareVal);
                        }

                        // The entry holds dimMembNums, so the ratio key is built on a copy to
                        // leave the entry's members unchanged.
                        Map<String, String> dimMembNumsNew = new HashMap<>(dimMembNums);
                        // 这里需要用到追溯金额。用来计算分摊值
                        if(auditTrailNums != null){
                            dimMembNumsNew.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNums.getRatioMembNum());
                        }
                        membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMembNumsNew, dimensionList);
                        Object data = olapData.get(membersKey);
                        BigDecimal applyVal = ConvertUtils.toDecimal(data);

                        // The weight is the absolute ratio value, or zero when missing, so a
                        // negative ratio still earns a positive share.
                        changeValPair = new Pair<>(olapDataEntry, applyVal == null ? BigDecimal.ZERO : applyVal.abs());
                        changeVals.put(columnKey, changeValPair);
                    }
                    total = total.add(changeValPair.p2);
                    totalVals.put(columnKey, total);
                }
            }
            // 计算总调整数据
            for (AdjustRecordColInfo adjustRecord : changeDataInfos) {
                String columnKey = adjustRecord.getKey();
                if (!recordColumnMap.containsKey(columnKey)) {
                    // 这里表示 该值是一个不可变维度 忽略
                    continue;
                }
                Object adjust = adjustRecord.getAdjust();
                BigDecimal changeSubVal = ConvertUtils.toDecimal(adjust);
                if(changeSubVal == null){
                    changeSubVal = BigDecimal.ZERO;
                }

                // 总数据的增量比率
                BigDecimal sumData = totalVals.get(columnKey) == null ? BigDecimal.ZERO : totalVals.get(columnKey);
                // 如果当前分摊比例为 空 则需要在最早的行的金额上面进行替换。
                if(sumData.compareTo(BigDecimal.ZERO) == 0){
                    int earliestRow = getEarliestRow(detailMembBillData.getAllRowData(), detailRowIndex);
                    if(earliestRow != -1){
                        // This pair exists because the first pass created one for every detail row
                        // of the record.
                        Pair<OlapDataEntry, BigDecimal> changeVals = toSaveData.get(earliestRow).get(columnKey);
                        BigDecimal newData = (BigDecimal)changeVals.p1.getValue();
                        if(newData == null){
                            newData = BigDecimal.ZERO;
                        }
                        changeVals.p1.setValue(newData.add(changeSubVal));
                    }
                    continue;
                }
                // 将所得值，按比例进行数据分摊。
                // 保存最后一个直接进行处理
                BigDecimal lastVal = changeSubVal.add(BigDecimal.ZERO);
                int lastIndex = detailRowIndex.size() - 1;
                for(int i=0; i <= lastIndex; i++){
                    Integer rowIndex = detailRowIndex.get(i);
                    BigDecimal shareData;
                    Pair<OlapDataEntry, BigDecimal> changeVals = toSaveData.get(rowIndex).get(columnKey);
                    if(i == lastIndex){
                        shareData = lastVal;
                    }
                    else {
                        // 保留两位小数，余数由最后一行承担
                        BigDecimal calcData = changeVals.p2;
                        // Each row except the last gets weight/total (ten decimals) times the
                        // change, rounded half-up to two decimals, and the last row takes the
                        // remainder, so the shares always add up to the change. Example: a change
                        // of 100 with weights 1, 1 and 1 gives 33.33, 33.33 and 33.34.
                        shareData = calcData.divide(sumData, 10, RoundingMode.HALF_UP).multiply(changeSubVal).setScale(2, RoundingMode.HALF_UP);
                        lastVal = lastVal.subtract(shareData);
                    }
                    BigDecimal newData = (BigDecimal)changeVals.p1.getValue();
                    if(newData == null){
                        newData = BigDecimal.ZERO;
                    }
                    changeVals.p1.setValue(newData.add(shareData));
                }
            }
        }
        return toSaveData;
    }

    /**
     * Returns the index, taken from rowIndexs, of the row with the earliest create time; ties keep
     * the first row seen, and an empty list gives -1.
     */
    public static int getEarliestRow(List<Object[]> allRowData, List<Integer> rowIndexs){
        int result = -1;
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        Timestamp earliestCreateTime = null;
        for(int index : rowIndexs ){
            Object[] rowData = allRowData.get(index);
            Timestamp createTime = billAggHelper.getCreateTime(rowData);
            if(earliestCreateTime == null || createTime.before(earliestCreateTime)){
                result = index;
                earliestCreateTime = createTime;
            }
        }
        return result;
    }

    /**
     * 找出维度成员值
     */
    private static String[] seletDimMemb(AuditRecordObj recordObj, IModelCacheHelper modelCacheHelper,
                                         Map<String, Long> dimViewMap, Map<String, Dimension> dimensionCache,
                                         List<String> rowDimNums){
        // Looks up the member number of each row dimension from the ids on the record, in
        // rowDimNums order, caching dimension objects by number. The array is sized by the
        // record's dimension group, so that group needs an entry for every row dimension.
        String[] result = new String[recordObj.getRowDimGroup().size()];
        int index = 0;
        for(String rowDimNum : rowDimNums){
            Dimension dimension = dimensionCache.computeIfAbsent(rowDimNum, key -> modelCacheHelper.getDimension(rowDimNum));
            Member member = dimension.getMember(dimViewMap.get(rowDimNum), recordObj.getRowDimGroup().get(rowDimNum));
            result[index] = member.getNumber();
            index ++;
        }
        return result;
    }

    /**
     * 找出维度成员值
     */
    private static String[] seletDimMemb(Object[] rowObjects, List<String> dimColumnKeys,
                                         IModelCacheHelper modelCacheHelper,
                                         Map<String, Long> dimViewMap, Map<String, Dimension> dimensionCache,
                                         Map<String, String> columnMapDimNum,
                                         Map<String, Integer> columnIndex){
        // Reads member ids from a raw row by column index and turns them into member numbers in
        // dimColumnKeys order. Callers index the result by rowDimNums position, which works when
        // the two lists are parallel, as getDimNumMapColumn also assumes.
        String[] result = new String[dimColumnKeys.size()];
        int index = 0;
        for(String dimColumnKey : dimColumnKeys){
            String dimNum = columnMapDimNum.get(dimColumnKey);
            Long membId = (Long)rowObjects[columnIndex.get(dimColumnKey)];
            Dimension dimension = dimensionCache.computeIfAbsent(dimNum, key -> modelCacheHelper.getDimension(dimNum));
            Member member = dimension.getMember(dimViewMap.get(dimNum), membId);
            result[index] = member.getNumber();
            index ++;
        }
        return result;
    }

    /**
     * 找出维度成员值
     */
    private static void seletDimMemb(AuditRecordObj recordObj, Map<String, String> dimMembNums,
                                     Map<String, String> dimNumMapColumn,
                                     Map<String, Long> dimViewMap, IModelCacheHelper modelCacheHelper,
                                     Map<String, Dimension> dimensionCache){
        // Refills the given map with member numbers keyed by column key, translating each
        // dimension number through dimNumMapColumn; a dimension with no column ends up under a
        // null key.
        dimMembNums.clear();
        for(Map.Entry<String, Long> dimMemb : recordObj.getRowDimGroup().entrySet()){
            String dimNum = dimMemb.getKey();
            Dimension dimension = dimensionCache.computeIfAbsent(dimNum, key -> modelCacheHelper.getDimension(dimNum));
            Member member = dimension.getMember(dimViewMap.get(dimNum), dimMemb.getValue());
            dimMembNums.put(dimNumMapColumn.get(dimNum), member.getNumber());
        }
    }


    /**
     * Builds one parameterised update per row: each changed column becomes "f"+key=?, followed by
     * fmodifier and fmodifydate, filtered by fentryid. The parameters follow the same order, so
     * the array needs size+3 slots. Rows whose maps iterate the same keys in the same order give
     * identical SQL and share a batch; keys amount and qty give "update t set
     * famount=?,fqty=?,fmodifier=?,fmodifydate=? where fentryid = ?".
     */
    public static void selectToUpdateVal(Map<String, Object> changedVal, String tableName,
                                         Long userId, Timestamp nowTime, Long rowId, Map<String, List<Object[]>> toUpdateVals){
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(tableName).append(" set ");
        Object[] paramVals = new Object[changedVal.size() + 3];
        int count = 0;
        for(Map.Entry<String, Object> valEntry : changedVal.entrySet()){
            sb.append('f').append(valEntry.getKey()).append("=?,");
            paramVals[count] = valEntry.getValue();
            count ++;
        }
        sb.append("fmodifier").append("=?,");
        sb.append("fmodifydate").append("=?");
        sb.append(" where fentryid = ?");
        paramVals[count ++] = userId;
        paramVals[count ++] = nowTime;
        paramVals[count ++] = rowId;

        String sql = sb.toString();
        List<Object[]> rowVals = toUpdateVals.computeIfAbsent(sql, k -> new ArrayList<>(16));
        rowVals.add(paramVals);
    }

    public static void changeValValue(Collection<BaseColumn> columns, Map<String, Map<String, String>> varInfo,
                                      IModelCacheHelper modelCacheHelper){
    }

    /**
     * Maps a bill type to where its scheme is stored and reads the scheme id. Audit and
     * audit-statistics types use the central approval bill's reportscheme, found by billno. Apply,
     * collect, statistics, view and the three reject types use eb_bgapplybill's applyscheme. SPLIT
     * uses eb_bgdecompose's bgapplyscheme. An empty bill number, an unmatched type or a missing
     * bill gives 0.
     */
    public static Long getReportSchemeByBill(String billNumber, String billType){
        Long schemeId = 0L;
        //获取业务模型,方案,年,版本,币种
        if(StringUtils.isNotEmpty(billNumber)){
            if(ApplyBillType.APPLYAUDIT.getNumber().equals(billType)
                || ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)
                    || ApplyBillType.COLLECTAUDITSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.AUDITSTATISTICS.getNumber().equals(billType)){
                schemeId = getReportSchemeByBill(billNumber, "reportscheme", "billno", "eb_centralappbill");
            }
            else if(ApplyBillType.APPLY.getNumber().equals(billType)
            || ApplyBillType.COLLECY.getNumber().equals(billType)
                || ApplyBillType.APPLYSTATISTICS.getNumber().equals(billType)
                || ApplyBillType.COLLECTSTATISTICS.getNumber().equals(billType)
                || ApplyBillType.COLLECTVIEWSTATISTICS.getNumber().equals(billType)
            || ApplyBillType.COLLECYVIEW.getNumber().equals(billType)){
                schemeId = getReportSchemeByBill(billNumber, "applyscheme", "billnumber", "eb_bgapplybill");
            }
            else if(ApplyBillType.SPLIT.getNumber().equals(billType)){
                schemeId = getReportSchemeByBill(billNumber, "bgapplyscheme", "billnumber", "eb_bgdecompose");
            }
            else if(ApplyBillType.REJECT.getNumber().equals(billType)
                    || ApplyBillType.APPLYREJECT.getNumber().equals(billType)
                    || ApplyBillType.COLLECTREJECT.getNumber().equals(billType)){
                schemeId = getReportSchemeByBill(billNumber, "applyscheme", "billnumber", "eb_bgapplybill");
            }
        }
        return schemeId;
    }


    /**
     * Loads only the scheme property from cache and returns its id, or 0 when the bill or its
     * scheme is absent.
     */
    private static Long getReportSchemeByBill(String billNumber, String propKey,
                                              String numbKey, String entryKey) {
        QFilter numberFilter = new QFilter(numbKey, "=", billNumber);
        DynamicObject billObj = BusinessDataServiceHelper.loadSingleFromCache(entryKey, propKey, new QFilter[]{numberFilter});
        if(billObj != null){
            DynamicObject schemeObj = billObj.getDynamicObject(propKey);
            if(schemeObj != null){
                return schemeObj.getLong("id");
            }
        }
        return 0L;
    }


    /**
     * Like getReportSchemeByBill, but returns model, scheme, year, version and data type together,
     * and AUDIT is also accepted here. For reject types it reads the apply bill's srcbillnumber
     * and resolves that bill as AUDIT. Unmatched input gives an empty group.
     */
    public static SchemeAssignDimGroup getReportSchemeAssignDimGroupByBill(String billNumber, String billType){
        SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup();
        //获取业务模型,方案,年,版本,币种
        if(StringUtils.isNotEmpty(billNumber)){
            if(ApplyBillType.APPLYAUDIT.getNumber().equals(billType)
                    || ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)
                    || ApplyBillType.COLLECTAUDITSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.AUDITSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.AUDIT.getNumber().equals(billType)){
                schemeAssignDimGroup = getReportSchemeAssignDimGroupByBill(billNumber, "reportscheme", "billno", "eb_centralappbill");
            }
            else if(ApplyBillType.APPLY.getNumber().equals(billType)
                    || ApplyBillType.COLLECY.getNumber().equals(billType)
                    || ApplyBillType.APPLYSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECTSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECTVIEWSTATISTICS.getNumber().equals(billType)
                    || ApplyBillType.COLLECYVIEW.getNumber().equals(billType)){
                schemeAssignDimGroup = getReportSchemeAssignDimGroupByBill(billNumber, "applyscheme", "billnumber", "eb_bgapplybill");
            }
            else if(ApplyBillType.SPLIT.getNumber().equals(billType)){
                schemeAssignDimGroup = getReportSchemeAssignDimGroupByBill(billNumber, "bgapplyscheme", "billnumber", "eb_bgdecompose");
            }
            else if(ApplyBillType.REJECT.getNumber().equals(billType)
                    || ApplyBillType.APPLYREJECT.getNumber().equals(billType)
                    || ApplyBillType.COLLECTREJECT.getNumber().equals(billType)){
                DynamicObject billObj = QueryServiceHelper.queryOne("eb_bgapplybill", "srcbillnumber", new QFilter[]{new QFilter("billnumber", "=", billNumber)});
                if(billObj != null){
                    schemeAssignDimGroup = getReportSchemeAssignDimGroupByBill(billObj.getString("srcbillnumber"), ApplyBillType.AUDIT.getNumber());
                }
            }
        }
        return schemeAssignDimGroup;
    }



    /**
     * One query reads the scheme and the other four fields; when no bill matches, an empty group
     * is returned.
     */
    private static SchemeAssignDimGroup getReportSchemeAssignDimGroupByBill(String billNumber, String schemePropKey,
                                              String numbKey, String entryKey) {
        QFilter numberFilter = new QFilter(numbKey, "=", billNumber);
        DynamicObject billObj = QueryServiceHelper.queryOne(entryKey,
                schemePropKey + ",year,version,datatype,model", new QFilter[]{numberFilter});
        if(billObj != null){
        	 return new SchemeAssignDimGroup(billObj.getLong("model"), billObj.getLong(schemePropKey),
                     billObj.getLong("year"), billObj.getLong("version"), billObj.getLong("datatype"));
        }
        return new SchemeAssignDimGroup();
    }

    /**
     * 找出非空的来源字段
     */
    public static List<String> getMatchSourceKeys(List<String> sourceKeys, int rowIndex, IDataModel model){
        List<String> matchFields = new ArrayList<>(16);
        List<String> tempFileds = new ArrayList<>(16);
        for(String key : sourceKeys){
            if (key.contains("|")) {
                String[] arrs = key.split("\\|");
                tempFileds.addAll(Arrays.asList(arrs));
            } else {
                tempFileds.add(key);
            }
        }
        if(!tempFileds.isEmpty()){
            for(String tempFiled : tempFileds){
                DynamicObject dynamicObject = (DynamicObject) model.getValue(tempFiled, rowIndex);
                Long id = (dynamicObject == null ? 0L : dynamicObject.getLong("id"));
                if(id != 0L){
                    matchFields.add(tempFiled);
                }
            }
        }
        return matchFields.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 递归求多个数组的笛卡尔乘积
     */
    public static void arrangeCombine(List<List<Long>> arrays, List<Long> tempRes, int depth, List<List<Long>> results) {
        // 对给定的多个数组求笛卡尔乘积
        // 递归截止条件
        if (depth == arrays.size()) {
            // tempRes keeps changing as the recursion goes on, so a copy is stored.
            results.add(new ArrayList<>(tempRes));
            return;
        }

        List<Long> currentArray = arrays.get(depth);
        for (int i = 0; i < currentArray.size(); i++) {
            tempRes.add(currentArray.get(i));
            arrangeCombine(arrays, tempRes, depth + 1, results);
            // Removes the element just added, so tempRes again holds exactly depth elements for
            // the next choice.
            tempRes.remove(tempRes.size() - 1);
        }
    }


    /**
     * For each row dimension column, reads its relation schemes, keeps only the relations with the
     * most dimensions, and loads their enabled member relation rows (status "1"). Each row becomes
     * a map from dimension number to the value of its "dimension"+seq field, collected under a key
     * made of the relation's dimension numbers joined by "!". Collections.max throws
     * NoSuchElementException when no scheme loads.
     */
    public static Map<String, List<Map<String, String>>> getRowMemberByFilterDimensionScheme(List<BaseColumn> enableSchemeRowDims) {
        Map<String, List<Map<String, String>>> result = new HashMap<>(16);
        for (BaseColumn rowDimColumn : enableSchemeRowDims) {
            if (rowDimColumn instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) rowDimColumn;
                List<Long> dimensionRelationSchemas = rowDimensionColumn.getDimensionRelationSchemas();
                QFilter qSchemaFilter = new QFilter("id", "in", dimensionRelationSchemas);
                Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("epm_dimensionrelation", "id,entryentity.seq,entryentity.dimension", new QFilter[]{qSchemaFilter});
                Collection<DynamicObject> values = schemes.values();
                Map<Long, Integer> relatonIdMapDimSize = new HashMap<>(16);
                Map<Long, Map<String, String>> relationIdMapMap = new HashMap<>(16);
                for (DynamicObject value : values) {
                    Long relationId = value.getLong("id");
                    DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
                    relatonIdMapDimSize.put(relationId, entryentity.size());
                    for (DynamicObject entry : entryentity) {
                        String seq = entry.getString("seq");
                        String dimNumber = entry.getString("dimension.number");
                        String field = "dimension" + seq;
                        // LinkedHashMap keeps the entry order, so the joined key and the field
                        // lookups follow the relation's own dimension order.
                        Map<String, String> stringStringMap = relationIdMapMap.computeIfAbsent(relationId, s -> new LinkedHashMap<>(16));
                        stringStringMap.put(dimNumber, field);
                    }

                }
                // Example: relations with 2, 3 and 3 dimensions keep the two that have 3.
                Integer max = Collections.max(new ArrayList<>(relatonIdMapDimSize.values()));

                List<Long> relationIds = new ArrayList<>(16);
                for (Map.Entry<Long, Integer> map : relatonIdMapDimSize.entrySet()) {
                    Integer value = map.getValue();
                    Long key = map.getKey();
                    if (Objects.equals(value, max)) {
                        relationIds.add(key);
                    }
                }

                QFilter qFilter2 = new QFilter("relationid", "in", relationIds);
                qFilter2.and(new QFilter("status", "=", "1"));
                Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation", "relationid,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6", new QFilter[]{qFilter2});
                Map<Long, List<DynamicObject>> relationIdMapDatas = new HashMap<>(16);
                for (DynamicObject value : querys.values()) {
                    long relationid = value.getLong("relationid.id");
                    List<DynamicObject> dynamicObjects = relationIdMapDatas.computeIfAbsent(relationid, s -> new ArrayList<>(16));
                    dynamicObjects.add(value);
                }

                for (Long relationId : relationIds) {
                    List<DynamicObject> dynamicObjects = relationIdMapDatas.getOrDefault(relationId, Collections.emptyList());
                    Map<String, String> stringStringMap = relationIdMapMap.get(relationId);
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        String keyj = String.join("!", stringStringMap.keySet());
                        Map<String, String> map = new HashMap<>(16);
                        for (Map.Entry<String, String> stringStringEntry : stringStringMap.entrySet()) {
                            String dimNumber = stringStringEntry.getKey();
                            String field = stringStringEntry.getValue();
                            map.put(dimNumber, dynamicObject.getString(field));
                        }
                        List<Map<String, String>> strings = result.computeIfAbsent(keyj, s -> new ArrayList<>(16));
                        strings.add(map);
                    }
                }

            }

        }
        return result;
    }

    /**
     * For each row dimension column with relations enabled and at least one scheme, builds an
     * ApplyTemplateDimensionRelation that maps each relation id to a map from joined source values
     * to target values. In each rule row, the field of the column's own dimension is the target,
     * read as a long (0 if the relation lacks that dimension); every other field is a source.
     * Returns an empty map when no column qualifies.
     */
    public static Map<String, ApplyTemplateDimensionRelation> getTargetKeyMapApplyTemplateDimensionRelations(List<BaseColumn> allColumns) {
        Map<String, ApplyTemplateDimensionRelation> mapResult = new HashMap<>(16);
        List<BaseColumn> enableSchemeRowDims = allColumns.stream().filter(s -> {
            if (s instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn1 = (RowDimensionColumn) s;
                if (rowDimensionColumn1.getEnableDimensionRelation() && !rowDimensionColumn1.getDimensionRelationSchemas().isEmpty()) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        if (enableSchemeRowDims.isEmpty()) {
            return mapResult;
        }


        for (BaseColumn rowDimColumn : enableSchemeRowDims) {
            if (rowDimColumn instanceof RowDimensionColumn) {
                ApplyTemplateDimensionRelation result = new ApplyTemplateDimensionRelation();
                result.setRelationDimColumn(rowDimColumn);
                mapResult.put(rowDimColumn.getKey(), result);
                Map<Long, Map<String, Set<Long>>> relationIdMapSourceIdjoinMapTargetIds = new HashMap<>(16);
                //放入RelationIdMapSourceIdjoinMapTargetIds
                result.setRelationIdMapSourceIdjoinMapTargetIds(relationIdMapSourceIdjoinMapTargetIds);
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) rowDimColumn;
                List<Long> dimensionRelationSchemas = rowDimensionColumn.getDimensionRelationSchemas();
                QFilter qSchemaFilter = new QFilter("id", "in", dimensionRelationSchemas);
                Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("epm_dimensionrelation", "id,entryentity.seq,entryentity.dimension", new QFilter[]{qSchemaFilter});
                Collection<DynamicObject> values = schemes.values();
                Map<Long, Integer> relatonIdMapDimSize = new HashMap<>(16);
                Map<Long, Map<String, String>> relationIdMapMap = new HashMap<>(16);
                //查询关联关系引用的维度
                for (DynamicObject value : values) {
                    Long relationId = value.getLong("id");
                    DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
                    relatonIdMapDimSize.put(relationId, entryentity.size());
                    for (DynamicObject entry : entryentity) {
                        String seq = entry.getString("seq");
                        String dimNumber = entry.getString("dimension.number");
                        String field = "dimension" + seq;
                        Map<String, String> stringStringMap = relationIdMapMap.computeIfAbsent(relationId, s -> new LinkedHashMap<>(16));
                        stringStringMap.put(dimNumber, field);
                    }

                }
                Integer max = Collections.max(new ArrayList<>(relatonIdMapDimSize.values()));

                List<Long> relationIds = new ArrayList<>(16);
                for (Map.Entry<Long, Integer> map : relatonIdMapDimSize.entrySet()) {
                    Integer value = map.getValue();
                    Long key = map.getKey();
                    if (Objects.equals(value, max)) {
                        relationIds.add(key);
                    }
                }

                QFilter qFilter2 = new QFilter("relationid", "in", relationIds);
                qFilter2.and(new QFilter("status", "=", "1"));
                Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation", "relationid,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6", new QFilter[]{qFilter2});
                Map<Long, List<DynamicObject>> relationIdMapDatas = new HashMap<>(16);
                for (DynamicObject value : querys.values()) {
                    long relationid = value.getLong("relationid.id");
                    List<DynamicObject> dynamicObjects = relationIdMapDatas.computeIfAbsent(relationid, s -> new ArrayList<>(16));
                    dynamicObjects.add(value);
                }
                Map<Long, List<String>> relationIdMapsourceDimNumbersMap = new HashMap<>(16);

                for (Long relationId : relationIds) {
                    List<DynamicObject> dynamicObjects = relationIdMapDatas.getOrDefault(relationId, Collections.emptyList());
                    Map<String, String> stringStringMap = relationIdMapMap.get(relationId);
                    List<String> fieldv = new ArrayList<>(16);
                    //放入relationIdMapSourceIdjoinMapTargetIds
                    Map<String, Set<Long>> sourceMapTargetIds = new LinkedHashMap<>();

                    // The map is registered before it is filled and then filled in place.
                    relationIdMapSourceIdjoinMapTargetIds.put(relationId, sourceMapTargetIds);
                    //RelationIdMapsourceDimNumbersMap
                    result.setRelationIdMapsourceDimNumbersMap(relationIdMapsourceDimNumbersMap);
                    List<String> sourceDimNumbers = new ArrayList<>(16);
                    relationIdMapsourceDimNumbersMap.put(relationId, sourceDimNumbers);
                    // 先保存规则表里的数据
                    int i = 0;
                    for (DynamicObject dynamicObject : dynamicObjects) {

                        fieldv.clear();
                        String keyj = String.join("!", stringStringMap.keySet());
                        Long targetId = 0L;
                        for (Map.Entry<String, String> stringStringEntry : stringStringMap.entrySet()) {
                            String dimNumber = stringStringEntry.getKey();
                            String field = stringStringEntry.getValue();
                            if (dimNumber.equals(rowDimensionColumn.getDimNumber())) {
                                targetId = dynamicObject.getLong(field);//目标维度id
                            } else {
                                // Source dimension numbers are recorded from the first rule row
                                // only, in the same order as the joined values.
                                if (i == 0) {
                                    sourceDimNumbers.add(dimNumber);//来源维度
                                }
                                fieldv.add(dynamicObject.getString(field));//来源成员
                            }

                        }
                        // Example: source values "11" and "12" with target 31 give "11_12" → {31};
                        // another row with the same sources adds its target to that same set.
                        String sourceStr = String.join("_", fieldv);//来源成员_拼起来
                        Set<Long> targetIds = sourceMapTargetIds.computeIfAbsent(sourceStr, s -> new HashSet<>(16));
                        targetIds.add(targetId); // 可以进行重复的数据加入。
                        i++;
                    }
                }
            }
        }

        return mapResult;
    }

    /**
     * 获取下级的数据
     */
    private static Map<Long, DetailMembBillData> getSubSourceData(IModelCacheHelper modelCacheHelper, Map<String, EntryTemplateConfig> allTemplateConfig, String billNumber, CentralAppShowInfo showInfo) {
        Map<Long, DetailMembBillData> subSourceData = null;
        ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("billno", "=", billNumber));
        if (approveBill != null) {
            Long parentId = approveBill.getParentId();
            if (IDUtils.isNotNull(parentId)) {
                showInfo.setApproveBillConfigs(approveBill.getApproveconfig());
                //获取下级单据数据
                Map<String, List<Object[]>> subData = BgApplyBillUtils.getInstance().getAuditBillDataNew(showInfo, billNumber, allTemplateConfig, false, false);
                subSourceData = buildSourceData(subData, allTemplateConfig, modelCacheHelper);
            }
        }
        return subSourceData;
    }

    /**
     * Callback invoked for each matched cell with its key, member map, column, current OLAP value
     * (null when absent) and change info; an implementation may change the change info or collect
     * an entry.
     */
    private interface OlapDataConsumer {
        void apply(MembersKey membersKey, Map<String, String> dimMemberNums, BaseColumn column, Object olapVal, AdjustRecordColInfo adjustInfo);
    }

}
