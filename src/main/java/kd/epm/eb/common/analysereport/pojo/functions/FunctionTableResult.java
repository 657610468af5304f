/*
 * A function value given as table rows, each row an array of cell texts; the row list starts
 * empty.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.ArrayList;
import java.util.List;

public class FunctionTableResult extends FunctionResult {
    private List<String[]> tableRows = new ArrayList<>();

    public List<String[]> getTableRows() {
        return tableRows;
    }

    public void setTableRows(List<String[]> tableRows) {
        this.tableRows = tableRows;
    }

}
