package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.List;

public class FunctionTableResult extends FunctionResult {
    private List<String[]> tableRows;

    public List<String[]> getTableRows() {
        return tableRows;
    }

    public void setTableRows(List<String[]> tableRows) {
        this.tableRows = tableRows;
    }

}
