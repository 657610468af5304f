/*
 * A serializable holder for one data row: its index, its expression text, its metas (dimension
 * number to member numbers), its row type and its lead text. Every field can be changed through
 * the interface setters, which check nothing. The type starts as DATA and the lead starts as "0".
 * toString shows "index:expression" and gives "null" for a part that is unset.
 */
package kd.epm.eb.olap.impl.metadata;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;

public class DataRow implements IDataRow, Serializable {

    private static final long serialVersionUID = 1L;

    private String index;

    private String expression;

    /**
     * The setter stores the map it is given without copying it, so changes the caller makes later
     * show through here.
     */
    private Map<String, Set<String>> metas;

    private DataRowEnum dataRowType = DataRowEnum.DATA;

    private String lead = "0";

    @Override
    public String getIndex() {
        return index;
    }

    @Override
    public void setIndex(String index) {
        this.index = index;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    @Override
    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public Map<String, Set<String>> getMetas() {
        return metas;
    }

    @Override
    public void setMetas(Map<String, Set<String>> metas) {
        this.metas = metas;
    }

    @Override
    public DataRowEnum getDataRowType() {
        return dataRowType;
    }

    @Override
    public void setDataRowType(DataRowEnum dataRowType) {
        this.dataRowType = dataRowType;
    }

    @Override
    public String getLead() {
        return lead;
    }

    @Override
    public void setLead(String lead) {
        this.lead = lead;
    }

    @Override
    public String toString() {
        return index + ":" + expression;
    }
}
