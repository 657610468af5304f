/*
 * Tests `TableConvert`, which copies an Apache POI spreadsheet into a Word table. Cell text
 * follows what the sheet would display for numbers and dates, and double-style underlines are
 * kept. `copyTable` fills a given table from one sheet. `replaceTable` walks a document's
 * bookmarks, puts the sheet of the same key at each bookmarked place and keeps the bookmark in the
 * new content. A key without a sheet gets its replacement text from the names map.
 */
package kd.epm.eb.business.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

class TableConvertTest {

    @Test
    void sheetIsCopiedIntoTheWordTable() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); XWPFDocument doc = new XWPFDocument()) {
            XSSFSheet sheet = book.createSheet("s");
            String[][] texts = {{"Account", "Amount"}, {"Travel", null}, {"Office", null}};
            // Column 1 is text in the title row and a number below it: i * 100.5 gives 100.5 for
            // row 1 and 201.0 for row 2.
            for (int i = 0; i < texts.length; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(texts[i][0]);
                if (texts[i][1] != null) {
                    row.createCell(1).setCellValue(texts[i][1]);
                } else {
                    row.createCell(1).setCellValue(i * 100.5);
                }
            }
            XWPFTable table = doc.createTable();

            TableConvert.copyTable(table, sheet);

            assertEquals(3, table.getRows().size());
            assertEquals(2, table.getRow(0).getTableCells().size());
            assertEquals("Account", table.getRow(0).getCell(0).getText());
            assertEquals("Amount", table.getRow(0).getCell(1).getText());
            assertEquals("Travel", table.getRow(1).getCell(0).getText());
            // Numbers are written as the sheet shows them, so 201.0 becomes "201", without the
            // trailing ".0".
            assertEquals("100.5", table.getRow(1).getCell(1).getText());
            assertEquals("201", table.getRow(2).getCell(1).getText());
        }
    }

    @Test
    void bookmarkedPlacesAreFilledWithTheirSheets() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); XWPFDocument doc = new XWPFDocument()) {
            Map<String, Sheet> sheets = new HashMap<>();
            for (String key : new String[]{"S1", "S2"}) {
                XSSFSheet sheet = book.createSheet(key);
                // Each sheet holds a text head and a number: 12.5 for S1 and 7 for S2, the latter
                // expected as "7".
                sheet.createRow(0).createCell(0).setCellValue("Head " + key);
                sheet.createRow(1).createCell(0).setCellValue(key.equals("S1") ? 12.5 : 7);
                sheets.put(key, sheet);
            }
            // S1 is bookmarked in a body paragraph; S2 and S3 are bookmarked inside the first cell
            // of two tables.
            mark(doc.createParagraph(), "S1");
            mark(doc.createTable().getRow(0).getCell(0).getParagraphs().get(0), "S2");
            mark(doc.createTable().getRow(0).getCell(0).getParagraphs().get(0), "S3");
            Map<String, String> names = new HashMap<>();
            // S3 has no sheet, only a names entry, so its place is filled with this text instead
            // of a table.
            names.put("S3", "@Third@");

            TableConvert.replaceTable(doc, sheets, names);

            // The document is written out and parsed again, so the checks see the saved XML and
            // not only the in-memory objects.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            try (XWPFDocument back = new XWPFDocument(new ByteArrayInputStream(out.toByteArray()))) {
                List<XWPFTable> tables = back.getTables();
                // The expected outcome is one table each for S1 and S2. The S3 table is gone, and
                // its text is in the last body paragraph.
                assertEquals(2, tables.size());
                assertEquals("Head S1", tables.get(0).getRow(0).getCell(0).getText());
                assertEquals("12.5", tables.get(0).getRow(1).getCell(0).getText());
                // The bookmark start moves into the first paragraph of the new table's first cell,
                // so the place can be found again by the same key.
                assertEquals("S1", tables.get(0).getRow(0).getCell(0).getParagraphs().get(0).getCTP().getBookmarkStartArray(0).getName());
                assertEquals("7", tables.get(1).getRow(1).getCell(0).getText());
                assertEquals("S2", tables.get(1).getRow(0).getCell(0).getParagraphs().get(0).getCTP().getBookmarkStartArray(0).getName());
                XWPFParagraph third = back.getParagraphs().get(back.getParagraphs().size() - 1);
                assertEquals("@Third@", third.getText());
                assertEquals("S3", third.getCTP().getBookmarkStartArray(0).getName());
                // No body paragraph may still hold the "old" placeholder text that `mark` wrote.
                assertFalse(back.getParagraphs().stream().anyMatch(p -> p.getText().contains("old")));
            }
        }
    }

    @Test
    void aDateCellShowsTheDateTheSheetShows() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); XWPFDocument doc = new XWPFDocument()) {
            XSSFSheet sheet = book.createSheet("s");
            CellStyle date = book.createCellStyle();
            // The expected text matches the cell's "yyyy-mm-dd" format, not the date's serial
            // number.
            date.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
            Cell cell = sheet.createRow(0).createCell(0);
            cell.setCellValue(LocalDate.of(2024, 3, 5));
            cell.setCellStyle(date);
            XWPFTable table = doc.createTable();

            TableConvert.copyTable(table, sheet);

            assertEquals("2024-03-05", table.getRow(0).getCell(0).getText());
        }
    }

    @Test
    void aBlankMergedHeaderAboveTheTextIsLeftOut() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); XWPFDocument doc = new XWPFDocument()) {
            XSSFSheet sheet = book.createSheet("s");
            // Row 0 has one blank cell, merged over rows 0 to 1 and columns 0 to 1, above the row
            // that holds the text.
            sheet.createRow(0).createCell(0);
            sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
            Row row = sheet.createRow(2);
            row.createCell(0).setCellValue("Account");
            row.createCell(1).setCellValue("Amount");
            XWPFTable table = doc.createTable();

            TableConvert.copyTable(table, sheet);

            // The blank merged block gives no rows; only the text row of the sheet is copied.
            assertEquals(1, table.getRows().size());
            assertEquals("Amount", table.getRow(0).getCell(1).getText());
        }
    }

    @Test
    void doubleAndAccountingUnderlinesStayDouble() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); XWPFDocument doc = new XWPFDocument()) {
            XSSFSheet sheet = book.createSheet("s");
            Row row = sheet.createRow(0);
            // Both the plain double and the accounting double underline are expected to map to
            // Word's single DOUBLE pattern.
            byte[] underlines = {Font.U_DOUBLE, Font.U_DOUBLE_ACCOUNTING};
            for (int i = 0; i < underlines.length; i++) {
                Font font = book.createFont();
                font.setUnderline(underlines[i]);
                CellStyle style = book.createCellStyle();
                style.setFont(font);
                Cell cell = row.createCell(i);
                cell.setCellValue("Total");
                cell.setCellStyle(style);
            }
            XWPFTable table = doc.createTable();

            TableConvert.copyTable(table, sheet);

            for (int i = 0; i < underlines.length; i++) {
                // The style is read from the first run of the first paragraph of each copied cell.
                assertEquals(UnderlinePatterns.DOUBLE, table.getRow(0).getCell(i).getParagraphs().get(0).getRuns().get(0).getUnderline());
            }
        }
    }

    /**
     * Wraps a placeholder run "old <key>" between a bookmark start named by the key and an end.
     * Every bookmark here shares id 1; only the names tell them apart.
     */
    private static void mark(XWPFParagraph paragraph, String key) {
        CTBookmark start = paragraph.getCTP().addNewBookmarkStart();
        start.setName(key);
        start.setId(BigInteger.ONE);
        paragraph.createRun().setText("old " + key);
        paragraph.getCTP().addNewBookmarkEnd().setId(BigInteger.ONE);
    }
}
