// Stand-in for the host platform's type kd.bos.form.control.EntryGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;

/** The grid showing an entry's rows: its columns, the selected rows and cell styles. */
public class EntryGrid extends Container {

    private int[] selectRows = new int[0];
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    /** Sets the style of cells; a later style of the same cell replaces the earlier one. */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            for (int i = cellStyles.size() - 1; i >= 0; i--) {
                CellStyle o = cellStyles.get(i);
                if (o.getRow() == s.getRow() && o.getFieldKey() != null && o.getFieldKey().equals(s.getFieldKey())) {
                    cellStyles.remove(i);
                }
            }
            cellStyles.add(s);
        }
    }

    public List<CellStyle> getCellStyles() {
        return new ArrayList<>(cellStyles);
    }
}
