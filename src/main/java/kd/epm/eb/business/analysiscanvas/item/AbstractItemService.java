/*
 * Shared base for component services. For each component it looks up the IDataService for that
 * component and box, and delegates first the building of query dimensions and then the processing
 * of results, one component at a time. After results are processed, afterProcessQueryResult gives
 * subclasses a hook. queryBaseValue serves a table component on its own: it expands each table
 * dimension's members through the model cache and fixes the remaining dimensions from default
 * members or filter selectors. It then runs one base data query and writes each member
 * combination, with its cell value, into the table model's raw data.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.query.IDataService;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 组件服务的公共流程：查询维度的构建与结果处理交给组件类型对应的数据服务（IDataService），
 * 处理完后调用 afterProcessQueryResult 让子类补充自己的收尾。
 */
public abstract class AbstractItemService implements ItemService {

    private static final Log log = LogFactory.getLog(AbstractItemService.class);

    @Override
    public void buildQueryDim(AnalysisCanvasBox canvasBox, String stackId, List<CustomItem> itemList,
                              List<CustomItem> filterItemList, List<QueryDto> queryDtos,
                              AnalysisCanvasConstants.OptType optType, JSONObject param, IFormView formView) {
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        for (CustomItem item : itemList) {
            // Each item gets its own data service and is passed alone as a singleton list; an item
            // whose service lookup returns null is skipped without notice.
            IDataService dataService = IDataService.getInstance(item, canvasBox, formView);
            if (dataService != null) {
                dataService.buildQueryDim(Collections.singletonList(item), filterItemList, queryDtos, optType, param);
            }
        }
    }

    @Override
    public void processQueryResult(AnalysisCanvasBox canvasBox, String stackId, List<CustomItem> itemList,
                                   List<CustomItem> filterItemList, List<QueryDto> queryDtos,
                                   AnalysisCanvasConstants.OptType optType, JSONObject param, IFormView formView) {
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        for (CustomItem item : itemList) {
            IDataService dataService = IDataService.getInstance(item, canvasBox, formView);
            if (dataService != null) {
                dataService.processQueryResult(Collections.singletonList(item), filterItemList, queryDtos, optType, param);
            }
        }
        // The hook runs once per call, after all items, including when some items were skipped for
        // lack of a data service.
        afterProcessQueryResult(canvasBox, itemList, optType, param);
    }

