/*
 * Carries the current row's field values and an account-to-direction map; Iexpression.setContext
 * hands one instance to every node, and VariateExpression reads fields and the "att" direction
 * from it.
 */
package kd.epm.eb.common.formula;

import java.util.Map;

public class GlDataExpContext {
    private Map<String,Object> rowData;
    private Map<String,Integer> currentAccountInfo;

    public Map<String,Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String,Object> rowData) {
        this.rowData = rowData;
    }

    public Map<String,Integer> getCurrentAccountInfo() {
        return currentAccountInfo;
    }

    public void setCurrentAccountInfo(Map<String,Integer> currentAccountInfo) {
        this.currentAccountInfo = currentAccountInfo;
    }
}
