/*
 * Keeps global forecast change members per model and dataset in box data rows, and turns them back
 * into predict items. saveDataIntoBox merges each item's changeMembers into stored JSON nested as
 * changeInfo, then model id, then dataset id, then changeMembers. Entries are keyed by toDimMap's
 * hash, so a newer entry for the same coordinates replaces the stored one. getDataFromBox reads
 * the entry under id 10000 and appends one new item for each model and dataset found. Variable
 * replacement and cover data go through the IVarService for "predict", and the remaining methods
 * do nothing.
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
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PredictModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 全局预测
 *
 */
public class PredictItemService extends AbstractItemService{

    /**
     * Used only by getDataFromBox, to log a failure while walking the stored JSON.
     */
    private static final Log log = LogFactory.getLog(PredictItemService.class);

    /**
     * Items with an empty change member list get no row, though their ids are still passed to the
     * delete call. For an existing row, the old JSON is parsed and extended, so entries saved
     * earlier for other coordinates, models or datasets stay. Example: stored hashes {h1, h2} plus
     * current hashes {h2, h3} give h1, the current h2 and h3.
     */
    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);

        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            PredictModel predictModel = ModelHelper.getModel(item, PredictModel.class);
            List<Map<String, Object>> currChangeMembers = predictModel.getChangeMembers();
            if (CollectionUtils.isEmpty(currChangeMembers)) {
                return;
            }
            AnalysisCanvasBoxData analysisCanvasBoxData = boxDataMap.get(item.getId());
            JSONObject jsonObject;
            if (analysisCanvasBoxData == null) {
                analysisCanvasBoxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
                jsonObject = new JSONObject();
            } else {
                jsonObject = JSONObject.parseObject(analysisCanvasBoxData.getData());
            }
            Long modelId = IDUtils.toLong(predictModel.getModel());
            Long datasetId = IDUtils.toLong(predictModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

            // Each missing level is created and attached to its parent, so the datasetInfo updated
            // below stays reachable from jsonObject.
            JSONObject changeInfo = jsonObject.getJSONObject("changeInfo");
            if (changeInfo == null) {
                changeInfo = new JSONObject();
            }
            JSONObject modelInfo = changeInfo.getJSONObject(predictModel.getModel());
            if (modelInfo == null) {
                modelInfo = new JSONObject();
                changeInfo.put(predictModel.getModel(), modelInfo);
            }
            JSONObject datasetInfo = modelInfo.getJSONObject(predictModel.getDataset());
            if (datasetInfo == null) {
                datasetInfo = new JSONObject();
                modelInfo.put(predictModel.getDataset(), datasetInfo);
            }
            JSONArray changeMembers = datasetInfo.getJSONArray("changeMembers");
            Map<Long,Map<String, Object>> totalChangeMap = toDimMap(changeMembers, dimensionList);
            // Both lists are keyed with the same dimensionList, so equal coordinates hash alike,
            // and putAll lets the current entry replace the stored one.
            Map<Long,Map<String, Object>> currChangeMap = toDimMap(currChangeMembers, dimensionList);
            if(MapUtils.isNotEmpty(currChangeMap)) {
                totalChangeMap.putAll(currChangeMap);
            }
            // The values of a HashMap are written, so the stored change members do not keep their
            // earlier order.
            datasetInfo.fluentPut("changeMembers",totalChangeMap.values());
            jsonObject.fluentPut("changeInfo",changeInfo);

            analysisCanvasBoxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(analysisCanvasBoxData);
        });

        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
    }

    /**
     * Keys each change member map by ModelHelper.genDimMemHash over all its entries except _v, _t
     * and _vw, with each value turned into a string. Null or empty input gives a new mutable map,
     * so putAll can still run on it. When two maps hash alike, the later one wins.
     */
    private Map<Long,Map<String, Object>> toDimMap(List<?> list, List<Dimension> dimensionList) {
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(10);
        }
        Map<Long,Map<String, Object>> changeMemberMap = new HashMap<>(list.size());
        list.forEach(obj -> {
            Map<String, Object> map = null;
            // Stored entries come back from fastjson as JSONObject and are unwrapped with
            // getInnerMap; any other element is cast to Map directly.
            if (obj instanceof JSONObject) {
                map = ((JSONObject)obj).getInnerMap();
            } else {
                map = (Map<String, Object>) obj;
            }

            // String.valueOf never returns null, so toMap cannot hit its NullPointerException for
            // null values, and keys from one entry set are already distinct.
            Map<String,String> dimMap = map.entrySet().stream().filter(entry -> !"_v".equals(entry.getKey()) && !"_t".equals(entry.getKey()) && !"_vw".equals(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, v -> String.valueOf(v.getValue()),(o1, o2) -> o2));
            Long hashId = ModelHelper.genDimMemHash(dimensionList, dimMap);
            changeMemberMap.put(hashId, map);
        });
        return changeMemberMap;
    }

    /**
     * Reads only the boxData entry under "10000" and ignores the items already in itemList. For
     * every model id and dataset id under changeInfo that has a changeMembers array, it appends a
     * new predict item with id 10000, whose c holds the rebuilt PredictModel under "predictModel".
     * itemList must therefore accept additions. A cast or parse error stops the walk and is
     * logged; items already appended are kept.
     */
    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        JSONObject jsonObject = JSONObject.parseObject(boxData.get(String.valueOf(10000L)));
        if (jsonObject != null) {
            try {
                JSONObject changeInfo = jsonObject.getJSONObject("changeInfo");
                if (changeInfo != null) {
                    changeInfo.forEach((modelId, modelObj) -> {
                        JSONObject modelInfo = (JSONObject) modelObj;
                        modelInfo.forEach((datasetId,datasetObj) -> {
                            JSONObject datasetInfo = (JSONObject) datasetObj;
                            JSONArray jsonArray = datasetInfo.getJSONArray("changeMembers");
                            if (jsonArray != null) {
                                List<Map<String,Object>> changeMembers = jsonArray.stream().map(data -> {
                                    return (Map<String,Object>) data;
                                }).collect(Collectors.toList());

                                PredictModel predictModel = new PredictModel();
                                predictModel.setModel(modelId);
                                predictModel.setDataset(datasetId);
                                predictModel.setChangeMembers(changeMembers);

                                CustomItem customItem = new CustomItem();
                                customItem.setId(String.valueOf(10000L));
                                customItem.setC(new JSONObject().fluentPut("predictModel",predictModel));
                                customItem.setType("predict");
                                itemList.add(customItem);
                            }
                        });
                    });
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Clearing values, building quotes and adding none members do nothing for predict items.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {}

    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) { }

    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {}

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers,  IFormView formView ) {
        // When no IVarService is returned for "predict", the items are left unchanged.
        IVarService varService = IVarService.getInstance("predict", canvasBox, formView);
        if (varService == null) {
            return;
        }
        varService.processChangeMember(itemList, filterItemList, calcChangeMembers);
    }

    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        // Returns an immutable empty list when no IVarService exists for "predict".
        IVarService varService = IVarService.getInstance("predict", canvasBox, formView);
        if (varService == null) {
            return Collections.emptyList();
        }
        return varService.getCoverData(itemList, filterItemList);
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox,CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView ) {
        return null;
    }
}
