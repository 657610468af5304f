package kd.epm.eb.olap.api.metadata;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.enums.DataRowEnum;

/**
 * A named row of an analysis (e.g. "A12"): its expression, its member scope and its lead.
 */
public interface IDataRow {

    String getIndex();

    void setIndex(String index);

    String getExpression();

    void setExpression(String expression);

    /**
     * Per dimension, the members that bound the row's scope.
     */
    Map<String, Set<String>> getMetas();

    void setMetas(Map<String, Set<String>> metas);

    /**
     * Whether the row is read from the cube or worked out by its expression.
     */
    DataRowEnum getDataRowType();

    void setDataRowType(DataRowEnum dataRowType);

    String getLead();

    void setLead(String lead);
}
