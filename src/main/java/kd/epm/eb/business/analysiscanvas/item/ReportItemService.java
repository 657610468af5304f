/*
 * Runs report-type canvas items: each item's ReportModel is read from the item, and its
 * spreadsheet template is rebuilt from two page-cache entries keyed by item id. A fixed or dynamic
 * report service, chosen by template type, then calculates, applies changed members, produces
 * cover data or resolves the members behind selected cells. Results go back into the item through
 * ModelHelper.updateModel, and each item's change members are persisted to canvas box data and
 * read back from it in the same shape. Quote building records the dataset, its dimension views and
 * the first member of every flagged dimension, for reference tracking.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.analysiscanvas.query.report.AbstractReportService;
import kd.epm.eb.business.analysiscanvas.query.report.DynamicReportService;
import kd.epm.eb.business.analysiscanvas.query.report.FixReportService;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 报表服务
 */
public class ReportItemService extends AbstractItemService {

	/**
	 * Logger used when stored change members cannot be turned into a list of maps while restoring
	 * from the box.
	 */
	private static final Log log = LogFactory.getLog(ReportItemService.class);

	/**
	 * Calculates each item independently; an AnalysisCanvasException marks only that item with
	 * code 1 and the exception message, so the remaining items still calculate, while any other
	 * exception stops the loop and leaves the method.
	 */
	public void calc(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                     AnalysisCanvasConstants.CalcType calcType, AnalysisCanvasConstants.OptType optType, JSONObject calcParam, IFormView formView) {
        itemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);

            // An item whose template is not in the page cache is skipped silently: its model is
            // not touched and it gets no error code.
            ITemplateModel templateModel = getTemplateModel(item.getId(), reportModel, formView);
            //若没有模版信息，无法计算
            if (templateModel == null) {
                return;
            }

