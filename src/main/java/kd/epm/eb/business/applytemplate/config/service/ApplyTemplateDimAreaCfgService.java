/*
 * Stateless helper for apply-template configuration: it fills dimension configs and column data
 * maps with default members, lines a flex-dimension layout up with a dataset's current dimensions,
 * builds default main-form columns with unique keys, and checks for or deletes a template's stored
 * settings. Callers share one instance and pass the model cache helper or model id in. Column
 * building threads one caller-owned key set through every key it makes, so keys stay unique across
 * all columns built with that set. Deletion removes three setting records and drops the physical
 * table named in one of them.
 */
package kd.epm.eb.business.applytemplate.config.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applyTemplate.helper.TableHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.ShowOptionEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ApplyTemplateConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Exposed only through getInstance; the class has no instance fields, so calls share no state.
 */
public class ApplyTemplateDimAreaCfgService implements ApplyTemplateConstant {

    private static final ApplyTemplateDimAreaCfgService instance = new ApplyTemplateDimAreaCfgService();

    public static ApplyTemplateDimAreaCfgService getInstance(){
        return instance;
    }

    /**
     * Strips one character from each end of the whole text, splits on commas and strips one
     * character from each end of every piece, so the text [\"a\",\"b\"] gives a and b; text or a
     * piece shorter than two characters throws StringIndexOutOfBoundsException, and commas inside
     * a piece split it too.
     */
    public String[] translateMessage(String text){
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Looks each default member up in view 0 by a fixed member number per preset dimension; a
     * non-preset dimension uses its own none-member number, and a preset dimension not listed here
     * gets no member, leaving the target unchanged.
     */
    public void setDefaultMember(Object object, Dimension dimension){
        Member member = null;
        String dimNumber = dimension.getNumber();
        if ("Currency".equals(dimNumber)) {
            member = dimension.getMember(0L,"CNY");
        }else if("ChangeType".equals(dimNumber)){
            member = dimension.getMember(0L, "CurrentPeriod");
        }else if ("Version".equals(dimNumber)){
            member = dimension.getMember(0L, "VNone");
        }else if("AuditTrail".equals(dimNumber)){
            member = dimension.getMember(0L, "EntityInput");
        }else if("DataType".equals(dimNumber)){
            member = dimension.getMember(0L, "Budget");
        }else if("Metric".equals(dimNumber)){
            member = dimension.getMember(0L, "Money");
        }else if("Year".equals(dimNumber)){
            member = dimension.getMember(0L, "AllYear");
        }else if("InternalCompany".equals(dimNumber)){
            member = dimension.getMember(0L, "ICNone");
        }else if(SysDimensionEnum.Scenario.getNumber().equals(dimNumber)){
            member = dimension.getMember(0L, "NoScenario");
        }else if(!dimension.isPreset()){
            member = dimension.getMember(0L, dimension.getNoneNumber());
        }
        // Only TempDimConfig and DataMapDimension targets are written; any other object type, or a
        // member not found, is silently ignored.
        if (member != null) {
            if (object instanceof TempDimConfig) {
                TempDimConfig dimConfig = (TempDimConfig)object;
                dimConfig.setMemberId(member.getId().toString());
                dimConfig.setMemberNumber(member.getNumber());
                dimConfig.setName(member.getName());
            } else if (object instanceof DataMapDimension) {
                DataMapDimension dataMapDimension = (DataMapDimension)object;
                dataMapDimension.setDimensionRememberId(member.getId());
                dataMapDimension.setMembNum(member.getNumber());
                // A data map filled here points at a fixed member, so it is marked as not a
                // variable.
                dataMapDimension.setVar(false);
            }
        }
    }

    /**
     * Walks the dataset's dimensions in cache order: a dimension missing from the layout is
     * appended as a hidden-panel config holding the none member of that dimension's view, while
     * one already present gets its flag refreshed to the current dimension name and its member
     * name refreshed if the stored member id still resolves.
     */
    public void checkAndSetNewDims(DimFlexInfo dimFlexInfo, Long modelId, Long datasetId) {
        // 检查维度是否有变更
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> curDataSetDims = modelCacheHelper.getDimensionList(datasetId);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
        for (Dimension dimension : curDataSetDims) {
            // Read inside the loop, so a dimension added on an earlier pass is already part of the
            // set.
            Set<String> allDims = dimFlexInfo.getAllDims();
            String dimNumber = dimension.getNumber();
            Long viewId = dimViewMap.get(dimNumber);
            if (!allDims.contains(dimNumber)) {
                //新增维度，默认放到隐藏维度配置里面
                TempDimConfig dimConfig = new TempDimConfig();
                dimConfig.setDimensionNumber(dimNumber);
                dimConfig.setDimensionId(dimension.getId().toString());
                dimConfig.setFlag(dimension.getName());
                //设置默认成员
                Member member = dimension.getMember(viewId, dimension.getNoneNumber());
                dimConfig.setMemberId(member.getId().toString());
                dimConfig.setMemberNumber(member.getNumber());
                dimConfig.setName(member.getName());
                dimConfig.setKey("hid" + dimFlexInfo.getHideDims().size() + 1);
                dimConfig.setPanel(TempDimConfigType.HIDEDIM.getValue());
                dimConfig.setSign(dimension.getMemberModel());
                dimConfig.setVar(false);
                dimFlexInfo.addDimConfig(dimConfig);
            } else {
                TempDimConfig dimConfig = dimFlexInfo.getDimConfig(dimNumber);
                dimConfig.setFlag(dimension.getName());
                // When the stored member id no longer resolves in the view, the old name is kept
                // as it is.
                Member member = dimension.getMember(viewId, IDUtils.toLong(dimConfig.getMemberId()));
                if (member != null) {
                    dimConfig.setName(member.getName());
                }
            }
        }
    }

    /**
     * Returns null for any column type other than the four that carry data maps, the same four
     * accepted by isShowDataDimensionMappingColumn.
     */
    public List<DataMapDimension> getColumnDataMapDimensions(BaseColumn column){
        List<DataMapDimension> dataMapDimensions = null;
        if (column instanceof MeasureColumn) {
            MeasureColumn measureColumn = (MeasureColumn) column;
            dataMapDimensions = measureColumn.getDataMapDimensions();
        } else if (column instanceof CalculateColumn) {
            CalculateColumn calculateColumn = (CalculateColumn) column;
            dataMapDimensions = calculateColumn.getDataMapDimensions();
        } else if (column instanceof RelationValueColumn) {
            RelationValueColumn relationValueColumn = (RelationValueColumn) column;
            dataMapDimensions = relationValueColumn.getDataMapDimensions();
        } else if (column instanceof DimensionDataColumn) {
            DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
            dataMapDimensions = dimensionDataColumn.getDataMapDimensions();
        }
        return dataMapDimensions;
    }

    public boolean isShowDataDimensionMappingColumn(BaseColumn baseColumn) {
        return baseColumn instanceof MeasureColumn
                || baseColumn instanceof CalculateColumn
                || baseColumn instanceof RelationValueColumn
                || baseColumn instanceof DimensionDataColumn;
    }

    /**
     * 当前单元格的AuditTrail配套成员是否为非末级成员
     */
    public boolean auditTrailIsNoLeaf(IModelCacheHelper modelCacheHelper, List<DataMapDimension> dataMapDimensions) {
        if (CollectionUtils.isEmpty(dataMapDimensions)) {
            return false;
        }
        // Only the first AuditTrail mapping counts; the member is looked up with a null view, and
        // the result is false when no mapping, no member, or a leaf member is found.
        Optional<DataMapDimension> first = dataMapDimensions.stream().
                filter(e -> "AuditTrail".equals(e.getDimNum())).findFirst();
        if (first.isPresent()) {
            Member member = modelCacheHelper.getMember("AuditTrail", null, first.get().getDimensionRememberId());
            return member != null && !member.isLeaf();
        }
        return false;
    }

    /**
     * Deletes every non-digit character wherever it sits, not only a trailing run, so "col12a3"
     * gives "123" and text with no digits gives an empty string.
     */
    public String getSuffixNum(String source) {
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(source);
        return m.replaceAll("").trim();
    }

    /**
     * The row dimension columns come first and the single data column last, and sort numbers are
     * then reassigned from 1, so three row columns give sorts 1 to 3 and the data column 4; every
     * key made is added to existKeys.
     */
    public List<BaseColumn> getDefaultMainFormColumns(IModelCacheHelper cacheHelper, Long dateSetId, DimFlexInfo dimFlexInfo, String category, Set<String> existKeys) {
        // 生成默认加载的列
        List<BaseColumn> columns = new ArrayList<>(10);
        // 预设维度列
        List<RowDimensionColumn> defaultRowDimColumns = getDefaultRowDimColumns(cacheHelper, dateSetId, dimFlexInfo.getRowDims(), category, existKeys);
        // 生成数据列
        DimensionDataColumn dimensionDataColumn = getPresetDimensionDataColumn(cacheHelper, dimFlexInfo.getColDimConfig(), category, existKeys);
        columns.addAll(defaultRowDimColumns);
        columns.add(dimensionDataColumn);
        for (int i = 0; i < columns.size(); i++) {
            columns.get(i).setSort(i + 1);
        }
        return columns;
    }

    public List<RowDimensionColumn> getDefaultRowDimColumns(IModelCacheHelper modelCacheHelper, Long dataSetId, Set<String> dimNumbers, String columnCategory, Set<String> existKeys) {
        List<RowDimensionColumn> columns = new ArrayList<>(16);
        // Column order follows the order the cache helper returns the dimensions in, not the
        // iteration order of the set.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dimNumbers.toArray(new String[0]));
        for (Dimension dimension : dimensionList) {
            RowDimensionColumn column = new RowDimensionColumn();
            // Each call adds the new key to existKeys, so later columns built with the same set
            // never reuse it.
            String nextColumnKey = getNextColumnKey(existKeys, columnCategory);
            column.setKey(nextColumnKey);
            column.setTitle(dimension.getName());
            column.setCategory(columnCategory);
            // Row dimension columns start required, visible, single-title, shown by name, with
            // empty member ranges and no dimension relation.
            column.setIsmustinput(true);
            column.setIsdoubletitle(false);
            column.setBussinessModelId(dataSetId);
            column.setDimensionId(dimension.getId());
            column.setBaseEntityId(dimension.getMemberModel());
            column.setDimNumber(dimension.getNumber());
            column.setDimensionMemberRanges(new ArrayList<>());
            column.setEnableDimensionRelation(false);
            column.setHide(false);
            column.setDimensionRelationSchemas(new ArrayList<>(16));
            column.setShowOptionEnum(ShowOptionEnum.Name);
            columns.add(column);
        }
        return columns;
    }

    public RowDimensionColumn getDefaultRowDimColumn(IModelCacheHelper modelCacheHelper, Long dataSetId, String dimNumber, String columnCategory, Set<String> existKeys) {
        // Builds a one-element set and takes the first column; if the cache helper returns no
        // dimension for the number, get(0) throws IndexOutOfBoundsException.
        return getDefaultRowDimColumns(modelCacheHelper, dataSetId, Sets.newHashSet(dimNumber), columnCategory, existKeys).get(0);
    }

    public DimensionDataColumn getPresetDimensionDataColumn(IModelCacheHelper cacheHelper, Map<String, TempDimConfig> colDimConfig, String columnCategory, Set<String> existKeys) {
        DimensionDataColumn column = new DimensionDataColumn();
        column.setKey(getNextColumnKey(existKeys, columnCategory));
        // Sort 0 is a placeholder; getDefaultMainFormColumns overwrites it with the column's
        // position.
        column.setSort(0);
        column.setTitle(ResManager.loadKDString("默认维度数据列", "ApplyTemplateDimAreaCfgService_01", "epm-eb-business"));
        column.setCategory(columnCategory);
        column.setFormula("");
        column.setFieldtype(FieldTypeEnum.NumberField);
        // Gets null instead of an empty list when there is no column dimension config.
        column.setDataMapDimensions(getDefaultDimDataColDataMap(cacheHelper, colDimConfig));
        return column;
    }

    private List<DataMapDimension> getDefaultDimDataColDataMap(IModelCacheHelper cacheHelper, Map<String, TempDimConfig> colDimConfig) {
        // Null and empty configs both give null, which callers of getColumnDataMapDimensions may
        // receive as well.
        if (colDimConfig == null || colDimConfig.isEmpty()) {
            return null;
        }
        List<DataMapDimension> dataMapDimensions = new ArrayList<>(colDimConfig.size());
        for (Map.Entry<String, TempDimConfig> entry : colDimConfig.entrySet()) {
            TempDimConfig dimConfig = entry.getValue();
            // 维度编码
            String dimensionNumber = dimConfig.getDimensionNumber();
            // 维度
            Dimension dimension = cacheHelper.getDimension(dimensionNumber);
            // A configured dimension the cache no longer knows is skipped, so the list can be
            // shorter than the map.
            if (dimension != null) {
                DataMapDimension dataMapDimension = new DataMapDimension();
                dataMapDimension.setDimensionId(dimension.getId());
                dataMapDimension.setDimNum(dimensionNumber);
                // 默认成员，不支持变量
                setDefaultMember(dataMapDimension, dimension);
                dataMapDimensions.add(dataMapDimension);
            }
        }
        return dataMapDimensions;
    }

    /**
     * Builds category_ plus a lower-cased short UUID and retries until Set.add reports the key as
     * new, so existKeys must be mutable and ends up holding the returned key.
     */
    public String getNextColumnKey(Set<String> existKeys, String columnCategory) {
        String columnKey;
        do {
            columnKey = columnCategory + "_" + Uuid8.generateShortUuid().toLowerCase();
        } while (!existKeys.add(columnKey));
        return columnKey;
    }

    public boolean checkExistBasicSettingData(Long templateId) {
        // A null or empty template id means nothing can be stored, so no query is run.
        if (IDUtils.isEmptyLong(templateId)) {
            return false;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("applytemplateid", "=", templateId)};
        boolean tableCfgExists = QueryServiceHelper.exists("eb_applytemplate_tablecfg", qFilters);
        boolean dimCfgExists = QueryServiceHelper.exists("eb_applytemplate_dimcfg", qFilters);
        boolean colCfgExists = QueryServiceHelper.exists("eb_applytemplate_colcfg", qFilters);
        // All three queries run even when an earlier one already found a record; any one record is
        // enough for true.
        return tableCfgExists || dimCfgExists || colCfgExists;
    }

    public void deleteBasicSettingData(Long templateId) {
        // Same empty-id guard as the check, so nothing is deleted for a template that was never
        // saved.
        if (IDUtils.isEmptyLong(templateId)) {
            return;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("applytemplateid", "=", templateId)};
        DeleteServiceHelper.delete("eb_applytemplate_dimcfg", qFilters);
        DeleteServiceHelper.delete("eb_applytemplate_colcfg", qFilters);
        // 删除表。并删除eb_applytemplate_tablecfg中的记录
        DynamicObject tableCfg = QueryServiceHelper.queryOne("eb_applytemplate_tablecfg", "tablename", new QFilter[]{new QFilter("applytemplateid", "=", templateId)});
        // Without a table-config record no table is dropped and there is no such record to delete.
        if(tableCfg!=null) {
            String tableName =tableCfg.getString("tablename");
            TableHelper.dropTable(tableName);
            DeleteServiceHelper.delete("eb_applytemplate_tablecfg", qFilters);
        }
    }

    // 主表预设维度列修改了维度成员范围或者关联维度后，需要将关联表中的同维度的维度成员范围和关联维度修改一致
    public void synModifyBizRowDimColumnMemberRange(Collection<BaseColumn> allColumns, RowDimensionColumn mainRowDimensionColumn, List<BizTableConfig> bizTableConfigList) {
        // Each related table is handled on its own; one whose row dimensions lack the main
        // column's dimension is skipped.
        for (BizTableConfig bizTableConfig : bizTableConfigList) {
            String tabKey = bizTableConfig.getTabKey();
            Set<String> rowDims = bizTableConfig.getDimFlexInfo().getRowDims();
            String dimNumber = mainRowDimensionColumn.getDimNumber();
            if (rowDims.contains(dimNumber)) {
                // Only the first row dimension column of that tab with the same dimension number
                // is updated; further matches keep their old settings.
                Optional<BaseColumn> first = allColumns.stream().filter(e -> tabKey.equals(e.getBizPlanTabKey())
                        && e instanceof RowDimensionColumn
                        && ((RowDimensionColumn) e).getDimNumber().equals(dimNumber)).findFirst();
                // A related table that lists the dimension but has no such column among allColumns
                // is left unchanged.
                if (first.isPresent()) {
                    RowDimensionColumn bizRowDimColumn = (RowDimensionColumn) first.get();
                    // 关联表如果存在同维度预设维度列，则更新其维度成员范围、关联关系
                    bizRowDimColumn.setDimensionMemberRanges(mainRowDimensionColumn.getDimensionMemberRanges());
                    bizRowDimColumn.setEnableDimensionRelation(mainRowDimensionColumn.getEnableDimensionRelation());
                    bizRowDimColumn.setDimensionRelationSchemas(mainRowDimensionColumn.getDimensionRelationSchemas());
                }
            }
        }
    }


}
