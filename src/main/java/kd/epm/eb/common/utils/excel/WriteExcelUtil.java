package kd.epm.eb.common.utils.excel;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Cell styles of written sheets.
 */
public final class WriteExcelUtil {

    private WriteExcelUtil() {
    }

    /** A style filled with the background colour and with the font colour, thin borders. */
    public static CellStyle createCellStyle(XSSFWorkbook workbook, short background, short fontColor) {
        // A height of 200 twentieths is a 10-point font.
        return createCellStyle(workbook, background, fontColor, 200, BorderStyle.THIN);
    }

    /** A style filled with the background colour, the font colour and height (in twentieths of a point), and the border. */
    public static CellStyle createCellStyle(XSSFWorkbook workbook, short background, short fontColor, int fontHeight,
            BorderStyle border) {
        // Each call adds a new style and font to the workbook, so build a style once and reuse it
        // across cells.
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(background);
        // Without a solid pattern the fill colour does not show.
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderTop(border);
        style.setBorderBottom(border);
        style.setBorderLeft(border);
        style.setBorderRight(border);
        Font font = workbook.createFont();
        font.setColor(fontColor);
        // Heights above 32767 twentieths wrap in the short cast.
        font.setFontHeight((short) fontHeight);
        style.setFont(font);
        return style;
    }
}
