package kd.epm.eb.business.rpa.model;

import java.io.Serializable;

/**
 * Where the value of a report cell comes from in the robot's workbook: the report cell (row#col), the sheet and cell of the workbook, and the field it fills.
 */
public class CellMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ebCell is written as row#col, so the row and column are split at the '#'.
     */
    private String ebCell;
    private String excelSheet;
    /**
     * excelCell is read within the sheet named by excelSheet; both are needed to find the value.
     */
    private String excelCell;
    private String fieldKey;

    public String getEbCell() {
        return ebCell;
    }

    public void setEbCell(String ebCell) {
        this.ebCell = ebCell;
    }

    public String getExcelSheet() {
        return excelSheet;
    }

    public void setExcelSheet(String excelSheet) {
        this.excelSheet = excelSheet;
    }

    public String getExcelCell() {
        return excelCell;
    }

    public void setExcelCell(String excelCell) {
        this.excelCell = excelCell;
    }

    /**
     * Null until set, like every field here.
     */
    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
