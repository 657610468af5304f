/*
 * Stores cells sparsely in a TreeMap keyed by packed row and column. Cells are created on demand
 * through getECell, and the sheet keeps the value-area start that EbSpreadManager sets; the size
 * queries scan every stored cell.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class Sheet implements ISheet, Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetName;

    private final Map<Long, ECell> cells = new TreeMap<>();

    private int valueAreaRowStart;

    private int valueAreaColStart;

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * The row goes in the high 32 bits and the column in the low 32, so row 2, column 3 gives
     * 2*2^32+3 = 8589934595. Masking keeps a negative column out of the high bits. For
     * non-negative indices the TreeMap orders cells row by row.
     */
    private static long key(int row, int col) {
        return ((long) row << 32) | (col & 0xffffffffL);
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    @Override
    public ECell getECell(int row, int col) {
        ECell cell = cells.get(key(row, col));
        // The cell is created and stored on first access, so reading through getECell grows the
        // sheet, unlike getECellNotAdd.
        if (cell == null) {
            cell = new ECell(row, col);
            cells.put(key(row, col), cell);
        }
        return cell;
    }

    @Override
    public ECell getECellNotAdd(int row, int col) {
        return cells.get(key(row, col));
    }

    @Override
    public int getRealMaxRows() {
        // One past the highest row of any stored cell, 0 on an empty sheet; cells only fetched
        // through getECell count too.
        int max = 0;
        for (ECell c : cells.values()) {
            max = Math.max(max, c.getRow() + 1);
        }
        return max;
    }

    @Override
    public int getRealMaxCols() {
        int max = 0;
        for (ECell c : cells.values()) {
            max = Math.max(max, c.getCol() + 1);
        }
        return max;
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    @Override
    public void setValueAreaStart(int row, int col) {
        this.valueAreaRowStart = row;
        this.valueAreaColStart = col;
    }

    @Override
    public void iteratorECells(Consumer<ECell> action) {
        // Iterating a copy lets the action create cells through getECell without disturbing the
        // walk; cells it adds are not visited.
        for (ECell cell : new ArrayList<>(cells.values())) {
            action.accept(cell);
        }
    }
}
