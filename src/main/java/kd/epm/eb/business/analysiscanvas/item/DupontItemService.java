/*
 * Saves, restores and resolves the per-item state of dupontnode items for an analysis canvas box.
 * saveDataIntoBox writes each item's changeMembers list as JSON into box data rows, and
 * getDataFromBox reads that same "changeMembers" key back into the item's DupontModel. Each method
 * reads the item's DupontModel through ModelHelper.getModel, changes it, and hands it back with
 * ModelHelper.updateModel. Variable replacement and cover data go to the IVarService obtained for
 * "dupontnode"; buildItemQuote and getDimInfo turn each node config into member quotes or a
 * DimInfoDto.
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
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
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

/**
 * 杜邦分析
 */
public class DupontItemService extends AbstractItemService{

    /**
     * Used only by getDataFromBox, to log a failure while reading the stored change members.
     */
    private static final Log log = LogFactory.getLog(DupontItemService.class);

    /**
     * Builds one row per item. It reuses the row that querySandboxData returns for the same box
     * and item id, and builds a new row when there is none. The row's data is replaced wholesale
     * by an object holding only changeMembers, so any other keys in the old JSON are not kept.
     */
    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {

        // Ids of every item, used both to look up stored rows and in the delete call below.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance()
                .querySandboxData(canvasBox.getId(), itemListId);

        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            AnalysisCanvasBoxData analysisCanvasBoxData = boxDataMap.get(item.getId());
            if (analysisCanvasBoxData == null) {
                analysisCanvasBoxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);

            // fastjson leaves out null values when serializing by default, so an item with no
            // change members is stored as an empty object; getDataFromBox then leaves its
            // changeMembers null.
            JSONObject jsonObject = new JSONObject();
            jsonObject.fluentPut("changeMembers", dupontModel.getChangeMembers());
            analysisCanvasBoxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(analysisCanvasBoxData);
        });

        // The delete is called before save, with the same box and item ids and the rows just
        // prepared, so the save is the last write for these items.
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);

    }

    /**
     * Restores each item from boxData, keyed by item id. changeMembers is cleared first, so an
     * item with no stored JSON, or JSON without the key, comes back with null rather than keeping
     * an earlier value. A failure while reading the array is logged and swallowed, which leaves
     * changeMembers null. Every item is written back, whether or not data was found.
     */
    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            dupontModel.setChangeMembers(null);

            // fastjson's parseObject returns null for null text, which is how a missing boxData
            // entry is detected.
            JSONObject jsonObject = JSONObject.parseObject(boxData.get(item.getId()));
            if (jsonObject != null) {
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                    if (jsonArray != null) {
                        // Each element is cast to a raw Map; fastjson's JSONObject implements Map,
                        // so object elements pass, while any other element throws inside the
                        // stream and is caught below.
                        List<Map<String,Object>> changeMembers = (List) jsonArray.stream().map(data -> {
                            return (Map) data;
                        }).collect(Collectors.toList());

                        dupontModel.setChangeMembers(changeMembers);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }

                // Runs outside the try, so member names are refreshed whenever stored JSON
                // existed, even if changeMembers could not be read.
                ModelHelper.setMemberName(IDUtils.toLong(dupontModel.getModel()),dupontModel.getDupontConfig());
            }

            ModelHelper.updateModel(item, dupontModel);
        });
    }

    /**
     * Nulls the value of every config node and drops the change members, but keeps each config's
     * dims, views and member numbers unchanged.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item ->{
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            dupontModel.getDupontConfig().forEach(config -> {
                config.setValue(null);
            });
            dupontModel.setChangeMembers(null);
            ModelHelper.updateModel(item, dupontModel);
        });
    }

    /**
     * Appends one dataset quote per item. Then, for each config, it appends the view quotes from
     * QuoteBuilder, one member quote for each dim whose getS() is true, and one member quote for
     * the config's own dim and member. Example: an item with 2 configs, each having one dim with
     * getS() true and an empty view list, adds 1 + 2 × (1 + 1) = 5 quotes.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            Long modelId = IDUtils.toLong(dupontModel.getModel());
            Long datasetId = IDUtils.toLong(dupontModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            //数据集
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));

            dupontModel.getDupontConfig().forEach(config -> {
                //视图
                JSONObject dimensionViews = config.getDimensionViews();
                Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
                List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap, MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
                // CollectionUtils.isNotEmpty is false for both null and empty, so either result
                // from buildView adds nothing.
                if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                    quotes.addAll(viewQuoteDao);
                }
                config.getDims().forEach(dim -> {
                    if (dim.getS()) {
                        String dimNumber1 = dim.getDim();
                        // Dims with getS() true are expected to hold at least one member; only the
                        // first one is quoted.
                        String memNumber1 = dim.getMems().get(0).getNum();

                        // The view id comes from the config's dimensionViews, so the member is
                        // looked up in the same view the config uses.
                        long viewId1 = ModelHelper.getViewId(dimNumber1, dimensionViews);
                        Dimension dimension1 = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber1);
                        Member member1 = ModelHelper.getMember(item.getName(), modelCache, dimNumber1, viewId1, memNumber1);
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension1.getId(), member1.getId() ,MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                    }
                });


                String dimNumber = config.getDim();
                String memNumber = config.getNum();

                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            });
        });
    }

    /**
     * Changes only items whose dataset equals datasetId. For each config, every number in
     * dimNumbers that the config does not list yet is appended as a dim with getS() true and one
     * member: the dimension's none number with ONLY scope. Example: config dims [A, B] and
     * dimNumbers [B, C] append C and leave B untouched.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            if (datasetId != IDUtils.toLong(dupontModel.getDataset())) {
                return;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(dupontModel.getModel()));
            dupontModel.getDupontConfig().forEach(config -> {
                Map<String, DimensionModel> modelDimMap = config.getDims().stream()
                        .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
                dimNumbers.forEach(dimNumber -> {
                    if (modelDimMap.containsKey(dimNumber)) {
                        return;
                    }
                    DimensionModel dimensionModel = new DimensionModel();
                    dimensionModel.setDim(dimNumber);
                    dimensionModel.setS(Boolean.TRUE);
                    MemberModel memberModel = new MemberModel();
                    // Every number passed in must resolve to a dimension in the model cache; the
                    // result is used without a null check.
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    memberModel.setNum(dimension.getNoneNumber());
                    memberModel.setScope(RangeEnum.ONLY.getIndex());
                    dimensionModel.setMems(Collections.singletonList(memberModel));
                    // Appends to the list returned by getDims, so that list must accept additions.
                    config.getDims().add(dimensionModel);
                });

            });

            ModelHelper.updateModel(item, dupontModel);
        });
    }

    /**
     * When getInstance returns null for "dupontnode", the items are left unchanged.
     */
    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers, IFormView formView ) {
        IVarService dupontService = IVarService.getInstance("dupontnode", canvasBox, formView);
        if (dupontService == null) {
            return;
        }
        dupontService.processChangeMember(itemList, filterItemList, calcChangeMembers);
    }

    /**
     * Returns an immutable empty list when no IVarService exists for "dupontnode"; otherwise it
     * returns the service's cover data.
     */
    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        IVarService dupontService = IVarService.getInstance("dupontnode", canvasBox, formView);
        if (dupontService == null) {
            return Collections.emptyList();
        }
        return dupontService.getCoverData(itemList, filterItemList);
    }

    /**
     * Builds member coordinates for one config chosen by configIndex. The config's own dim and
     * member go in first, then its other dims together with the selector filter map through
     * setOtherDim. Any dataset dimension still missing is then filled by fillMissMember, using the
     * dataset's dimension order.
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox,CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView ) {

        DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
        Long modelId = IDUtils.toLong(dupontModel.getModel());
        Long datasetId = IDUtils.toLong(dupontModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // getIntValue yields 0 when configIndex is absent, so the first config is used. An index
        // past the list end throws from List.get; the null check only catches a null entry.
        BizValue config = dupontModel.getDupontConfig().get(reqParam.getIntValue("configIndex"));
        if (config == null) {
            return null;
        }
        //视图
        JSONObject dimensionViews = config.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

        Map<String, String> memberInfo = new HashMap<>(20);
        // Added before setOtherDim and fillMissMember run, so the config's own member is in the
        // map when they see it.
        memberInfo.put(config.getDim(),config.getNum());
        setOtherDim(config.getDims(),filterDim,memberInfo);

        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);

        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        dto.setViewMap(viewMap);

        return dto;
    }

}