            try {
                //初始化取值服务实现
                AbstractReportService reportService = getReportService(item.getId(), canvasBox, templateModel, reportModel, formView);
                reportService.calc(canvasBox, calcType, optType, calcParam);
                // Writes the model back after calc so that whatever the report service changed on
                // the shared reportModel instance reaches the item's stored JSON.
                ModelHelper.updateModel(item, reportModel);
            } catch (AnalysisCanvasException e) {
                item.setCode(1);
                item.setMsg(e.getMessage());
            }
        });

		// The save runs once after the loop and covers every item in the list, including skipped
		// and failed ones.
		if (ModelHelper.needSaveIntoBox(optType)) {
			saveDataIntoBox(canvasBox, itemList, formView);
		}

	}

	@Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // Only changeMembers is persisted, wrapped as {"changeMembers": [...]}; commands, cells
        // and data are not stored in the box. Existing rows are looked up by item id and reused,
        // so a repeated save updates a row instead of adding a second one.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        //1.查询出已存在的数据
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);
        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            //2.构造要存入sandbox的item数据
            AnalysisCanvasBoxData analysisCanvasBoxData = boxDataMap.get(item.getId());
            // An item with no stored row gets a new one built from the canvas id, box id and item
            // id, with empty data until set below.
            if (analysisCanvasBoxData == null) {
                analysisCanvasBoxData = AnalysisCanvasBoxDataService.getInstance()
                        .buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);

			JSONObject jsonObject = new JSONObject();
			// With fastjson's default settings a null value is left out of toJSONString, so an
			// item without change members is saved as "{}" and restores to null.
			jsonObject.fluentPut("changeMembers", reportModel.getChangeMembers());
            analysisCanvasBoxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(analysisCanvasBoxData);
        });
        //3.删除不存在的item数据
		AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        //4.保存item数据到canvas_box_data
		AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
	}

    /**
     * Resets changeMembers to null before reading, so an item with no stored row, or with stored
     * data that fails to convert, ends with no change members instead of keeping its previous
     * ones.
     */
    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                               Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            reportModel.setChangeMembers(null);
            JSONObject jsonObject = JSONObject.parseObject(boxData.get(item.getId()));
            if (jsonObject != null) {
                // The key suffix is the item id, e.g. item "a1" gives "refreshDataRows_a1", which
                // matches the per-item page-cache naming used for templates.
                String pageCacheKeySuffix = "_" + item.getId();
                // The form view may be null here, in which case no page cache entry is cleared.
                if (formView != null) {
                    //清理数据行刷新缓存
                    formView.getPageCache().remove("refreshDataRows" + pageCacheKeySuffix);
                }

                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                    if (jsonArray != null) {
                        // Each array element is cast to a map; fastjson parses JSON objects as
                        // JSONObject, which is a Map, while any other element type throws inside
                        // the stream and is caught below, leaving changeMembers null.
                        List<Map<String, Object>> changeMembers = jsonArray.stream().map(data -> (Map<String, Object>) data)
                                .collect(Collectors.toList());
                        reportModel.setChangeMembers(changeMembers);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            // Written back even when nothing was restored, so the reset to null reaches the item.
            ModelHelper.updateModel(item, reportModel);
        });
    }

    /**
     * Clears only the computed state (commands, changed cells, data and change members); the
     * model, dataset, dims and template settings stay so the item can be calculated again.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
			ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
			reportModel.setCommands(null);
            reportModel.setChangeCells(null);
            reportModel.setData(null);
            reportModel.setChangeMembers(null);
			ModelHelper.updateModel(item, reportModel);
		});
	}

    /**
     * Appends to the shared quotes list: one dataset quote per item (dimension and member ids
     * zero, dataset id in the member slot), the quotes for its dimension views, then one member
     * quote for each dimension whose s flag is set.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            Long modelId = IDUtils.toLong(reportModel.getModel());
            Long datasetId = IDUtils.toLong(reportModel.getDataset());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            //建立数据集引用
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId,
                    MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            JSONObject dimensionViews = reportModel.getDimensionViews();
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap,
                    MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
            if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                quotes.addAll(viewQuoteDao);
            }

			reportModel.getDims().forEach(dim -> {
				if (dim.getS()) {
					String dimNumber = dim.getDim();
					// Only the first member of a flagged dimension is quoted, so such a dimension
					// needs at least one member in its list.
					String memNumber = dim.getMems().get(0).getNum();
					// The view id is taken from the item's dimensionViews for this dimension
					// number and decides which view the member number is looked up in.
					long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
					Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
					Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
					quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
						MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
				}
			});
		});
	}

    /**
     * Reports contribute no none-members, so this does nothing.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        //报表不涉及

    }

    /**
     * Lets the report service apply the calculated change members to the model and template, then
     * drops changeCells so cell changes from before are not carried on the item.
     */
    @Override
	public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                               Map<String, ValueDto> calcChangeMembers, IFormView formView) {
        itemList.forEach(item -> {
            String itemId = item.getId();
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            ITemplateModel templateModel = getTemplateModel(itemId, reportModel, formView);
            //若没有模版信息，无法计算
            if (templateModel == null) {
                return;
            }

            //初始化取值服务实现
            AbstractReportService reportService = getReportService(itemId, canvasBox, templateModel, reportModel, formView);
            reportService.processItemChangeMember(canvasBox, reportModel, templateModel, calcChangeMembers);
            reportModel.setChangeCells(null);
            ModelHelper.updateModel(item, reportModel);
        });
	}

    /**
     * Collects SaveDto entries from every item with a cached template into one list; items without
     * a template add nothing, and the result is an empty list, not null, when no item contributes.
     */
    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
                                        List<CustomItem> filterItemList, IFormView formView) {
        List<SaveDto> saveDtoList = new ArrayList<>(4);
        itemList.forEach(item -> {
            String itemId = item.getId();
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            ITemplateModel templateModel = getTemplateModel(itemId, reportModel, formView);
            //若没有模版信息，无法计算
            if (templateModel == null) {
                return;
            }

            //初始化取值服务实现
            AbstractReportService reportService = getReportService(itemId, canvasBox, templateModel, reportModel, formView);
            reportService.getCoverData(reportModel, saveDtoList);
        });
        return saveDtoList;
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList,
                                 JSONObject reqParam, IFormView formView) {
        ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
        Long modelId = IDUtils.toLong(reportModel.getModel());
        Long datasetId = IDUtils.toLong(reportModel.getDataset());
        JSONObject dimensionViews = reportModel.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);

        String itemId = item.getId();
        ITemplateModel templateModel = getTemplateModel(itemId, reportModel, formView);
        //若没有模版信息，无法计算
        if (templateModel == null) {
            return null;
        }

        //初始化取值服务实现
        AbstractReportService reportService = getReportService(itemId, canvasBox, templateModel, reportModel, formView);

        // Converts each unit setting's BigDecimal to its string form, e.g. new BigDecimal("10000")
        // becomes "10000", keeping the boolean flag; keys come from a map, so toMap meets no
        // duplicates.
        Map<String, Pair<Boolean, BigDecimal>> unitSetting = OlapQuerySync.getUnitSettings(templateModel);
        Map<String, org.apache.commons.lang3.tuple.Pair<Boolean, String>> unitSettingMap = unitSetting.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> {
                    Pair<Boolean, BigDecimal> pair = v.getValue();
                    return org.apache.commons.lang3.tuple.Pair.of(pair.p1, pair.p2.toString());
                }));

        // A blank data unit on the template base info is reported as "0".
        String dataUnit = StringUtils.isNotBlank(templateModel.getTemplateBaseInfo().getDataunit()) ?
                templateModel.getTemplateBaseInfo().getDataunit() : "0";

        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setTemplateId(IDUtils.toLong(reportModel.getTempId()));
        dto.setViewMap(viewMap);
        dto.setDataUnit(dataUnit);
        dto.setUnitSetting(unitSettingMap);

        // A missing "range" key gives null, which isTrue treats as false, so the single-cell path
        // runs; missing row or column keys read as 0.
        Boolean rangeFlag = reqParam.getBoolean("range");
        if (BooleanUtils.isTrue(rangeFlag)) {
            int startRow = reqParam.getIntValue("startRow");
            int endRow = reqParam.getIntValue("endRow");
            int startCol = reqParam.getIntValue("startCol");
            int endCol = reqParam.getIntValue("endCol");

            Set<String> rowDimSet = new HashSet<>(10);
            List<Map<String, String>> memberInfoList = new ArrayList<>();
            // Bounds are inclusive and walked row by row: startRow 2, endRow 3, startCol 1, endCol
            // 2 visits (2,1), (2,2), (3,1), (3,2). If a start exceeds its end, no cell is visited
            // and both result collections stay empty.
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    org.apache.commons.lang3.tuple.Pair<Map<String, String>, Map<String, Long>> memberAndViewMap = reportService.getMemberAndViewMap(row, col);
                    if (memberAndViewMap == null || MapUtils.isEmpty(memberAndViewMap.getLeft())) {
                        continue;
                    }
                    Map<String, String> memberInfo = memberAndViewMap.getLeft();
                    // A cell is skipped entirely when any of its member numbers is blank, so it
                    // adds no member info, no row dimensions and no view map.
                    Optional<String> optional = memberInfo.values().stream().filter(StringUtils::isBlank).findAny();
                    //存在空值
                    if (optional.isPresent()) {
                        continue;
                    }
                    memberInfoList.add(memberInfo);
                    Set<String> rowDim = reportService.getRowDim(row, col);
                    if (CollectionUtils.isNotEmpty(rowDim)) {
                        rowDimSet.addAll(rowDim);
                    }
                    // The view map is overwritten for each accepted cell, so the result holds the
                    // last accepted cell's map; with no accepted cell it keeps the item-level map
                    // set above.
                    dto.setViewMap(memberAndViewMap.getRight());
                }
            }
            dto.setRowDimSet(rowDimSet);
            dto.setMemberInfoList(memberInfoList);
        } else {
            // For a single cell, member info is set only when every member number is non-blank,
            // but the view map is replaced whenever the cell has any member map at all.
            int row = reqParam.getIntValue("row");
            int col = reqParam.getIntValue("col");
            org.apache.commons.lang3.tuple.Pair<Map<String, String>, Map<String, Long>> memberAndViewMap = reportService.getMemberAndViewMap(row, col);
            if (memberAndViewMap != null && MapUtils.isNotEmpty(memberAndViewMap.getLeft())) {
                Map<String, String> memberInfo = memberAndViewMap.getLeft();
                Optional<String> optional = memberInfo.values().stream().filter(StringUtils::isBlank).findAny();
                //值均不为空
                if (!optional.isPresent()) {
                    dto.setMemberInfo(memberInfo);
                    dto.setMemberInfoList(Collections.singletonList(memberInfo));
                }
                dto.setViewMap(memberAndViewMap.getRight());
            }
        }
        // Null is returned only when the item has no cached template; otherwise the DTO always
        // carries model, dataset, template, unit and view data.
        return dto;
    }


    /**
     * Rebuilds the template from the page-cache entries "templateModelCacheKey_<itemId>" and
     * "templateBaseCacheKey_<itemId>"; an empty model entry or a model that does not parse gives
     * null. The callers read the template type and data unit from the base info, so both entries
     * are expected together. The item's own dimension views are set onto the template on every
     * call.
     */
    private ITemplateModel getTemplateModel(String itemId, ReportModel reportModel, IFormView formView) {
		String templateData = formView.getPageCache().get("templateModelCacheKey_" + itemId);
		if (StringUtils.isEmpty(templateData)) {
			return null;
		}
		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
		if (templateModel == null) {
			return null;
		}
		String templateBaseData = formView.getPageCache().get("templateBaseCacheKey_" + itemId);
		BgTemplate bgTemplate = JSON.parseObject(templateBaseData, BgTemplate.class);
		templateModel.setTemplateBaseInfo(bgTemplate);
		templateModel.setDimemsionViews(ModelHelper.getViewMap(reportModel.getDimensionViews()));
		return templateModel;
	}

    /**
     * Builds a new service on each call, not cached: a template whose type string equals the EBFIX
     * number gets the fixed service, and every other value gets the dynamic service.
     */
    @NotNull
    private AbstractReportService getReportService(String itemId, AnalysisCanvasBox canvasBox, ITemplateModel templateModel,
                                                   ReportModel reportModel, IFormView formView) {
        String templateType = String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype());
        AbstractReportService reportService;
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType)) {
            //若模板为固定模板，调用FixReportService
            reportService = new FixReportService(itemId, canvasBox, reportModel, templateModel, formView);
        } else {
            //若非固定模板，调用DynamicReportService
            reportService = new DynamicReportService(itemId, canvasBox, reportModel, templateModel, formView);
        }
        return reportService;
    }


}
