package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;

/**
 * One cell of the result grid of a light-analysis data source: row (0 is the header), column and value.
 */
public class DataCell implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 is the header row; DataProviderProcessor.process drops cells whose row lies outside
     * 0..rowCount.
     */
    private int row;
    /**
     * Must be 0 or more; the table is as wide as the largest col plus one.
     */
    private int col;
    private Object value;

    public DataCell() {
    }

    public DataCell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
