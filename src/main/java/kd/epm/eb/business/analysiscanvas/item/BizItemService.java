/*
 * Handles canvas items whose stored model is a BizModel: a model and dataset plus a list of
 * configs, each holding a target dimension member, more dimension selections and dimension views.
 * Each method reads the item's BizModel through ModelHelper and works config by config. Methods
 * that change the configs store the model back with ModelHelper.updateModel. buildItemQuote turns
 * the selections into MemberQuoteDao records added to the caller's list, addNoneMember pads
 * configs with absent dimensions, and getDimInfo resolves one config into a dimension-to-member
 * map with view ids.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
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

public class BizItemService extends AbstractItemService {

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
    }

    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {

    }

    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        // Every config's value is set to null on the model read from the item, then stored back;
        // dimension selections and views are left as they are.
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            bizModel.getBizConfig().forEach(config -> config.setValue(null));
            ModelHelper.updateModel(item, bizModel);
        });
    }

    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        // Quotes are only appended to the caller's list. Per item, the dataset quote comes first,
        // then for each config its view quotes, its single-select dimension members and finally
        // its own dimension member.
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            Long modelId = IDUtils.toLong(bizModel.getModel());
            Long datasetId = IDUtils.toLong(bizModel.getDataset());
            // One model cache per item serves the dimension and member lookups of all its configs.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // The dataset itself is quoted once per item, as a DATASET-type record, before any
            // config is walked.
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            bizModel.getBizConfig().forEach(config -> {
                JSONObject dimensionViews = config.getDimensionViews();
                Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
                List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap, MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
                // CollectionUtils.isNotEmpty also covers a null result, so a config without view
                // quotes adds nothing here.
                if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                    quotes.addAll(viewQuoteDao);
                }
                // Quote the first member of every single-select dimension
                config.getDims().forEach(dim -> {
                    // Only dimensions flagged single-select are quoted, and only their first
                    // member, so such a dimension is expected to carry at least one member or
                    // get(0) throws.
                    if (dim.getS()) {
                        String dimNumber1 = dim.getDim();
                        String memNumber1 = dim.getMems().get(0).getNum();
                        // The member is looked up under the view that the config's dimensionViews
                        // assign to this dimension, so the quoted member id matches the view the
                        // user picked.
                        long viewId1 = ModelHelper.getViewId(dimNumber1, dimensionViews);
                        Dimension dimension1 = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber1);
                        Member member1 = ModelHelper.getMember(item.getName(), modelCache, dimNumber1, viewId1, memNumber1);
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension1.getId(), member1.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                    }
                });

                // The config's own dim/num pair is quoted in every case, even if the same
                // dimension also appears in getDims.
                String dimNumber = config.getDim();
                String memNumber = config.getNum();
                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            });
        });
    }

    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            // Items bound to a different dataset are skipped entirely and are not written back.
            if (datasetId != IDUtils.toLong(bizModel.getDataset())) {
                return;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(bizModel.getModel()));
            bizModel.getBizConfig().forEach(config -> {
                // Keyed by dimension number; the merge function keeps the later entry, so a
                // duplicated dimension in the config does not make toMap throw.
                Map<String, DimensionModel> modelDimMap = config.getDims().stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
                // Dimensions missing from the config are fixed to their none member
                dimNumbers.forEach(dimNumber -> {
                    // Example: for dimNumbers [Entity, Account, Version] and a config whose dims
                    // hold only Entity, Account and Version are each appended as single-select
                    // with one member, the dimension's none number, scoped RangeEnum.ONLY.
                    if (modelDimMap.containsKey(dimNumber)) {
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

                    // The new dimension goes straight into the config's own dims list, so the
                    // change reaches the model that is stored back below.
                    config.getDims().add(dimensionModel);
                });
            });
            // Stored once per item, after all of its configs have been padded.
            ModelHelper.updateModel(item, bizModel);
        });
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers, IFormView formView) {

    }

    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        return null;
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
        Long modelId = IDUtils.toLong(bizModel.getModel());
        Long datasetId = IDUtils.toLong(bizModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // Keeps the dataset's dimension order from the cache; fillMissMember uses this list to
        // find the dimensions still without a member.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // configIndex picks the config by position; fastjson's getIntValue yields 0 when the key
        // is absent, so the first config is used by default.
        BizValue config = bizModel.getBizConfig().get(reqParam.getIntValue("configIndex"));
        if (config == null) {
            return null;
        }
        JSONObject dimensionViews = config.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
        // Filter values come from the selector items that apply to this item.
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
        Map<String, String> memberInfo = new HashMap<>(20);
        // The config's own member goes in first, setOtherDim then adds the config's other
        // dimensions together with the filter values, and fillMissMember fills in members for the
        // remaining dataset dimensions.
        memberInfo.put(config.getDim(), config.getNum());
        setOtherDim(config.getDims(), filterDim, memberInfo);
        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);
        // The result bundles the model and dataset ids, the full dimension-to-member map and the
        // config's dimension-to-view ids.
        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        dto.setViewMap(viewMap);
        return dto;
    }
}
