package kd.epm.eb.common.formula;

import java.util.Map;

public class GlDataExpContext {
    private Map<String,Object> rowData;

    public Map<String,Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String,Object> rowData) {
        this.rowData = rowData;
    }

}
