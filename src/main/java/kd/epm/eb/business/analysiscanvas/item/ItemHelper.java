/*
 * Dispatches a canvas's components to the ItemService for their type. Components are grouped by
 * type in first-seen order, and those without a type are dropped. Select components are skipped
 * for query building and result processing because they only supply filter values. getDataFromBox
 * restores the select components first, then restores the other groups with those filters.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;

/**
 * 按组件类型分组，把画布的组件交给各自的 ItemService。过滤器（select）组件只提供过滤值，
 * 不参与查询；读取沙盘数据时过滤器先恢复，其余组件再按恢复后的过滤值恢复。
 */
public class ItemHelper {

    private static class InnerClass {
        private static final ItemHelper instance = new ItemHelper();
    }

    public static ItemHelper getInstance() {
        return InnerClass.instance;
    }

    private ItemHelper() {
    }

    public void buildQueryDim(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                              List<QueryDto> queryList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam,
                              IFormView formView) {
        // Groups run in the order their type first appears in itemList; a type for which
        // ItemService.getInstance returns null is skipped.
        groupByType(itemList).forEach((type, items) -> {
            if (AnalysisCanvasConstants.TYPE_SELECT.equals(type)) {
                return;
            }
            ItemService itemService = ItemService.getInstance(type);
            if (itemService != null) {
                itemService.buildQueryDim(canvasBox, type, items, filterItemList, queryList, optType, calcParam, formView);
            }
        });
    }

    public void processQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> queryList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam,
                                   IFormView formView) {
        groupByType(itemList).forEach((type, items) -> {
            if (AnalysisCanvasConstants.TYPE_SELECT.equals(type)) {
                return;
            }
            ItemService itemService = ItemService.getInstance(type);
            if (itemService != null) {
                itemService.processQueryResult(canvasBox, type, items, filterItemList, queryList, optType, calcParam, formView);
            }
        });
    }

    public void getDataFromBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, Map<String, String> boxData,
                               IFormView formView) {
        // Filters are restored before other components, which receive filterItemList, while the
        // select service itself is given null as its filter list.
        List<CustomItem> filterItemList = ModelHelper.getItems(AnalysisCanvasConstants.TYPE_SELECT, itemList);
        ItemService filterService = ItemService.getInstance(AnalysisCanvasConstants.TYPE_SELECT);
        // The select service is called only when at least one select component exists.
        if (filterService != null && !filterItemList.isEmpty()) {
            filterService.getDataFromBox(filterItemList, canvasBox, null, boxData, formView);
        }
        groupByType(itemList).forEach((type, items) -> {
            if (AnalysisCanvasConstants.TYPE_SELECT.equals(type)) {
                return;
            }
            ItemService itemService = ItemService.getInstance(type);
            if (itemService != null) {
                itemService.getDataFromBox(items, canvasBox, filterItemList, boxData, formView);
            }
        });
    }

    private Map<String, List<CustomItem>> groupByType(List<CustomItem> itemList) {
        Map<String, List<CustomItem>> groups = new LinkedHashMap<>(16);
        if (itemList == null) {
            return groups;
        }
        for (CustomItem item : itemList) {
            // Items with a null type belong to no group and are never dispatched.
            if (item.getType() == null) {
                continue;
            }
            groups.computeIfAbsent(item.getType(), k -> new ArrayList<>(8)).add(item);
        }
        return groups;
    }
}
