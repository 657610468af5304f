/*
 * Adapts table-type canvas items to the shared item-service hooks; each hook reads an item's
 * TableModel with ModelHelper.getModel, changes it and hands it back through
 * ModelHelper.updateModel. Saving to and restoring from a sandbox box carries only the model's
 * changeMembers, serialized as a JSON object per item id. Reference building walks the dataset,
 * dimension views, fixed dims and every row and column group and appends MemberQuoteDao records to
 * a caller-owned list. Variable processing and cover data are delegated to the IVarService
 * registered under "table2". getDimInfo turns a front-end "rowCols" selection into per-cell member
 * maps and a view map through the two parseMemInfo overloads.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.analysiscanvas.query.table.FuncColEnum;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Triple;

public class Table2ItemService extends AbstractItemService {

    private static final Log log = LogFactory.getLog(Table2ItemService.class);

    @Override
    protected void afterProcessQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            tableModel.setReqParam(null);
            ModelHelper.updateModel(item, tableModel);
        });
    }

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // The same id list drives both the lookup of existing rows and the delete call below.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);
        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            AnalysisCanvasBoxData analysisCanvasBoxData = boxDataMap.get(item.getId());
            if (analysisCanvasBoxData == null){
                // A new row is keyed by canvas id, box id and item id; its data is filled in just
                // below like a reused row.
                analysisCanvasBoxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            // Meta, data, commands and the row/column layout are not written; only the change
            // members survive a save.
            JSONObject jsonObject = new JSONObject();
            jsonObject.fluentPut("changeMembers", tableModel.getChangeMembers());
            analysisCanvasBoxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(analysisCanvasBoxData);
        });
        // The delete for this box and these item ids is issued before the save, and it is given
        // the rows that are about to be written.
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(),itemListId,saveItemDataList);
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
    }

    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String,String> boxData, IFormView formView) {
        itemList.forEach(item->{
            TableModel tableModel = ModelHelper.getModel(item,TableModel.class);
            // Reset first so an item whose stored JSON lacks the array ends up with no change
            // members rather than keeping old ones.
            tableModel.setChangeMembers(null);
            // Items with no entry in boxData parse to null and are written back with no change members.
            JSONObject jsonObject = JSONObject.parseObject(boxData.get(item.getId()));
            if (jsonObject != null){
                // Failures while reading the array are logged and swallowed; the item is still
                // written back, with change members left null.
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                    if (jsonArray != null) {
                        // Each element is cast to Map; an element that is not a JSON object fails
                        // the cast and is caught below, leaving that item without change members.
                        List<Map<String,Object>> changeMembers = jsonArray.stream().map(data-> (Map<String,Object>)data).collect(Collectors.toList());
                        tableModel.setChangeMembers(changeMembers);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(),e);
                }
            }
            ModelHelper.updateModel(item,tableModel);
        });
    }

    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item->{
            TableModel model = ModelHelper.getModel(item,TableModel.class);
            model.setMeta(null);
            model.setData(null);
            model.setChangeMembers(null);
            model.setReqParam(null);
            model.setCommands(null);
            ModelHelper.updateModel(item,model);
        });
    }

    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item->{
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            // 模型成员引用
            Long modelId = IDUtils.toLong(tableModel.getModel());
            Long datasetId = IDUtils.toLong(tableModel.getDataset());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 数据集引用
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            // 维度版本引用
            JSONObject dimensionViews = tableModel.getDimensionViews();
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap, MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
            if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                quotes.addAll(viewQuoteDao);
            }
            // dims 成员引用
            tableModel.getDims().forEach(dim->{
                // Only fixed dims flagged S are referenced, and only through their first member,
                // so such a dim must hold at least one member or get(0) throws.
                if (dim.getS()) {
                    String dimNumber = dim.getDim();
                    String memNumber = dim.getMems().get(0).getNum();
                    // Fixed dims resolve their view without a group index, unlike the row and
                    // column loops.
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                    Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                    Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                }
            });

            // rowDim 成员引用
            List<List<DimensionModel>> rowDimList = tableModel.getRowDim();
            // The loop index is the row group number passed to getViewId, so the same dimension in
            // groups 0 and 1 can resolve its members against different views.
            for (int i = 0; i < rowDimList.size(); i++) {
                List<DimensionModel> dimModelList = rowDimList.get(i);
                for (DimensionModel dim : dimModelList) {
                    String dimNumber = dim.getDim();
                    Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, i);
                    for(MemberModel memberModel : dim.getMems()){
                        Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memberModel.getNum());
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                    }
                }
            }

            // colDim 成员引用
            List<List<DimensionModel>> colDimList = tableModel.getColDim();
            // Column groups are numbered independently of row groups, starting again at 0.
            for (int i = 0; i < colDimList.size(); i++) {
                List<DimensionModel> dimModelList = colDimList.get(i);
                for (DimensionModel dim : dimModelList) {
                    String dimNumber = dim.getDim();
                    Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, i);
                    for(MemberModel memberModel : dim.getMems()){
                        Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memberModel.getNum());
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                    }
                }
            }

        });
    }

    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers){
        itemList.forEach(item->{
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            // Items bound to another dataset are skipped entirely and not written back.
            if (datasetId != IDUtils.toLong(tableModel.getDataset())) {
                return;
            }
            // The merge function keeps the later entry when two fixed dims share a number, so
            // toMap does not throw on duplicates.
            Map<String, DimensionModel> modelDimMap = tableModel.getDims().stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v,(o1,o2)->o2));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(tableModel.getModel()));
            dimNumbers.forEach(dimNumber -> {
                if (modelDimMap.containsKey(dimNumber)){
                    return;
                }
                DimensionModel dimensionModel = new DimensionModel();
                dimensionModel.setDim(dimNumber);
                dimensionModel.setS(Boolean.TRUE);
                MemberModel memberModel = new MemberModel();
                Dimension dimension = modelCache.getDimension(dimNumber);
                memberModel.setNum(dimension.getNoneNumber());
                memberModel.setScope(RangeEnum.ONLY.getIndex());

                dimensionModel.setMems(Collections.singletonList(memberModel));
                // Appends to the list returned by getDims, so that list must be modifiable.
                tableModel.getDims().add(dimensionModel);
            });

            ModelHelper.updateModel(item, tableModel);
        });

    }


    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers, IFormView formView) {

        IVarService varService = IVarService.getInstance("table2",canvasBox, formView);
        if (varService == null){
            return;
        }
        varService.processChangeMember(itemList, filterItemList, calcChangeMembers);
    }

    /**
     * 通过变量服务生成覆盖数据
     */
    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,  IFormView formView) {
        // No service means no cover data, returned as an empty list rather than null.
        IVarService varService = IVarService.getInstance("table2",canvasBox, formView);
        if (varService == null){
            return Collections.emptyList();
        }
        return varService.getCoverData(itemList, filterItemList);
    }

    /**
     * 查询通用用前端请求参数所需要的维度信息
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {

        TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setDataUnit(String.valueOf(PredictHelper.getDataUnitInt(item.getC().getString("unit"))));
        Map<String, Long> viewMap = new HashMap<>(16);
        String param = reqParam.getString("rowCols");
        parseMemInfo(param, tableModel, modelCache, sortedDimList, viewMap, dto);
        dto.setViewMap(viewMap);
        dto.setUnitSetting(new HashMap<>());
        return dto;
    }

    /**
     * Dimension numbers come from the first group's list while each view is resolved for the
     * requested group index; e.g. group 1 reads the dims of group 0 and asks for their group-1
     * views. A null or empty axis adds nothing.
     */
    private void getViewByGroup(List<List<DimensionModel>> dims, JSONObject dimensionViews, int group, Map<String, Long> viewMap){
        if (CollectionUtils.isNotEmpty(dims)) {
            List<DimensionModel> dimModels = dims.get(0);
            for (DimensionModel dimModel : dimModels) {
                String dimNumber = dimModel.getDim();
                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, group);
                viewMap.put(dimNumber, viewId);
            }
        }
    }

    /**
     * Expects rowCols as a JSON object with exactly one key "row@col" (1-based group numbers)
     * mapped to an array of cell strings. A second key throws because different regions may use
     * different views.
     */
    private void parseMemInfo(String param, TableModel tableModel, IModelCacheHelper modelCache, List<String> sortedDimList, Map<String, Long> viewMap, DimInfoDto dto){
        JSONObject dimensionViews = tableModel.getDimensionViews();
        Set<String> groupSet = new HashSet<>(2);
        JSONObject jsonObject = JSON.parseObject(param);
        Set<String> groupKeys = jsonObject.keySet();
        for (String groupKey : groupKeys) {
            groupSet.add(groupKey);
            // JSON object keys are distinct, so any second key makes the set grow past one.
            if (groupSet.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("不支持跨区域选择（不同区域可能存在不同视图）。", "AnalysisService_28", "epm-eb-business"));
            }
            String[] groupArr = groupKey.split("@");
            // Group numbers are converted to 0-based, e.g. key "2@1" gives row group 1 and column
            // group 0; a non-numeric part throws NumberFormatException.
            int rowGroup = Integer.parseInt(groupArr[0]) - 1;
            int colGroup = Integer.parseInt(groupArr[1]) - 1;
            // The view map is built once: fixed-dim views first, then row-group and column-group
            // views, with later puts overwriting a dimension already present.
            if (viewMap.isEmpty()) {
                List<DimensionModel> tableOtherDims = tableModel.getDims();
                viewMap.putAll(ModelHelper.getViewMap(dimensionViews, tableOtherDims));
                List<List<DimensionModel>> rowDim = tableModel.getRowDim();
                List<List<DimensionModel>> colDim = tableModel.getColDim();
                getViewByGroup(rowDim, dimensionViews, rowGroup, viewMap);
                getViewByGroup(colDim, dimensionViews, colGroup, viewMap);
            }
            JSONArray rowColArr = jsonObject.getJSONArray(groupKey);
            // The array must hold at least one cell string, or get(0) below throws.
            List<Map<String, String>> memberInfoList = rowColArr.stream().map(str -> parseMemInfo(str.toString(), tableModel, modelCache, sortedDimList)).collect(Collectors.toList());
            // 第一个成员作为当前成员信息
            dto.setMemberInfo(memberInfoList.get(0));
            dto.setMemberInfoList(memberInfoList);
        }
    }

    /**
     * Splits one cell string on "#" and pairs its parts by position with the dims of the first row
     * group, then the first column group, then the fixed dims; e.g. row [Entity], column [Account,
     * Period], fixed [Version] with "E1#A1#P1#V1" gives Entity=E1, Account=A1, Period=P1,
     * Version=V1.
     */
    private Map<String, String> parseMemInfo(String rowCol, TableModel tableModel, IModelCacheHelper modelCache, List<String> sortedDimList){
        String[] rowColMemberArr = rowCol.split("#");
        List<DimensionModel> rowDimModels = tableModel.getRowDim().get(0);
        List<DimensionModel> colDimModels = tableModel.getColDim().get(0);
        List<String> rowColDimList = rowDimModels.stream().map(DimensionModel::getDim).collect(Collectors.toList());
        rowColDimList.addAll(colDimModels.stream().map(DimensionModel::getDim).collect(Collectors.toList()));
        rowColDimList.addAll(tableModel.getDims().stream().map(DimensionModel::getDim).collect(Collectors.toList()));
        // Extra trailing parts are ignored, but too few throw; since String.split drops trailing
        // empty strings, "E1#A1##" counts as two parts.
        if (rowColDimList.size() > rowColMemberArr.length){
            throw new KDBizException(ResManager.loadKDString("维度成员信息与配置维度不匹配，请重新配置。", "AnalysisService_24", "epm-eb-business"));
        }
        Map<String, String> memberInfo = new HashMap<>(20);
        // 添加行、列及其他维度的成员
        for (int i = 0; i < rowColDimList.size(); i++) {
            String memNumber = rowColMemberArr[i];
            // A part containing "@" is treated as a function-column number and replaced by the
            // middle value of its split; if it cannot be split, that dimension is left out of the
            // map.
            if (memNumber.contains("@")){
                Triple<String, String, FuncColEnum> funcColInfo = FuncColEnum.splitFuncColNumber(memNumber);
                if (funcColInfo == null){
                    continue;
                }
                memNumber = funcColInfo.getMiddle();
            }
            memberInfo.put(rowColDimList.get(i), memNumber);
        }
        // 补充缺失维度的成员
        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);
        return memberInfo;
    }
}
