package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * The range selected in a spreadsheet: first row and column (0-based) and the number of rows and
 * columns.
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    private int col;

    /**
     * A selector made with no arguments is the single cell at row 0, column 0.
     */
    private int rowCount = 1;

    private int colCount = 1;

    public SpreadSelector() {
    }

    /**
     * Counts are taken as given, without checks.
     */
    public SpreadSelector(int row, int col, int rowCount, int colCount) {
        this.row = row;
        this.col = col;
        this.rowCount = rowCount;
        this.colCount = colCount;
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

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    /**
     * The selection in A1 notation, e.g. "B2:D4" (a single cell: "B2").
     */
    public String getRect() {
        return new CellArea(row, col, rowCount, colCount).toString();
    }
}
