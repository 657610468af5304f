package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.CommonServiceHelper;

public class BgApplyBillUtils {

    private static final Log log = LogFactory.getLog(BgApplyBillUtils.class);

    /**
     * 获取模板中被隐藏的维度成员
     *
     * @param modelCacheHelper
     * @param templateConfig
     * @return
     */
    public Map<String, String> getHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfig) {
        Map<String, String> memberMap = new HashMap<>(16);
        log.info("getHideDimMembersFromTempConfig：getHiddenDimMemMap=", SerializationUtils.toJsonString(templateConfig.getHiddenDimMemMap()));
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        for (Map.Entry<String, Long> entry : templateConfig.getHiddenDimMemMap().entrySet()) {
            // The view is looked up by dimension number; a member not found in the cache is
            // skipped, so the result may hold fewer dimensions than the hidden map.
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
        for (DataMapDimension dataMapDimension : dataMap) {
            Dimension dim = modelCacheHelper.getDimension(dataMapDimension.getDimensionId());
            if(dim == null) {
                continue;
            }
            long dimensionRememberId = dataMapDimension.getDimensionRememberId();
            // A remembered id of 0 means no member is set for this dimension and the dimension is
            // left out of the map.
            if(dimensionRememberId == 0) {
                continue;
            }
            // With isQueryNumber the member number is stored and unknown members are skipped;
            // otherwise the raw remembered id is stored as text without checking the cache.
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
            // Unlike the number variant, a remembered id of 0 is kept here, so callers see 0 for
            // dimensions with no member set.
            long dimensionRememberId = dataMapDimension.getDimensionRememberId();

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
            // The cell must hold a base-data object; its "number" field is taken as the member
            // number, and empty cells or non-dimension columns add nothing.
            DynamicObject dynamicObject = (DynamicObject) dataModel.getValue(disKey, rowIndex);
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
        // Slot 0 of the key is left null for the model id; dimension members fill slots 1..n in
        // the order of the dimensions list, so the same list order must be used when keys are
        // compared. With 3 dimensions the array has 4 slots and a dimension absent from dimMembers
        // leaves its slot null.
        int in = dimensions.size();
        for (int i = 0; i < in; i++) {
            metaData[i+1] = dimMembers.get(dimensions.get(i).getNumber());
        }
        return new MembersKey(metaData);
    }

    public MembersKey getMembersKey(Map<String, String> dimMembers, String[] dimensionNums) {
        //模型id占位
        String[] metaData = new String[dimensionNums.length + 1];
        // Same layout as the list overload: slot 0 stays null for the model id, slot i+1 holds the
        // member of dimensionNums[i], so a 2-element array gives a 3-slot key.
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
        // A null map on either side makes the merge a no-op.
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, String> entry : source.entrySet()) {

            // Values are collected per key into a set, so the same member merged twice is kept
            // once.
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
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {

            Set<String> values = target.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            // Sets from the source are unioned into the target; source sets are not shared with
            // the target unless the key is new, in which case a fresh set is still created.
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
        Map<String, Long> result = new HashMap<>(16);
        if (StringUtils.isEmpty(cacheTemplateData)) {
            return result;
        }
        List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(cacheTemplateData, TempDimConfig.class);
        String dimNum = "";
        for (TempDimConfig dimMap : allList) {
            // Only entries from the hidden-dimension panel are used; entries with an empty member
            // id are skipped, so the result holds only dimensions with a usable id.
            if (!TempDimConfigType.HIDEDIM.getValue().equals(dimMap.getPanel())) {
                continue;
            }
            dimNum = dimMap.getDimensionNumber();
            String memberId = dimMap.getMemberId();
            String memberNum = dimMap.getMemberNumber();
            if(StringUtils.isEmpty(memberId)){
                continue;
            }
            try {
                // The parsed id is kept in a mutable pair so the variable-resolution callback
                // below can replace it with the resolved member's id; if no member is resolved the
                // configured id stays.
                Pair<Long, Long> memberInfo = new Pair<>(Long.parseLong(memberId), null);
                if(allDimVarSetting != null && dimMap.isVar()){
                    ApplyTemplateUtils.changeVar(modelCacheHelper, memberNum, allDimVarSetting, dimViewMap.get(dimNum), dimNum, member -> memberInfo.setKey(member.getId()));
                }
                result.put(dimNum, memberInfo.getKey());
            } catch (NumberFormatException e) {
                log.error(e);
                // A member id that is not a number stops the whole read with a business error
                // instead of skipping the dimension.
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
        Map<String, String> dimMembers = new HashMap<>(16);
        Map<String, Long> hiddenDimMemMap = getHiddenDimMemMap(cacheTemplateData, dimViewMap, modelCacheHelper, allDimVarSetting);
        for (Map.Entry<String, Long> hiddenDimMember : hiddenDimMemMap.entrySet()) {
            String dimKey = hiddenDimMember.getKey();
            Long memberId = hiddenDimMember.getValue();
            Member member = modelCacheHelper.getMember(dimKey, dimViewMap.get(dimKey), memberId);
            if(member==null){
                // Unlike the template-config variant, a hidden member missing from the cache is an
                // error here rather than being skipped.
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
        Map<String, Object> mainEntityInfo = new HashMap<>(16);
        // A null or 0 template id returns an empty map, so callers reading "col" or "table" get
        // null.
        if (templateId == null || templateId == 0L) {
            return mainEntityInfo;
        }
        List<BaseColumn> mainCols = new ArrayList<>(16);
        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(templateId);
        Long datasetId = (Long) CommonServiceHelper.getValueFromDB("eb_applytemplate", "dataset", "id", new Object[]{templateId});
        // Variable members on the columns are resolved before filtering so the returned columns
        // carry actual members.
        ApplyTemplateUtils.changeVarOnColumn(columnList, datasetId, modelCacheHelper, allDimVarSetting);
        Collection<BaseColumn> columns = columnList.getColumns();
        if (columns != null) {
            // Only columns in category "h" are returned; if the column list is null the list stays
            // empty.
            mainCols = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
        }
        mainEntityInfo.put("col", mainCols);
        Map<String, String> entityTableMap = columnList.getEntityinfomap();
        // The table name is taken from the "mainentryentity" entry and may be null if that entry
        // is missing.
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
        return getColRowDimMembers(templateId, modelCacheHelper, dataModel, applyNumbers, indexes, onlyNotDetail, allDimVarSetting, false);
    }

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
        Map<String, Map<String, Map<String, String>>> colRowDimMembers = new HashMap<>(16);
        // A null or 0 template id returns an empty map with no "col", "row" or "other" entries.
        if (templateId == null || templateId == 0L) {
            return colRowDimMembers;
        }
        Map<String, Object> mainEntityInfo = getMainEntityInfoByTemplate(templateId, modelCacheHelper, allDimVarSetting);
        List<BaseColumn> columns = (List<BaseColumn>) mainEntityInfo.get("col");
        //列信息、其他度量列
        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> dimensionCols = new ArrayList<>(16);
        List<BaseColumn> otherCols = new ArrayList<>(16);
        //其他列
        for (BaseColumn column : columns) {
            // Dimension, relation-dimension and row-dimension columns describe the row; every
            // other column goes to otherCols, and only some of those also count as measure
            // columns.
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                dimensionCols.add(column);
            } else {
                otherCols.add(column);
                // The && binds tighter than ||, so calculate columns are always kept, while
                // measure and dimension-data columns are dropped only when ignorePullFormModel is
                // true and the column pulls from the model.
                if(ColumnEnum.Cal == column.getType() || ColumnEnum.Measure == column.getType() && (!ignorePullFormModel || !column.getIspullfrommodel())
                || ColumnEnum.DimensionData == column.getType() && (!ignorePullFormModel || !column.getIspullfrommodel())){
                    measureCols.add(column);
                }
            }
        }
        //列维度成员
        Long datasetId = (Long) CommonServiceHelper.getValueFromDB("eb_applytemplate", "dataset", "id", new Object[]{templateId});
        // Column members are queried as numbers (isQueryNumber true), keyed by column key and then
        // by dimension number.
        colRowDimMembers.put("col", getAllColDimMembers(measureCols, datasetId, modelCacheHelper, true));
        Map<String, Map<String, String>> allRowDimMembers = new HashMap<>(16);
        Map<String, Map<String, String>> otherRowInfo = new HashMap<>(16);
        //界面行不可用时从数据库取行信息
        if (indexes == null || indexes.length == 0 || dataModel == null || !checkHasProperty(dataModel, dimensionCols) || !checkHasProperty(dataModel, otherCols)) {
            if (applyNumbers != null && applyNumbers.size() != 0) {
                getAllRowInfosInDataBase(applyNumbers, modelCacheHelper, mainEntityInfo.get("table").toString(), dimensionCols, allRowDimMembers, otherCols, otherRowInfo, onlyNotDetail);
            }
        } else {
            // Row maps are keyed by the row index as text, for example index 3 becomes "3".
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
        Map<String, Long> dimViewMap;
        // Without a cache helper an empty view map is used, so member lookups get a null view.
        if (modelCacheHelper == null) {
            dimViewMap = new HashMap<>(16);
        } else {
            dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
        }
        return getAllColDimMembers(measureCols, dimViewMap, modelCacheHelper, isQueryNumber);
    }

    public Map<String, Map<String, String>> getAllColDimMembers(List<BaseColumn> measureCols, Map<String, Long> dimViewMap, IModelCacheHelper modelCacheHelper, Boolean isQueryNumber) {
        Map<String, Map<String, String>> allColDimMembers = new HashMap<>(16);
        // A null column list yields an empty map; each column key maps to its own
        // dimension-to-member map, and a later column with the same key replaces an earlier one.
        if (measureCols == null) {
            return allColDimMembers;
        }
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
        Map<String, Map<String, Long>> allColDimMembers = new HashMap<>(16);
        // A null column list yields an empty map; each column key maps to dimension numbers and
        // their remembered ids.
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
}
