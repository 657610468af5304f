/*
 * Runs selector-type canvas items, whose SelectModel holds one chosen value plus a dimension with
 * its member list and dimension views. Saving stores each item's raw value in canvas box data and
 * also puts a JSON map of item id to value into the page cache; restoring copies stored values
 * back and then rebuilds the options for the whole list. Quote building records the dataset, its
 * views and every listed member of the selector's dimension. The calculation, none-member,
 * variable, cover-data and dimension-info hooks are no-ops or return null for selectors.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 选择器服务
 */
public class SelectorItemService extends AbstractItemService {

    /**
     * Page-cache key for a JSON object mapping item id to selected value; it is rewritten whole on
     * each save, so it holds only the items from the latest save.
     */
    private static final String SELECT_CACHE_VALUES = "selectCacheValues";

	@Override
	public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // Unlike reports, the raw value string is stored as the row's data, without a JSON
        // wrapper. A null value leaves the row's data null and, under fastjson's defaults, drops
        // the key from the cached JSON: items "a" = "x" and "b" = null give {"a":"x"}.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        //1.查询出已存在的数据
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);
        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        // The map is sized to the item count, since each item adds at most one key.
        JSONObject values = new JSONObject(itemList.size());
        itemList.forEach(item -> {
            //2.构造要存入sandbox的item数据
            AnalysisCanvasBoxData analysisCanvasBoxData = boxDataMap.get(item.getId());
            if (analysisCanvasBoxData == null) {
                analysisCanvasBoxData = AnalysisCanvasBoxDataService.getInstance()
                        .buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
            String value = selectModel.getValue();
            analysisCanvasBoxData.setData(value);
            values.fluentPut(item.getId(), value);
            saveItemDataList.add(analysisCanvasBoxData);
        });
        //3.删除不存在的item数据
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        //4.保存item数据到canvas_box_data
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
        //5.保存变量值到缓存
        formView.getPageCache().put(SELECT_CACHE_VALUES, values.toJSONString());
	}

    /**
     * Only non-empty stored values overwrite the model, so an item with no stored row keeps its
     * current value instead of being cleared as reports are.
     */
    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                               Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
            String value = boxData.get(item.getId());
            if (StringUtils.isNotEmpty(value)) {
                selectModel.setValue(value);
            }
            ModelHelper.updateModel(item, selectModel);
        });
        // Options are built once after every item has been updated, so they are built from the
        // restored values.
        ModelHelper.buildOption(itemList, formView);
    }

    /**
     * Clears the chosen value, member list and name and sets add to false; the model, dataset,
     * dimension and views stay.
     */
    @Override
	public void clearItemValue(List<CustomItem> itemList) {
		itemList.forEach(item -> {
			SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
			selectModel.setValue(null);
			selectModel.setMembers(null);
			selectModel.setName(null);
			selectModel.setAdd(false);
			ModelHelper.updateModel(item, selectModel);
		});
	}

    /**
     * Appends one dataset quote and the view quotes per item, then one member quote for each
     * member in the selector's dimension list, unlike reports, which quote only the first member;
     * an empty list adds no member quotes. The dimension is resolved once per item.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
			SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
			Long modelId = IDUtils.toLong(selectModel.getModel());
			Long datasetId = IDUtils.toLong(selectModel.getDataset());
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			//建立数据集引用
			quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId,
					MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));

			JSONObject dimensionViews = selectModel.getDimensionViews();
			Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
			List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap,
					MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
			if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
				quotes.addAll(viewQuoteDao);
			}

			String dimNumber = selectModel.getDim().getDim();
			List<MemberModel> memberModels = selectModel.getDim().getMems();
			Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
			long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
			for (MemberModel memberModel : memberModels) {
				Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memberModel.getNum());
				quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
						MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
			}
		});
	}

    /**
     * Selectors add no none-members, so this does nothing.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        //选择器不涉及

    }

    /**
     * Selectors carry no variables to process, so calculated change members are ignored here.
     */
    @Override
	public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                               Map<String, ValueDto> calcChangeMembers, IFormView formView) {
		//选择器没有变量

	}

    /**
     * Returns null rather than an empty list, since selectors give no cover data.
     */
    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
                                        List<CustomItem> filterItemList, IFormView formView) {
        //选择器不支持画布覆盖
        return null;
    }

    /**
     * Selectors map to no cells, so no dimension info is returned.
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList,
                                 JSONObject reqParam, IFormView formView) {
        //选择器不适用
        return null;
    }

}
