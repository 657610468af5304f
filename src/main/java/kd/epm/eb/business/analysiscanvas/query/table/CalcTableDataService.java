/*
 * Recalculates an existing table by overriding the row and column steps of BaseDataService. When
 * the table's saved meta has a rows or cols array whose group count matches the configured
 * dimension groups, each group's view map and query members are rebuilt from that meta, and the
 * meta arrays are passed back as they are. Otherwise the base class builds them from
 * configuration. setCommand queues UPDATE_CELL_VAL so that only cell values are refreshed.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableModel;

/**
 * 重新计算已有表格：行、列沿用表格当前的元数据（已展开的行、已追加的函数列都保留），
 * 只重新查询单元格的值；表格还没有元数据或分组数已变时按配置重新构建。
 */
public class CalcTableDataService extends BaseDataService {

    public CalcTableDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    protected void setCommand(TableModel tableModel, JSONObject calcParam) {
        // A null calculation parameter is sent as an empty string rather than null.
        tableModel.addCommand(TableCommandEnum.UPDATE_CELL_VAL, calcParam == null ? "" : calcParam);
    }

    @Override
    protected void buildRowMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> rowDimList,
                                        List<Map<String, Long>> rowViewList, List<Map<String, Set<String>>> rowQueryDimList,
                                        JSONArray metaRowArr, JSONObject calcParam, Map<String, String> filterDim) {
        // The saved rows array must hold one entry per configured row group. For example, two
        // configured groups against a saved rows array of three forces a rebuild from
        // configuration.
        JSONArray oldMeta = getOldMeta(tableModel, "rows", rowDimList.size());
        if (oldMeta == null) {
            super.buildRowMetaAndQuery(item, tableModel, rowDimList, rowViewList, rowQueryDimList, metaRowArr, calcParam, filterDim);
            return;
        }
        // Fills the view, query-member and meta output lists in group order, one entry per group.
        reuseMeta(tableModel, rowDimList, rowViewList, rowQueryDimList, metaRowArr, oldMeta);
    }

    @Override
    protected void buildColMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> colDimList,
                                        List<Map<String, Long>> colViewList, List<Map<String, Set<String>>> colQueryDimList,
                                        JSONArray metaColArr, JSONObject calcParam, Map<String, String> filterDim) {
        JSONArray oldMeta = getOldMeta(tableModel, "cols", colDimList.size());
        if (oldMeta == null) {
            super.buildColMetaAndQuery(item, tableModel, colDimList, colViewList, colQueryDimList, metaColArr, calcParam, filterDim);
            return;
        }
        reuseMeta(tableModel, colDimList, colViewList, colQueryDimList, metaColArr, oldMeta);
    }

    /**
     * 表格现有的行或列元数据；分组数与配置不一致时返回 null。
     */
    protected JSONArray getOldMeta(TableModel tableModel, String key, int groupSize) {
        JSONObject meta = tableModel.getMeta();
        if (meta == null) {
            return null;
        }
        JSONArray arr = meta.getJSONArray(key);
        // A missing array, or one whose size differs from groupSize, returns null so the caller
        // falls back to building from configuration.
        if (arr == null || arr.size() != groupSize) {
            return null;
        }
        return arr;
    }

    /**
     * 按已有元数据组装每个分组的视图与查询成员，元数据原样放回。
     */
    protected void reuseMeta(TableModel tableModel, List<List<DimensionModel>> dimList, List<Map<String, Long>> viewList,
                             List<Map<String, Set<String>>> queryDimList, JSONArray metaArr, JSONArray oldMeta) {
        JSONObject dimensionViews = tableModel.getDimensionViews();
        List<DimensionModel> tableOtherDims = tableModel.getDims();
        for (int index = 0; index < dimList.size(); index++) {
            // Each group starts from a fresh view map built from the table's other dimensions.
            // Each meta dimension then overrides its own entry with the view configured for this
            // group index.
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);
            Map<String, Set<String>> queryDim = new HashMap<>(20);
            JSONArray metaDimArr = oldMeta.getJSONArray(index);
            for (int i = 0; i < metaDimArr.size(); i++) {
                JSONObject metaDim = metaDimArr.getJSONObject(i);
                String dimNumber = metaDim.getString("dim");
                viewMap.put(dimNumber, ModelHelper.getViewId(dimNumber, dimensionViews, index));
                // A LinkedHashSet keeps member order as it is in the meta and drops repeated keys.
                // A dimension with no mems array is queried with an empty set.
                Set<String> memberSet = new LinkedHashSet<>(16);
                JSONArray mems = metaDim.getJSONArray("mems");
                if (mems != null) {
                    for (int j = 0; j < mems.size(); j++) {
                        // Each meta member's k field holds the member number used for querying.
                        memberSet.add(mems.getJSONObject(j).getString("k"));
                    }
                }
                queryDim.put(dimNumber, memberSet);
            }
            viewList.add(viewMap);
            queryDimList.add(queryDim);
            // The array taken from the old meta is added as is, so this group's meta keeps its
            // previous dimensions and members.
            metaArr.add(metaDimArr);
        }
    }
}
