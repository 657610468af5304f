package kd.epm.eb.spread.control;

import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The spreadsheet control of a form, as the business code drives it.
 */
public interface ISpreadContainer {

    void setSpan(List<CellArea> areas);

    /**
     * Each AreasStyle applies one style to all of its areas.
     */
    void setCellStyle(List<AreasStyle> styles);

    void clearCellsStyle(List<CellArea> areas);

    void lockCells(List<CellArea> areas);

    void unlockCells(List<CellArea> areas);

    /**
     * Takes cells, where lockCells takes areas.
     */
    void lockECells(List<ECell> cells);

    void updateCellValue2(List<ECell> cells);
}
