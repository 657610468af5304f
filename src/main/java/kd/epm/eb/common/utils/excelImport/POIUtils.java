package kd.epm.eb.common.utils.excelImport;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Cell styles of import sheets.
 */
public final class POIUtils {

    private static final POIUtils INSTANCE = new POIUtils();

    private POIUtils() {
    }

    /**
     * The shared instance holds no state.
     */
    public static POIUtils get() {
        return INSTANCE;
    }

    /** A style that keeps the cell's content as text. */
    public CellStyle getTextCellStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        DataFormat format = workbook.createDataFormat();
        // "@" is the built-in text format, so numbers and dates typed into the cell stay as typed
        // text.
        style.setDataFormat(format.getFormat("@"));
        return style;
    }

    /** The style of required / wrong cells: red text. */
    public static CellStyle getErrorStyle(Workbook workbook) {
        // Only the font colour is set here, and every call creates a new style.
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }
}