    /**
     * 查询结果写回组件后的收尾，子类按需覆盖；默认只记录处理过的组件数。
     */
    protected void afterProcessQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
                                           AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // Reached only from processQueryResult after its empty check, so itemList is not empty
        // here unless a subclass calls it directly.
        log.debug("analysisCanvas processQueryResult box:{} items:{} optType:{}",
                canvasBox == null ? null : canvasBox.getId(), itemList.size(), optType);
    }

    /**
     * 组件其余维度的成员：选了默认成员的取第一个成员，否则取过滤器的值；已有的维度不覆盖。
     */
    protected void setOtherDim(List<DimensionModel> dims, Map<String, String> filterDim, Map<String, String> memberInfo) {
        // Dimensions already present in memberInfo keep their value, so callers fill the members
        // that should win first.
        if (dims == null) {
            return;
        }
        for (DimensionModel dimModel : dims) {
            String dimNumber = dimModel.getDim();
            if (memberInfo.containsKey(dimNumber)) {
                continue;
            }
            String memNumber;
            // Example: dimension Entity with S true and members [E01, E02] maps to E01; with S
            // false and filter {Entity: E05} it maps to E05; with neither, no entry is added.
            if (Boolean.TRUE.equals(dimModel.getS()) && CollectionUtils.isNotEmpty(dimModel.getMems())) {
                memNumber = dimModel.getMems().get(0).getNum();
            } else {
                memNumber = filterDim == null ? null : filterDim.get(dimNumber);
            }
            if (memNumber != null) {
                memberInfo.put(dimNumber, memNumber);
            }
        }
    }

    /**
     * 表格组件在沙盘里没有数据时，直接查询基础数据：每个表格维度按成员范围展开，
     * 其余维度取默认成员或过滤器的值，结果按“表格维度成员…, 值”一行写入 rawDatas。
     */
    protected void queryBaseValue(CustomItem item, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, IFormView formView) {
        // The whole query runs inside the try block; an AnalysisCanvasException becomes the item's
        // code and message and the model is still written back below, while any other exception
        // propagates.
        TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
        try {
            long modelId = IDUtils.toLong(tabModel.getModel());
            long datasetId = IDUtils.toLong(tabModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            JSONObject dimensionViews = tabModel.getDimensionViews();
            // A fresh mutable copy of the view map is what the query receives.
            Map<String, Long> viewMap = new HashMap<>(ModelHelper.getViewMap(dimensionViews));
            // Without filter components the filter map is empty, so only default members fix the
            // non-table dimensions.
            Map<String, String> filterDim = filterItemList == null ? Collections.emptyMap()
                    : ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

            Map<String, String> fixMembers = new HashMap<>(16);
            // Fixed members are gathered first; each table dimension below then replaces any fixed
            // member of the same dimension, both in queryDim and in every cell key.
            setOtherDim(tabModel.getDims(), filterDim, fixMembers);

            List<DimensionModel> tabs = tabModel.getTabs() == null ? Collections.emptyList() : tabModel.getTabs();
            List<List<String>> tabMembers = new ArrayList<>(tabs.size());
            Map<String, Set<String>> queryDim = new HashMap<>(16);
            fixMembers.forEach((dim, mem) -> queryDim.computeIfAbsent(dim, k -> new LinkedHashSet<>(1)).add(mem));
            for (DimensionModel tab : tabs) {
                String dimNumber = tab.getDim();
                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                Set<String> numbers = new LinkedHashSet<>(16);
                if (tab.getMems() != null) {
                    for (MemberModel memberModel : tab.getMems()) {
                        // Each selected member is expanded by its scope through the model cache,
                        // and the LinkedHashSet drops members reached by two selections while
                        // keeping first-seen order; a null result adds nothing, so a dimension can
                        // end up with no members.
                        List<Member> members = modelCache.getMemberSort(dimNumber, viewId, memberModel.getNum(), memberModel.getScope());
                        if (members != null) {
                            numbers.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                        }
                    }
                }
                // tabMembers is filled in tab order, which lets combination index i line up with
                // tabs.get(i) below.
                tabMembers.add(new ArrayList<>(numbers));
                queryDim.put(dimNumber, new LinkedHashSet<>(numbers));
            }

            List<QueryDto> queryList = new ArrayList<>(1);
            // queryList is handed to getQueryDto and then to queryBaseData, and the cell values
            // are read back from queryDto after that single query.
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, queryList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            QueryService.getInstance().queryBaseData(queryList, null);
            Map<MembersKey, BGCell> result = queryDto.getQueryResult();

            // The dataset's dimension numbers in cache order are passed to transToMembersKey
            // together with each cell's members to form the lookup key.
            List<String> sortedDimList = modelCache.getDimensionList(datasetId).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toList());
            JSONArray rawDatas = new JSONArray();
            List<List<String>> combinations = combine(tabMembers);
            // Example: tabs Account [A1, A2] and Period [P1] give rows [A1, P1, v1] and [A2, P1,
            // v2]; a combination with no cell gets null as its value.
            for (List<String> combination : combinations) {
                Map<String, String> cellMap = new HashMap<>(fixMembers);
                for (int i = 0; i < tabs.size(); i++) {
                    cellMap.put(tabs.get(i).getDim(), combination.get(i));
                }
                MembersKey key = ModelHelper.transToMembersKey(cellMap, sortedDimList, modelCache);
                BGCell cell = result.get(key);
                JSONArray row = new JSONArray(combination.size() + 1);
                row.addAll(combination);
                row.add(cell == null ? null : cell.getValue());
                rawDatas.add(row);
            }
            tabModel.setRawDatas(rawDatas);
            ModelHelper.fillTableDatas(tabModel);
        } catch (AnalysisCanvasException e) {
            item.setCode(e.getCode() == null ? AnalysisCanvasConstants.CODE_ERR_NORMAL : e.getCode());
            item.setMsg(e.getMessage());
        }
        // Runs both after success and after a caught AnalysisCanvasException, so the item receives
        // the model next to any error code and message set above.
        ModelHelper.updateModel(item, tabModel);
    }

    /**
     * 各维度成员列表的笛卡尔积，按维度顺序。
     */
    private static List<List<String>> combine(List<List<String>> lists) {
        // Starts from one empty prefix; each dimension multiplies the rows by its member count, so
        // a dimension with no members yields no rows at all.
        List<List<String>> result = new ArrayList<>();
        result.add(new ArrayList<>(0));
        for (List<String> members : lists) {
            List<List<String>> next = new ArrayList<>(result.size() * Math.max(1, members.size()));
            for (List<String> prefix : result) {
                for (String member : members) {
                    List<String> row = new ArrayList<>(prefix);
                    row.add(member);
                    next.add(row);
                }
            }
            result = next;
        }
        // With no lists, the loop leaves a single empty prefix, which is replaced by an empty
        // result so no blank row is written.
        return lists.isEmpty() ? new ArrayList<>(0) : result;
    }
}
