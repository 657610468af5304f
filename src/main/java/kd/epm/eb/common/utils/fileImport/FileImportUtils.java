/*
 * Writes import templates with Apache POI and uploads finished workbooks to the attachment file
 * service. An instance wraps an optional ImportEntity whose sheet name, title, notes and header
 * map drive createImportTemplate. The row, cell, value and comment helpers that template building
 * uses work on any sheet. saveFileAsUrl serialises any workbook to memory and then uploads it.
 */
package kd.epm.eb.common.utils.fileImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

/**
 * Import / export sheets: row 0 the title, row 1 the notes, row 2 the column titles (each with its
 * tip as a comment), data from row 3.
 */
public class FileImportUtils {

    /**
     * Null when built by getInstance() with no argument; createImportTemplate then uses the
     * default sheet name and writes nothing.
     */
    private final ImportEntity importEntity;

    private FileImportUtils(ImportEntity importEntity) {
        this.importEntity = importEntity;
    }

    public static FileImportUtils getInstance() {
        return new FileImportUtils(null);
    }

    public static FileImportUtils getInstance(ImportEntity importEntity) {
        return new FileImportUtils(importEntity);
    }

    /** A workbook with the sheet of the import entity: title, notes and column titles. */
    public Workbook createImportTemplate() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        String name = importEntity == null || importEntity.getSheetName() == null ? "Sheet1" : importEntity.getSheetName();
        Sheet sheet = workbook.createSheet(name);
        if (importEntity == null) {
            return workbook;
        }
        // The title goes in A1 and the notes in A2, and a null title or note leaves its cell blank
        // through setCellObjValue.
        setCellObjValue(getCell(getRow(sheet, 0), 0), importEntity.getSheetTitle());
        setCellObjValue(getCell(getRow(sheet, 1), 0), importEntity.getSheetNotes());
        Row header = getRow(sheet, 2);
        int col = 0;
        if (importEntity.getSheetHeaderMap() != null) {
            // Columns fill from 0 in the map's iteration order, so the map type decides the column
            // order; a null map leaves row 2 empty.
            for (Map.Entry<String, Header> e : importEntity.getSheetHeaderMap().entrySet()) {
                Cell cell = getCell(header, col++);
                cell.setCellValue(e.getValue().getName());
                if (e.getValue().getTip() != null && !e.getValue().getTip().isEmpty()) {
                    setCellTips(cell, e.getValue().getTip());
                }
            }
        }
        return workbook;
    }

    public Row getRow(Sheet sheet, int rowNum) {
        // Get-or-create, so writing to a row or cell twice reuses the existing object and keeps
        // its other contents.
        Row row = sheet.getRow(rowNum);
        return row != null ? row : sheet.createRow(rowNum);
    }

    public Cell getCell(Row row, int columnIndex) {
        Cell cell = row.getCell(columnIndex);
        return cell != null ? cell : row.createCell(columnIndex);
    }

    /** Writes a value: numbers and dates as such, anything else as its text. */
    public void setCellObjValue(Cell cell, Object value) {
        if (value == null) {
            // Null blanks the cell rather than writing the text "null".
            cell.setBlank();
        } else if (value instanceof BigDecimal) {
            // BigDecimal and other numbers are stored as double, so digits beyond double precision
            // are not kept.
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /** Puts the tip on the cell as a comment. */
    public void setCellTips(Cell cell, String tip) {
        Sheet sheet = cell.getSheet();
        CreationHelper helper = sheet.getWorkbook().getCreationHelper();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = helper.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        // The comment box spans three columns and three rows from the cell: for B3 (column 1, row
        // 2) the anchor runs from column 1 to 4 and from row 2 to 5.
        anchor.setCol2(cell.getColumnIndex() + 3);
        anchor.setRow1(cell.getRowIndex());
        anchor.setRow2(cell.getRowIndex() + 3);
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(helper.createRichTextString(tip));
        cell.setCellComment(comment);
    }

    /** Stores the workbook with the file service under the name; gives its path. */
    public String saveFileAsUrl(Workbook workbook, String name) {
        // The caller keeps ownership of the workbook, and only the byte buffer is closed here.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // For the name "plan" the path is /eb/export/, then a folder named by
            // GlobalIdUtil.genStringId(), then plan.xlsx.
            String path = "/eb/export/" + GlobalIdUtil.genStringId() + "/" + name + ".xlsx";
            // Returns whatever the file service's upload gives back, and an IOException from
            // writing is rethrown as KDBizException.
            return FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
