/*
 * Workbook built once from an array of sheet names, one Sheet per name in the given order.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;

public class EBook implements IEBook, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ISheet> sheets = new ArrayList<>(2);

    public EBook(String[] sheetNames) {
        for (String name : sheetNames) {
            sheets.add(new Sheet(name));
        }
    }

    /**
     * The index is the position in the constructor's name array; an index out of range throws
     * IndexOutOfBoundsException.
     */
    @Override
    public ISheet getSheet(int index) {
        return sheets.get(index);
    }

    @Override
    public List<ISheet> getSheets() {
        return sheets;
    }
}
