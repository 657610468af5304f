/*
 * Stores and restores the slider items' changed members in per-box records, clears slider values,
 * records which datasets, views and members each slider references, and builds the dimension
 * context for one slider range. Saving writes only the changeMembers list of each item's VarModel
 * as JSON, and restoring reads that list back into the same model. Variable processing and cover
 * data both go to an IVarService obtained with the "slider" key; when none is returned they do
 * nothing or return an empty list. Every method reads the VarModel from an item and, where it
 * changes it, writes it back with ModelHelper.updateModel.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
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

public class SliderItemService extends AbstractItemService{

    private static final Log log = LogFactory.getLog(SliderItemService.class);

    /**
     * 保存滑块组件数据
     *
     * @param canvasBox
     * @param itemList
     * @param formView
     */
    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // The ids are collected once because the same list scopes both the lookup of existing
        // records and the delete that runs before saving.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        // The result is keyed by item id, so an item with no stored record for this box gets a
        // null lookup below.
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);
        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            AnalysisCanvasBoxData analysisCanvasBoxData = boxDataMap.get(item.getId());
            if (analysisCanvasBoxData == null) {
                // A new record starts with null data; the data is filled in a few lines down, so
                // every record in the save list has content.
                analysisCanvasBoxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            // Only changeMembers is persisted, giving records such as {"changeMembers":[...]};
            // vars, dims and views stay in the item model itself.
            JSONObject jsonObject = new JSONObject();
            jsonObject.fluentPut("changeMembers", varModel.getChangeMembers());
            analysisCanvasBoxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(analysisCanvasBoxData);
        });
        // Delete runs before save on the same box and item ids, and receives the rebuilt list.
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
    }

    /**
     * 恢复滑块组件数据
     *
     * @param itemList
     * @param canvasBox
     * @param filterItemList
     * @param boxData
     * @param formView
     */
    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            // Clearing first means an item with no stored entry, no changeMembers key or a
            // malformed array ends with null, not a value left over from before.
            varModel.setChangeMembers(null);

            // The stored text is looked up by item id; an item absent from boxData has nothing to
            // parse, so it keeps the cleared value.
            JSONObject jsonObject = JSONObject.parseObject(boxData.get(item.getId()));
            if (jsonObject != null) {
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                    if (jsonArray != null) {
                        // Each array element is cast to a Map; an element that is not a JSON
                        // object throws, is logged below, and leaves changeMembers null.
                        List<Map<String, Object>> changeMembers = jsonArray.stream().map(data -> ((Map<String, Object>) data)).collect(Collectors.toList());
                        varModel.setChangeMembers(changeMembers);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // Written back even when nothing was restored, so the cleared state reaches the item.
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * 重置滑块组件值
     *
     * @param itemList
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            // Both v and c are cleared on each range, but the ranges stay, so the slider keeps its
            // configuration and loses only its values.
            varModel.getVars().forEach(varRange -> {
                varRange.setV(null);
                varRange.setC(null);
            });
            varModel.setChangeMembers(null);
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * 根据单个画布各组件，生成组件的所有引用关系。
     *
     * @param canvasId
     * @param itemList
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            Long modelId = IDUtils.toLong(varModel.getModel());
            Long datasetId = IDUtils.toLong(varModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // One dataset-level quote per item, with zero dimension and member ids, comes before
            // the view and member quotes.
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            // 单视图
            JSONObject dimensionViews = varModel.getDimensionViews();
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            // View quotes come from the item's dimension-to-view mapping and are added only when
            // some are built.
            List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap, MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
            if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                quotes.addAll(viewQuoteDao);
            }
            // 单选维度
            varModel.getDims().forEach(dim -> {
                // Only dimensions flagged with s produce a member quote; the rest are skipped.
                if (!dim.getS()) {
                    return;
                }
                String dimKey = dim.getDim();
                // Only the first member is quoted, so a flagged dimension needs at least one
                // member.
                String memNumber = dim.getMems().get(0).getNum();
                // The view id picks which view the member number is looked up in, so the same
                // number can resolve to a member under that view.
                long viewId = ModelHelper.getViewId(dimKey, dimensionViews);

                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimKey);
                Member member = ModelHelper.getMember(item.getName(), modelCache, dimKey, viewId, memNumber);
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            });
            // 切换维度
            String dimNumber = varModel.getVarDim();
            // Every range on the slider's variable dimension yields its own quote; for example
            // three ranges with numbers M1, M2, M3 add three member quotes under the same
            // dimension.
            varModel.getVars().forEach(varRange -> {
                String memNumber = varRange.getNum();
                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);

                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            });
        });
    }

    /**
     * 添加所有维度无成员
     *
     * @param itemList
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            // Items bound to a different dataset are left unchanged and not written back.
            if (datasetId != IDUtils.toLong(varModel.getDataset())) {
                return;
            }
            Map<String, DimensionModel> modelDimMap = varModel.getDims().stream()
                    .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(varModel.getModel()));
            // Example: dimNumbers [A, B] with the item already holding A adds only B, as a flagged
            // dimension whose single member is B's none member with scope ONLY.
            dimNumbers.forEach(dimNumber -> {
                if (modelDimMap.containsKey(dimNumber)) {
                    return;
                }
                DimensionModel dimensionModel = new DimensionModel();
                dimensionModel.setDim(dimNumber);
                dimensionModel.setS(Boolean.TRUE);
                MemberModel memberModel = new MemberModel();
                // The dimension must exist in the model cache, since its none number is read
                // directly.
                Dimension dimension = modelCache.getDimension(dimNumber);
                memberModel.setNum(dimension.getNoneNumber());
                memberModel.setScope(RangeEnum.ONLY.getIndex());
                dimensionModel.setMems(Collections.singletonList(memberModel));
                varModel.getDims().add(dimensionModel);
            });
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * 处理滑块组件数值作为过滤变量
     *
     * @param calcChangeMembers
     */
    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers, IFormView formView) {
        // The service is resolved per call from the box and view; a null result means no slider
        // variables are applied.
        IVarService varService = IVarService.getInstance("slider",canvasBox,formView);
        if(varService == null){
            return;
        }
        varService.processChangeMember(itemList,filterItemList,calcChangeMembers);
    }

    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        // Without a service there is nothing to cover, so an empty list is returned rather than
        // null.
        IVarService varService = IVarService.getInstance("slider", canvasBox, formView);
        if(varService == null) {
            return Collections.emptyList();
        }
        return varService.getCoverData(itemList,filterItemList);
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        VarModel varModel = ModelHelper.getModel(item, VarModel.class);
        Long modelId = IDUtils.toLong(varModel.getModel());
        Long datasetId = IDUtils.toLong(varModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // Dimension numbers keep the dataset's order, which fillMissMember receives for the
        // dimensions still unset.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // configIndex selects the range by position, for example 2 picks the third range; an index
        // past the list end throws rather than reaching the null check.
        VarRange range = varModel.getVars().get(reqParam.getIntValue("configIndex"));
        if (range == null) {
            return null;
        }
        JSONObject dimensionViews = varModel.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
        // 设置其他维度
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
        Map<String, String> memberInfo = new HashMap<>(20);
        // The variable dimension is fixed to the chosen range's member number before the other
        // dimensions are set.
        memberInfo.put(varModel.getVarDim(), range.getNum());
        // The remaining dimensions come from the item's dims and the selector filters found for
        // this item.
        setOtherDim(varModel.getDims(), filterDim, memberInfo);
        // Any dataset dimension still absent from memberInfo is filled here, so the result covers
        // the whole dataset.
        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);
        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        dto.setViewMap(viewMap);
        return dto;
    }
}
