/*
 * Copies an Excel worksheet into a Word table and places those tables into a Word document at
 * named bookmarks, using Apache POI. replaceTable drives the work: it inserts a table wherever a
 * paragraph bookmark names a sheet, rebuilds existing tables whose first cell carries such a
 * bookmark, and turns tables whose bookmark has no sheet into a paragraph of display text.
 * copyTable fills each table: it walks the sheet rows, skips zero-height ones, copies text and
 * styles, trims empty outer rows and columns, resolves shared borders, applies merged regions and
 * drops hidden columns. Each produced table gets its bookmark back in its first cell, so a later
 * call to replaceTable can find and rebuild it.
 */
package kd.epm.eb.business.word;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.impexp.ExcelConstants;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableConvert {
    private static final Log log = LogFactory.getLog(TableConvert.class);

    /**
     * Colour and line type used for an edge when neither cell beside it stored border info, so
     * every cell edge still gets some border.
     */
    private static final String defBorColor = "d9d9d9";
    private static final STBorder.Enum defBorType = STBorder.Enum.forString("single");

    /**
     * Clears the given table and rebuilds it from the sheet. Table rows are counted by k, which
     * counts only kept sheet rows (null or non-zero height). Until trimming, the bounds and the
     * border map use k for rows and sheet column numbers for columns.
     */
    public static void copyTable(XWPFTable xwpfTable, Sheet sheet) {
        List<XWPFTableRow> rows = xwpfTable.getRows();
        // Removing from the last row down keeps the lower indexes valid while rows are removed.
        for (int i = rows.size() - 1; i > -1; i--) {
            xwpfTable.removeRow(i);
        }

        int lastRowNum = sheet.getLastRowNum();
        int k = 0;
        int maxColIndex = 0;
        int maxRowIndex = 0;
        // Maps each kept sheet row number to its table row index before trimming, for mergeCell;
        // e.g. with sheet row 3 at zero height, rows 0,1,2,4 map to 0,1,2,3.
        Map<Integer, Integer> rowIndexMap = new HashMap<>(16);
        // These are the bounds of the cells holding text; if no cell has text they keep -1 and 0.
        int firstRowIndex = -1;
        int firstColIndex = -1;
        DataFormatter dataFormatter = new DataFormatter();

        XWPFTableRow xwpfTableRow = null;
        // Border info per cell, keyed "k-j" (table row before trimming, sheet column), filled by
        // setCellStyle and read later by setCellBorder.
        Map<String, CellBorderInfo> allCellBorder = new HashMap<>(16);
        for (int i = 0; i <= lastRowNum; i++) {
            Row row = sheet.getRow(i);
            // Null rows still get an empty table row so positions stay aligned; rows of zero
            // height are skipped and get no index in rowIndexMap.
            if (row == null || row.getHeight() != 0) {
                xwpfTableRow = xwpfTable.createRow();
                if (row != null) {
                    int lastCellNum = row.getLastCellNum();
                    for (int j = 0; j < lastCellNum; j++) {
                        Cell cell = row.getCell(j);
                        // The new row may already hold cells, so a cell is created only when index
                        // j is missing.
                        XWPFTableCell cell1 = xwpfTableRow.getCell(j);
                        if (cell1 == null) {
                            cell1 = xwpfTableRow.createCell();
                        }
                        if (cell != null) {
                            // Only string and numeric cells produce text; other types, such as
                            // formulas or booleans, leave the cell empty and so also don't widen
                            // the content bounds.
                            if (cell.getCellType() == CellType.STRING) {
                                cell1.setText(cell.getStringCellValue());
                            } else if (cell.getCellType() == CellType.NUMERIC) {
                                // The value is rendered as the sheet shows it, including
                                // date and other Excel formats.
                                cell1.setText(dataFormatter.formatCellValue(cell));
                            }

                            // Styling runs after the text is set, because run fonts are applied
                            // only to the runs that exist at that point.
                            setCellStyle(cell, cell1, allCellBorder, k, j);
                            // Only cells with non-empty text move the bounds; since k only grows,
                            // maxRowIndex ends as the last row with text.
                            if (StringUtils.isNotEmpty(cell1.getText()) && CellType.BLANK != cell.getCellType()) {
                                if (j > maxColIndex) {
                                    maxColIndex = j;
                                }

                                maxRowIndex = k;
                                if (firstRowIndex == -1) {
                                    firstRowIndex = k;
                                }

                                if (firstColIndex == -1 || firstColIndex > j) {
                                    firstColIndex = j;
                                }
                            }
                        }
                    }
                    setRowStyle(xwpfTableRow, row);
                }
                // k advances only for kept rows, so it ends as the number of table rows created.
                rowIndexMap.put(i, k++);
            }
        }

        // Trailing rows are removed before leading ones, so trailing indexes are still the
        // pre-trim values; e.g. k=10 with text only in rows 2..6 removes rows 9..7, then 1..0,
        // leaving 5 rows.
        for (int i = k - 1; i > maxRowIndex; i--) {
            xwpfTable.removeRow(i);
        }
        for (int i = firstRowIndex - 1; i > -1; i--) {
            xwpfTable.removeRow(i);
        }


        // Widths are keyed by trimmed column index; the pixel width is truncated to int before the
        // multiply by 20, e.g. 64.6 px gives 1280.
        Map<Integer, Integer> colWidthMap = new HashMap<>(16);
        for (int j = firstColIndex; j <= maxColIndex; j++) {
            colWidthMap.put(j - firstColIndex, (int) sheet.getColumnWidthInPixels(j) * 20);
        }

        // _rowIndex starts at firstRowIndex so it matches the pre-trim row part of the border map
        // keys.
        int _rowIndex = firstRowIndex;
        for (XWPFTableRow xwpfTableRow1 : xwpfTable.getRows()) {
            // j is never incremented: removeCell shifts later cells left, so the same index is
            // removed until nothing lies beyond maxColIndex.
            for (int j = maxColIndex + 1; xwpfTableRow1.getCell(j) != null; ) {
                xwpfTableRow1.removeCell(j);
            }
            // Pads short and empty rows so every row has maxColIndex + 1 cells before the leading
            // columns are cut.
            for (int j = xwpfTableRow1.getTableCells().size(); j <= maxColIndex; j++) {
                xwpfTableRow1.createCell();
            }

            // Leading columns go from the highest index down, leaving maxColIndex - firstColIndex
            // + 1 cells per row.
            for (int j = firstColIndex - 1; j > -1; j--) {
                xwpfTableRow1.removeCell(j);
            }

            for (int m = 0; m <= maxColIndex - firstColIndex; m++) {
                XWPFTableCell cell = xwpfTableRow1.getCell(m);
                if (cell != null) {
                    Integer width = colWidthMap.get(m);
                    if (width != null) {
                        cell.setWidth(String.valueOf(width));
                    }
                    // m + firstColIndex turns the trimmed index back into the sheet column used in
                    // the border map keys.
                    setCellBorder(cell, allCellBorder, _rowIndex, m + firstColIndex);
                }
            }
            _rowIndex++;
        }

        //合并单元格，以得到少行少列的表格
        mergeCell(rowIndexMap, xwpfTable, sheet, firstRowIndex, maxRowIndex, firstColIndex, maxColIndex);

        // Hidden columns are dropped only after borders and merges are applied, since those steps
        // index columns without gaps; the list is reversed so removing a higher index never shifts
        // a lower one still to be removed.
        List<Integer> hideCols = new ArrayList<>(16);
        for (int i = 0; i <= maxColIndex; i++) {
            if (sheet.isColumnHidden(i)) {
                hideCols.add(i);
            }
        }

        if (hideCols.size() > 0) {
            Collections.reverse(hideCols);

            for (XWPFTableRow xwpfTableRow1 : xwpfTable.getRows()) {
                int maxCol = maxColIndex - firstColIndex;
                for (int col : hideCols) {
                    int index = col - firstColIndex;
                    // Hidden columns left of firstColIndex are skipped here because their cells
                    // were already removed.
                    if (index > -1 && index <= maxCol) {
                        xwpfTableRow1.removeCell(index);
                    }
                }
            }
        }

        // Logs the sheet name with the computed bounds, rows as pre-trim table indexes and columns
        // as sheet numbers.
        log.info("TableConvert--s:" + sheet.getSheetName() + ",r:" + maxRowIndex + ",c:" + maxColIndex + ",fr:" + firstRowIndex + ",fc:" + firstColIndex);
    }

    /**
     * Each edge is shared with a neighbour, so this reads the cell's own border info and the
     * facing side of all four neighbours by the same "row-col" keys copyTable stored; missing
     * keys, including row or column -1, give null.
     */
    private static void setCellBorder(XWPFTableCell cell, Map<String, CellBorderInfo> allCellBorderInfo, int rowIndex, int colIndex) {
        CellBorderInfo cBorderInfo = allCellBorderInfo.get(rowIndex + "-" + colIndex);
        CellBorderInfo lBorderInfo = allCellBorderInfo.get(rowIndex + "-" + (colIndex - 1));
        CellBorderInfo tBorderInfo = allCellBorderInfo.get((rowIndex - 1) + "-" + colIndex);

        CellBorderInfo bBorderInfo = allCellBorderInfo.get((rowIndex + 1) + "-" + colIndex);
        CellBorderInfo rBorderInfo = allCellBorderInfo.get(rowIndex + "-" + (colIndex + 1));

        CTTc ctTc = cell.getCTTc();
        if (ctTc != null) {
            CTTcPr ctTcPr = ctTc.getTcPr();
            if (ctTcPr == null) {
                ctTcPr = ctTc.addNewTcPr();
            }
            CTTcBorders ctTcBorders = ctTcPr.getTcBorders();
            if (ctTcBorders == null) {
                ctTcBorders = ctTcPr.addNewTcBorders();
            }

            // For left and top the neighbour's side is passed first, for right and bottom the
            // cell's own side, which decides whose colour wins a tie in setBorder.
            CTBorder left = ctTcBorders.addNewLeft();
            setBorder(left, lBorderInfo == null ? null : lBorderInfo.getRightB(), cBorderInfo == null ? null : cBorderInfo.getLeftB());
            CTBorder right = ctTcBorders.addNewRight();
            setBorder(right, cBorderInfo == null ? null : cBorderInfo.getRightB(), rBorderInfo == null ? null : rBorderInfo.getLeftB());
            CTBorder top = ctTcBorders.addNewTop();
            setBorder(top, tBorderInfo == null ? null : tBorderInfo.getBottomB(), cBorderInfo == null ? null : cBorderInfo.getTopB());
            CTBorder bottom = ctTcBorders.addNewBottom();
            setBorder(bottom, cBorderInfo == null ? null : cBorderInfo.getBottomB(), bBorderInfo == null ? null : bBorderInfo.getTopB());
        }
    }

    /**
     * Picks one border from the two sides of a shared edge: with neither type set, the defaults;
     * with one set, that one; with both, the type with the larger int value, and on a tie the
     * first side's colour. A type is null only when that cell stored no border info at all, so a
     * side styled NONE (type none) still overrides the default.
     */
    private static void setBorder(CTBorder ctBorder, BorderStyleInfo info1, BorderStyleInfo info2) {
        String color1 = info1 == null ? null : info1.getColor();
        String color2 = info2 == null ? null : info2.getColor();
        STBorder.Enum type1 = info1 == null ? null : info1.getType();
        STBorder.Enum type2 = info2 == null ? null : info2.getType();
        if (type2 == null && type1 == null) {
            ctBorder.setColor(defBorColor);
            ctBorder.setVal(defBorType);
        } else if (type1 != null && type2 == null) {
            ctBorder.setColor(color1);
            ctBorder.setVal(type1);
        } else if (type1 == null) {
            ctBorder.setColor(color2);
            ctBorder.setVal(type2);
        } else if (type1.intValue() > type2.intValue()) {
            ctBorder.setColor(color1);
            ctBorder.setVal(type1);
        } else if (type1.intValue() < type2.intValue()) {
            ctBorder.setColor(color2);
            ctBorder.setVal(type2);
        } else {
            ctBorder.setColor(color1);
            ctBorder.setVal(type2);
        }
    }

    /**
     * Converts the Excel row height in points by a factor of 28, e.g. 15 pt gives 420; rows
     * flagged zero height get 0.
     */
    public static void setRowStyle(XWPFTableRow xwpfTableRow, Row row) {
        xwpfTableRow.setHeight((int) (row.getZeroHeight() ? 0 : row.getHeightInPoints() * 28));
    }

    /**
     * Copies fill, vertical alignment, border info and font from an Excel cell; the cast means the
     * source must carry an XSSF (xlsx) style. Returns true when a fill colour or border info was
     * found; alignment and font alone don't count.
     */
    public static boolean setCellStyle(Cell sourceCell, XWPFTableCell targetCell
            , Map<String, CellBorderInfo> allCellBorder, int rowIndex, int colIndex) {
        boolean hasStyle = false;
        XSSFCellStyle cellStyle = (XSSFCellStyle) sourceCell.getCellStyle();
        CellType cellType = sourceCell.getCellType();

        // convertColor returns an empty string when there is no usable colour, which leaves the
        // Word cell unshaded.
        String backColor = convertColor(cellStyle.getFillForegroundColorColor());
        if (StringUtils.isNotEmpty(backColor)) {
            targetCell.setColor(backColor);
            hasStyle = true;
        }

        XWPFTableCell.XWPFVertAlign vAlignment = getVAlignment(cellStyle.getVerticalAlignment());
        if (vAlignment != null) {
            targetCell.setVerticalAlignment(vAlignment);
        }

        // Border info is only stored here, not applied: setCellBorder also needs the neighbours'
        // info, which is complete only after every row is read.
        CellBorderInfo cellBorderInfo = toTableCellBorders(cellStyle);
        if (cellBorderInfo != null) {
            hasStyle = true;
            allCellBorder.put(rowIndex + "-" + colIndex, cellBorderInfo);
        }

        XSSFFont font = cellStyle.getFont();
        if (font != null) {
            // Alignment, colour and font settings reach only the paragraphs and runs present now,
            // so the text must already be set.
            String foreColor = convertColor(font.getXSSFColor());
            targetCell.getParagraphs().forEach(xwpfParagraph -> {
                xwpfParagraph.setAlignment(getHAlignment(cellType, cellStyle.getAlignment()));
                xwpfParagraph.getRuns().forEach(run -> {
                    if (StringUtils.isNotEmpty(foreColor)) {
                        run.setColor(foreColor);
                    }
                    // The font size is scaled to 80%, e.g. 11 pt becomes 8.8 pt.
                    run.setFontSize(font.getFontHeightInPoints() * 0.8);
                    run.setBold(font.getBold());
                    run.setItalic(font.getItalic());
                    // Double and double-accounting underlines map to a double line; any other
                    // non-zero underline maps to single.
                    if (font.getUnderline() != 0) {
                        run.setUnderline(font.getUnderline() == Font.U_DOUBLE || font.getUnderline() == Font.U_DOUBLE_ACCOUNTING
                                ? UnderlinePatterns.DOUBLE : UnderlinePatterns.SINGLE);
                    }
                });
            });
        }

        return hasStyle;
    }

    /**
     * Returns null when no side has a border other than NONE, so borderless cells leave no entry
     * in the map; otherwise all four sides are converted, NONE sides becoming type none.
     */
    public static CellBorderInfo toTableCellBorders(XSSFCellStyle cellStyle) {
        CellBorderInfo cellBorderInfo = null;
        BorderStyle borderTop = cellStyle.getBorderTop();
        BorderStyle borderLeft = cellStyle.getBorderLeft();
        BorderStyle borderRight = cellStyle.getBorderRight();
        BorderStyle borderBottom = cellStyle.getBorderBottom();
        if ((borderTop != null && BorderStyle.NONE != borderTop) ||
                (borderLeft != null && BorderStyle.NONE != borderLeft) ||
                (borderRight != null && BorderStyle.NONE != borderRight) ||
                (borderBottom != null && BorderStyle.NONE != borderBottom)) {
            cellBorderInfo = new CellBorderInfo();

            cellBorderInfo.setLeftB(toTableCellBorderSingle(borderLeft, cellStyle.getLeftBorderXSSFColor()));
            cellBorderInfo.setRightB(toTableCellBorderSingle(borderRight, cellStyle.getRightBorderXSSFColor()));
            cellBorderInfo.setTopB(toTableCellBorderSingle(borderTop, cellStyle.getTopBorderXSSFColor()));
            cellBorderInfo.setBottomB(toTableCellBorderSingle(borderBottom, cellStyle.getBottomBorderXSSFColor()));
        }

        return cellBorderInfo;
    }

    /**
     * Maps an Excel border style to a Word line type: medium and unlisted styles map to single,
     * hair and dashed both to dashed. The colour stays null when Excel gives none, and is
     * otherwise bare hex digits or empty.
     */
    public static BorderStyleInfo toTableCellBorderSingle(BorderStyle borderStyle, XSSFColor borderColor) {
        STBorder.Enum borderType;
        if (borderStyle == BorderStyle.NONE) {
            borderType = STBorder.Enum.forString("none");
        } else if (borderStyle == BorderStyle.MEDIUM) {
            // 中等边框
            borderType = STBorder.Enum.forString("single");
        } else if (borderStyle == BorderStyle.THICK) {
            // 加粗边框
            borderType = STBorder.Enum.forString("thick");
        } else if (borderStyle == BorderStyle.DOUBLE) {
            // 双线边框
            borderType = STBorder.Enum.forString("double");
        } else if (borderStyle == BorderStyle.DOTTED) {
            // 点画边框
            borderType = STBorder.Enum.forString("dotted");
        } else if (borderStyle == BorderStyle.DASH_DOT) {
            // 点画线交错边框
            borderType = STBorder.Enum.forString("dotDash");
        } else if (borderStyle == BorderStyle.DASH_DOT_DOT) {
            // 点画线交错边框
            borderType = STBorder.Enum.forString("dotDotDash");
        } else if (borderStyle == BorderStyle.HAIR || borderStyle == BorderStyle.DASHED) {
            // 划线边框
            borderType = STBorder.Enum.forString("dashed");
        } else {
            // 实线边框
            borderType = STBorder.Enum.forString("single");
        }

        String color = null;
        if (borderColor != null) {
            color = convertColor(borderColor);
        }
        return new BorderStyleInfo(color, borderType);
    }

    /**
     * 垂直对齐
     */
    public static XWPFTableCell.XWPFVertAlign getVAlignment(VerticalAlignment verticalAlignment) {
        XWPFTableCell.XWPFVertAlign vertAlign;
        // Alignments without a counterpart here, such as DISTRIBUTED, return null, and the caller
        // then leaves the cell's vertical alignment unchanged.
        switch (verticalAlignment) {
            case CENTER:
                vertAlign = XWPFTableCell.XWPFVertAlign.CENTER;
                break;
            case BOTTOM:
                vertAlign = XWPFTableCell.XWPFVertAlign.BOTTOM;
                break;
            case TOP:
                vertAlign = XWPFTableCell.XWPFVertAlign.TOP;
                break;
            case JUSTIFY:
                vertAlign = XWPFTableCell.XWPFVertAlign.BOTH;
                break;
            default:
                vertAlign = null;
                break;
        }
        return vertAlign;
    }

    /**
     * Defaults to left; GENERAL follows Excel's default of right-aligning numbers, so a numeric
     * cell gives RIGHT and other types stay LEFT.
     */
    public static ParagraphAlignment getHAlignment(CellType cellType, HorizontalAlignment horizontalAlignment) {
        ParagraphAlignment alignment = ParagraphAlignment.LEFT;
        switch (horizontalAlignment) {
            case CENTER:
            case CENTER_SELECTION:
                alignment = ParagraphAlignment.CENTER;
                break;
            case RIGHT:
                alignment = ParagraphAlignment.RIGHT;
                break;
            case JUSTIFY:
            case FILL:
                alignment = ParagraphAlignment.BOTH;
                break;
            case DISTRIBUTED:
                alignment = ParagraphAlignment.DISTRIBUTE;
                break;
            case GENERAL:
                if (cellType.equals(CellType.NUMERIC)) {
                    alignment = ParagraphAlignment.RIGHT;
                }
                break;
            default:
                break;
        }
        return alignment;
    }


    /**
     * Gives six bare hex digits or an empty string. An RGB colour prints each byte as two
     * upper-case hex digits, e.g. bytes 0x1F, 0x4E, 0x79 give 1F4E79; negative bytes print as
     * their unsigned value. Without RGB, a positive indexed colour is looked up in
     * ExcelConstants.IndexedColorsMap, and index 0 or a missing entry gives empty.
     */
    public static String convertColor(XSSFColor xssColor) {
        String result = "";
        if (xssColor != null) {

            //RGB颜色
            byte[] rgb = xssColor.getRGB();
            if (rgb == null) {
                // 索引色
                int colorId = xssColor.getIndexed();
                if (colorId > 0) {
                    result = ExcelConstants.IndexedColorsMap.get(colorId);
                    if (result == null) {
                        result = "";
                    }
                }

            } else {
                result = String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
            }

        }

        return result.replace("#", "");
    }

    /**
     * Applies each sheet merged region to the table as vMerge and hMerge marks. Rows go through
     * rowIndexMap to pre-trim indexes and then minus firstRowIndex into the row list; columns use
     * colIndex - firstColIndex.
     */
    public static void mergeCell(Map<Integer, Integer> rowIndexMap
            , XWPFTable xwpfTable, Sheet sheet, int firstRowIndex, int maxRowIndex, int firstColIndex, int maxColIndex) {
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        if (mergedRegions.isEmpty()) {
            return;
        }
        List<XWPFTableRow> rows = xwpfTable.getRows();
        for (CellRangeAddress cellRange : mergedRegions) {
            int startCol = cellRange.getFirstColumn();
            int startRow = cellRange.getFirstRow();
            int endCol = cellRange.getLastColumn();
            int endRow = cellRange.getLastRow();

            // Scans from the region's top for the first kept row, skipping zero-height rows that
            // have no table row; the next loop finds the last kept row from the bottom. A region
            // with no kept row is skipped.
            Integer matchStartRow = null;
            for (int x = startRow; x <= endRow; x++) {
                matchStartRow = rowIndexMap.get(x);
                if (matchStartRow != null) {
                    break;
                }
            }

            Integer matchEndRow = null;
            for (int x = endRow; x >= startRow; x--) {
                matchEndRow = rowIndexMap.get(x);
                if (matchEndRow != null) {
                    break;
                }
            }

            if (matchEndRow != null && matchStartRow != null) {
                //需要合并
                // Rows above and columns left of the kept area were trimmed, so the region starts
                // no earlier than they do.
                matchStartRow = Math.max(matchStartRow, firstRowIndex);
                // Regions reaching past maxRowIndex or maxColIndex are cut by the loop bounds
                // below.
                startCol = Math.max(startCol, firstColIndex);
                // A region left with one kept row or one column gets no mark in that direction;
                // e.g. rows 2–4 where only row 2 is kept merge only across columns.
                boolean mergeRow = !matchEndRow.equals(matchStartRow);
                boolean mergeCol = startCol != endCol;

                //Xwpf word 的合并是：门字型，从左到右，从上到下 ，所以总是从第一个起始单元格开始合并，一次一列
                for (int colIndex = startCol; colIndex <= endCol && colIndex <= maxColIndex; colIndex++) {
                    int _colIndex = colIndex - firstColIndex;
                    boolean isFirstCol = colIndex == startCol;
                    // Example: sheet rows 0,1,2,4 kept map to 0,1,2,3; a region over rows 2–4
                    // gives rows 2..3, and with firstRowIndex 1 it marks table rows 1 (RESTART)
                    // and 2 (CONTINUE).
                    for (int rowIndex = matchStartRow; rowIndex <= maxRowIndex && rowIndex <= matchEndRow; rowIndex++) {
                        XWPFTableCell cell = rows.get(rowIndex - firstRowIndex).getCell(_colIndex);
                        CTTcPr ctTcPr = getTableCellCTTcPr(cell);
                        // Every cell in the region gets its own marks: the top row RESTART and the
                        // rest CONTINUE vertically, the first column RESTART and the rest CONTINUE
                        // horizontally.
                        if (mergeRow) {
                            if (rowIndex == matchStartRow) {
                                //起始节点
                                ctTcPr.addNewVMerge().setVal(STMerge.RESTART);
                            } else {
                                ctTcPr.addNewVMerge().setVal(STMerge.CONTINUE);
                            }
                        }
                        if (mergeCol) {
                            if (isFirstCol) {
                                ctTcPr.addNewHMerge().setVal(STMerge.RESTART);
                            } else {
                                ctTcPr.addNewHMerge().setVal(STMerge.CONTINUE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cell's properties, adding an empty set if absent, so callers can always append
     * merge marks.
     */
    public static CTTcPr getTableCellCTTcPr(XWPFTableCell cell) {
        CTTcPr ctTcPr = cell.getCTTc().getTcPr();
        if (ctTcPr == null) {
            ctTcPr = cell.getCTTc().addNewTcPr();
        }
        return ctTcPr;
    }

    /**
     * Runs several passes over the document: insert tables at matching paragraph bookmarks, add
     * bookmarks to those tables, find existing tables tagged in their first cell, then rebuild
     * matched ones and replace the others with a paragraph. allTable maps bookmark names to
     * sheets; markKeyNameMap maps names to the text shown when no sheet is supplied.
     */
    public static void replaceTable(XWPFDocument doc, Map<String, Sheet> allTable, Map<String, String> markKeyNameMap) {
        //借助书签在对应位置处插入新表格
        Map<XWPFTable, String> newTables = new HashMap<>(16);
        for (XWPFParagraph paragraph : doc.getParagraphs()) {
            CTP ctp = paragraph.getCTP();
            List<CTBookmark> bookmarkStartList = ctp.getBookmarkStartList();
            List<CTBookmark> matchBookMark = new ArrayList<>(16);

            for (CTBookmark ctBookmark : bookmarkStartList) {
                Sheet sheet = allTable.get(ctBookmark.getName());
                if (sheet != null) {
                    matchBookMark.add(ctBookmark);
                    // The cursor sits at the bookmark's paragraph, so the new table is placed
                    // there; the cursor is disposed once the table is filled.
                    XmlCursor cursor = ctp.newCursor();
                    XWPFTable xwpfTable = doc.insertNewTbl(cursor);
                    copyTable(xwpfTable, sheet);

                    // New tables are remembered so their bookmark is added after the paragraph
                    // scan and the table scan below skips them.
                    newTables.put(xwpfTable, ctBookmark.getName());
                    cursor.dispose();
                }
            }
            // The bookmarks and their content up to the end mark come out of the paragraph, which
            // is dropped if left empty.
            removeBookMark(ctp, matchBookMark);
        }

        // Moves each bookmark into its new table's first cell, where the table scan of a later
        // call can find it.
        for (Map.Entry<XWPFTable, String> entry : newTables.entrySet()) {
            insertNewMark2Table(entry.getKey(), entry.getValue());
        }

        //查找现有的表格，每个表格的第一行都可能会有书签，
        Map<String, XWPFTable> emptyTables = new HashMap<>(16);
        Map<String, XWPFTable> matchTables = new HashMap<>(16);
        // The label lets the loop move to the next table as soon as one bookmark in its first cell
        // matches a sheet.
        A:
        for (XWPFTable table : doc.getTables()) {
            List<XWPFTableRow> rows = table.getRows();
            if (!rows.isEmpty()) {
                if (newTables.containsKey(table)) {
                    //新表格不需要替换
                    continue;
                }
                XWPFTableRow firstRow = rows.get(0);
                // Only the first cell of the first row is searched, the place insertNewMark2Table
                // puts bookmarks.
                for (XWPFParagraph paragraph : firstRow.getCell(0).getParagraphs()) {
                    CTBookmark[] bookmarkStartArray = paragraph.getCTP().getBookmarkStartArray();
                    for (CTBookmark bookmark : bookmarkStartArray) {
                        String mark = bookmark.getName();
                        Sheet sheet = allTable.get(mark);
                        if (sheet != null) {
                            matchTables.put(mark, table);
                            continue A;
                        } else {
                            // A known bookmark without a sheet marks a table to be replaced by
                            // plain text.
                            if (markKeyNameMap.containsKey(mark)) {
                                emptyTables.put(mark, table);
                            }
                        }
                    }
                }
            }
        }

        //先把新表格插入，然后删除旧表格
        matchTables.forEach((markKey, table) -> {
            // The new table is inserted at the old table's position before the old one is removed,
            // so it takes its place; then it is filled and tagged with the same bookmark.
            XmlCursor xmlCursor = table.getCTTbl().newCursor();
            XWPFTable newTable = doc.insertNewTbl(xmlCursor);
            xmlCursor.dispose();

            // The position is looked up after the insert, since the new table shifts the old one's
            // index.
            int posOfTable = doc.getPosOfTable(table);
            doc.removeBodyElement(posOfTable);
            copyTable(newTable, allTable.get(markKey));

            insertNewMark2Table(newTable, markKey);
        });

        //将空表格都替换成段落，需要手动加上书签
        emptyTables.forEach((markKey, table) -> {
            // markName is the display text placed in the new paragraph between the bookmark start
            // and end.
            String markName = markKeyNameMap.get(markKey);
            XmlCursor xmlCursor = table.getCTTbl().newCursor();

            XWPFParagraph paragraph = doc.insertNewParagraph(xmlCursor);
            xmlCursor.dispose();

            CTP ctp = paragraph.getCTP();

            // One generated id pairs the bookmark start with its end.
            long id = GlobalIdUtil.genGlobalLongId();
            CTBookmark newBookMark = ctp.addNewBookmarkStart();
            newBookMark.setName(markKey);
            newBookMark.setId(BigInteger.valueOf(id));

            XWPFRun run = paragraph.createRun();
            run.setText(markName);

            CTMarkupRange ctMarkupRange = ctp.addNewBookmarkEnd();
            ctMarkupRange.setId(BigInteger.valueOf(id));
            // The old table is removed only after the replacement paragraph is in place.
            int posOfTable = doc.getPosOfTable(table);
            doc.removeBodyElement(posOfTable);
        });
    }

    /**
     * Adds a bookmark named markKey to the first paragraph of the table's first cell, creating a
     * paragraph if the cell has none. The start and end are appended one after the other with one
     * id, so the bookmark marks a position rather than wrapping text.
     */
    public static void insertNewMark2Table(XWPFTable table, String markKey) {
        List<XWPFTableRow> rows = table.getRows();
        if (rows.isEmpty()) {
            //一行都没有，需要先新增一列
            table.addNewCol();
        }

        if (rows.size() > 0) {
            //取第一个单元格的第一个段落，在里面插入书签
            XWPFTableRow firstRow = rows.get(0);
            XWPFTableCell firstCell = firstRow.getCell(0);

            long id = GlobalIdUtil.genGlobalLongId();

            List<XWPFParagraph> paragraphs = firstCell.getParagraphs();

            CTP ctp1;
            if (paragraphs.isEmpty()) {
                ctp1 = firstCell.addParagraph().getCTP();
            } else {
                ctp1 = paragraphs.get(0).getCTP();
            }

            CTBookmark newBookMark = ctp1.addNewBookmarkStart();
            newBookMark.setName(markKey);
            newBookMark.setId(BigInteger.valueOf(id));

            CTMarkupRange ctMarkupRange = ctp1.addNewBookmarkEnd();
            ctMarkupRange.setId(BigInteger.valueOf(id));
        }
    }

    /**
     * Removes each given bookmark start from the paragraph's DOM, together with every following
     * sibling up to and including the first w:bookmarkEnd; with no such end, all following
     * siblings go.
     */
    public static void removeBookMark(CTP ctp, List<CTBookmark> matchBookMark) {
        // The joined names are used only in the error log.
        String allBookKey = matchBookMark.stream().map(CTBookmark::getName).collect(Collectors.joining(","));
        try {
            // 通过DOM节点删除书签开始标签及其后直到书签结束标签的内容
            Node parentNode = ctp.getDomNode();
            for (CTBookmark ctBookmark : matchBookMark) {
                Node domNode = ctBookmark.getDomNode();
                if (domNode == null) {
                    continue;
                }

                Node nextNode = domNode.getNextSibling();
                String nextNodeName = null;
                // nextNodeName is read before the node is removed, so the loop ends right after
                // deleting the end mark itself.
                while (nextNode != null && !"w:bookmarkEnd".equals(nextNodeName)) {
                    Node toDelNode = nextNode;
                    nextNodeName = nextNode.getNodeName();
                    nextNode = nextNode.getNextSibling();
                    parentNode.removeChild(toDelNode);
                }
                parentNode.removeChild(domNode);
            }

            // A paragraph left with no children is removed from its parent.
            NodeList childNodes = parentNode.getChildNodes();
            if (childNodes.getLength() == 0) {
                parentNode.getParentNode().removeChild(parentNode);
            }
        } catch (Exception e) {
            log.error("removeBookMarkError:" + allBookKey, e);
        }
    }
}
