package kd.epm.eb.common.applyTemplate.helper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writing cells of import / export workbooks.
 */
public class ExcelHelper {

    private ExcelHelper() {
    }

    /** Writes a text into the cell at (row, col), creating row and cell as needed; the style applies when given. */
    public static void setCellValue(Sheet sheet, CellStyle style, int rowIndex, int colIndex, String value) {
        // Existing rows and cells are reused, so the row's other cells keep their values and
        // styles.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellValue(value);
        // A null style leaves the cell's current style.
        if (style != null) {
            cell.setCellStyle(style);
        }
    }
}
