package kd.epm.eb.business.word;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;

class TableConvertTest {

    @Test
    void sheetIsCopiedIntoTheWordTable() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); XWPFDocument doc = new XWPFDocument()) {
            XSSFSheet sheet = book.createSheet("s");
            String[][] texts = {{"Account", "Amount"}, {"Travel", null}, {"Office", null}};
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
            assertEquals("100.5", table.getRow(1).getCell(1).getText());
            assertEquals("201.0", table.getRow(2).getCell(1).getText());
        }
    }
}
