/*
 * Appends a year-on-year or month-on-month function column next to a clicked budget period column.
 * It first lets CalcTableDataService reuse or rebuild the column meta. Then, for each column
 * group, it finds the budget period dimension and works out the compare period from the model
 * cache. It inserts a meta member coded by FuncColEnum right after the clicked period and adds
 * that code to the group's query members. setCommand queues a column append followed by a partial
 * cell-value update.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableMetaMem;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 追加函数列（同比、环比）：在所点的预算期间列后面加一列，成员编码为“本期@比较期@类型”，
 * 查询时函数列换成两个真实期间，取值时按类型算差额或增长率。其余行列沿用当前元数据。
 */
public class ColAppendDataService extends CalcTableDataService {

    public ColAppendDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    protected void setCommand(TableModel tableModel, JSONObject calcParam) {
        tableModel.addCommand(TableCommandEnum.COL_APPEND, calcParam);
        // Both commands carry the same calcParam, which holds the function type and the clicked
        // cell.
        tableModel.addCommand(TableCommandEnum.UPDATE_PART_CELL_VAL, calcParam);
    }

    @Override
    protected void buildColMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> colDimList,
                                        List<Map<String, Long>> colViewList, List<Map<String, Set<String>>> colQueryDimList,
                                        JSONArray metaColArr, JSONObject calcParam, Map<String, String> filterDim) {
        // calcParam must be non-null here, because its type and cell are read right after the base
        // meta is built.
        super.buildColMetaAndQuery(item, tableModel, colDimList, colViewList, colQueryDimList, metaColArr, calcParam, filterDim);
        FuncColEnum funcColEnum = FuncColEnum.find(calcParam.getString("type"));
        JSONObject cell = calcParam.getJSONObject("cell");
        // An unknown type or a missing cell leaves the meta exactly as the base class built it,
        // with no column added.
        if (funcColEnum == null || cell == null) {
            return;
        }
        String dimNumber = cell.getString("colKey");
        String period = cell.getString("num");
        String bpNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // Only a click on a budget period column is accepted. Any other dimension raises an error
        // before any function column is inserted.
        if (!bpNumber.equals(dimNumber)) {
            throw new AnalysisCanvasException(ResManager.loadKDString("只能在预算期间列上追加同比、环比列。",
                    "AnalysisService_30", "epm-eb-business"));
        }
        long modelId = IDUtils.toLong(tableModel.getModel());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (int index = 0; index < metaColArr.size(); index++) {
            // The view is looked up per group index. For year-on-year, the periods-per-year count
            // depends on this view, so different groups can get different offsets.
            long viewId = ModelHelper.getViewId(bpNumber, tableModel.getDimensionViews(), index);
            JSONArray metaDimArr = metaColArr.getJSONArray(index);
            for (int i = 0; i < metaDimArr.size(); i++) {
                JSONObject metaDim = metaDimArr.getJSONObject(i);
                if (!bpNumber.equals(metaDim.getString("dim"))) {
                    continue;
                }
                // Computed once for each matching budget period dimension. It throws if the
                // clicked period has no member at the required offset.
                String comparePeriod = getComparePeriod(modelCache, viewId, period, funcColEnum);
                String funcNumber = funcColEnum.buildFuncColNumber(period, comparePeriod);
                JSONArray mems = metaDim.getJSONArray("mems");
                int pos = indexOf(mems, period);
                // Skips a group whose members do not contain the clicked period. It also skips one
                // that already has this function column, so repeating the same append adds no
                // duplicate.
                if (pos < 0 || indexOf(mems, funcNumber) >= 0) {
                    continue;
                }
                // The new member is a leaf that cannot be expanded further, with ONLY scope. It is
                // named by the type code, for example y2yRate.
                JSONObject metaMem = new TableMetaMem().number(funcNumber)
                        .name(funcColEnum.getNumber())
                        .isLeaf(Boolean.TRUE)
                        .hasNext(Boolean.FALSE)
                        .rootScope(RangeEnum.ONLY.getIndex())
                        .getJsonObj();
                // Inserting at pos + 1 puts the function column directly after the clicked period
                // and shifts later members right.
                mems.add(pos + 1, metaMem);
                // get(bpNumber) must return a set for any group whose meta lists the budget period
                // dimension; reuseMeta creates one entry per meta dimension.
                colQueryDimList.get(index).get(bpNumber).add(funcNumber);
            }
        }
    }

    private int indexOf(JSONArray mems, String number) {
        if (mems == null) {
            return -1;
        }
        for (int i = 0; i < mems.size(); i++) {
            // Compares against each member's key field k; number must be non-null.
            if (number.equals(mems.getJSONObject(i).getString("k"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 比较期：环比为同一层级的上一期；同比为上年同期，即向前移动一年内同层级期间的个数。
     */
    private String getComparePeriod(IModelCacheHelper modelCache, long viewId, String period, FuncColEnum funcColEnum) {
        String bpNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // Month-on-month steps back one member. Year-on-year steps back by the count of same-level
        // periods in a year, for example 12 when a year holds twelve months.
        int offset = 1;
        if (funcColEnum.isYearOnYear()) {
            offset = getPeriodsPerYear(modelCache, viewId, period);
        }
        // A negative offset moves to an earlier member in budget period order.
        Member compare = modelCache.getMemberOffset(bpNumber, period, -offset);
        if (compare == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("预算期间%1没有可比较的期间。",
                    "AnalysisService_31", "epm-eb-business", period));
        }
        return compare.getNumber();
    }

    private int getPeriodsPerYear(IModelCacheHelper modelCache, long viewId, String period) {
        String bpNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Member member = modelCache.getMember(bpNumber, viewId, period);
        if (member == null) {
            // If the period is not found in this view, the offset falls back to 1, so year-on-year
            // then behaves like month-on-month.
            return 1;
        }
        List<Member> parents = modelCache.getParents(viewId, member, false);
        Member root = modelCache.getRootMember(bpNumber, viewId);
        Member year = null;
        if (parents != null) {
            // Takes the ancestor with the smallest level value as the year, skipping the dimension
            // root.
            for (Member parent : parents) {
                if (root != null && root.getNumber().equals(parent.getNumber())) {
                    continue;
                }
                if (year == null || parent.getLevel() < year.getLevel()) {
                    year = parent;
                }
            }
        }
        if (year == null) {
            return 1;
        }
        // Counts members below the year that sit at the clicked period's level. For example, a
        // year with four quarters and twelve months, clicked on a quarter, gives 4.
        List<Member> periods = modelCache.getMemberSort(bpNumber, viewId, year.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        int count = 0;
        for (Member p : periods) {
            if (java.util.Objects.equals(p.getLevel(), member.getLevel())) {
                count++;
            }
        }
        // Never less than 1, so the offset always moves back at least one period.
        return Math.max(count, 1);
    }
}
