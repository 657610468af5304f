package kd.epm.eb.olap.impl.ext.expr.face;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * An analysis expression over data rows, such as a year-on-year or month-on-month rate of a row
 * "A12".
 */
public interface IAnalyseExpr {

    /**
     * As read by AnalyseExprParse: trimmed, non-empty, in written order.
     */
    List<String> getParams();

    void setParams(List<String> params);

    /**
     * Member number by dimension number; PeriodRateExpr reads the budget period here.
     */
    Map<String, String> getCommMemberMap();

    void setCommMemberMap(Map<String, String> commMemberMap);

    Map<String, IDataRow> getDataRowMap();

    void setDataRowMap(Map<String, IDataRow> dataRowMap);

    IModelCacheHelper getModelCacheHelper();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    /**
     * The members, by dimension, whose data the expression reads besides the current cell.
     */
    Map<String, Set<String>> getMetas();

    /**
     * The value of the expression for the cell of the given key; slot i+1 of the key holds the
     * member of the dimension with index i in dimIndexMap.
     */
    Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap);
}
