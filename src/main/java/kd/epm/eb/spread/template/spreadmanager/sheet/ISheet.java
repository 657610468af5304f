package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.function.Consumer;

/**
 * A sheet of cells, with where its value area starts.
 */
public interface ISheet {

    String getSheetName();

    /**
     * The cell at the position, created when missing.
     */
    ECell getECell(int row, int col);

    /**
     * The cell at the position, or null.
     */
    ECell getECellNotAdd(int row, int col);

    /**
     * One past the largest row index in use; 0 when there are no cells.
     */
    int getRealMaxRows();

    int getRealMaxCols();

    int getValueAreaRowStart();

    int getValueAreaColStart();

    /**
     * Sets where the value area starts; the getters above return these values.
     */
    void setValueAreaStart(int row, int col);

    /**
     * Visits every cell of the sheet once.
     */
    void iteratorECells(Consumer<ECell> action);
}
