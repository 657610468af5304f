/*
 * Tests `ImportAndExportUtil.export`, which writes each `ExportSheetInfo` as a sheet named after
 * it into one XLSX workbook. It returns a key to the temp file cache, from which the test reads
 * the workbook back with POI. A sheet that has title groups gets a caption row above its titles,
 * and the data rows start below the titles. A group covering one column gets its caption but no
 * merged region.
 */
package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.common.entity.impExp.ExportSheetInfo;
import kd.epm.eb.common.entity.impExp.TitleGroup;

/** Sheets of rows are exported to one workbook, titles (under merged group captions) first, and handed out as a temp file. */
class ImportAndExportUtilTest {

    @Test
    void sheetsAreWrittenWithTheirTitlesAndGroups() throws Exception {
        ExportSheetInfo members = new ExportSheetInfo("members", new String[]{"number", "name", "parent"},
                Arrays.asList(new String[]{"A1", "Sales", ""}, new String[]{"A11", "Domestic", "A1"}));
        // The group named member spans columns 0 to 1; column 2 is in no group, so its caption
        // cell is written as an empty string.
        members.setTitleGroups(Collections.singletonList(new TitleGroup("member", 0, 1)));
        ExportSheetInfo views = new ExportSheetInfo("views", new String[]{"view"},
                Collections.singletonList(new String[]{"V1"}));

        // The first argument names the export; each sheet info that follows becomes one sheet.
        String url = ImportAndExportUtil.export("members", members, views);

        // The returned string is a temp-file cache key, read back through the same common cache
        // factory that holds the file.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals(2, book.getNumberOfSheets());
            Sheet first = book.getSheet("members");
            assertEquals("member", first.getRow(0).getCell(1).getStringCellValue());
            assertEquals("", first.getRow(0).getCell(2).getStringCellValue());
            assertEquals(1, first.getNumMergedRegions());
            // Row 0 holds the group captions and row 1 the titles. The data starts at row 2, so
            // the second data row, A11 with its parent A1, sits in row 3.
            assertEquals("parent", first.getRow(1).getCell(2).getStringCellValue());
            assertEquals("A11", first.getRow(3).getCell(0).getStringCellValue());
            assertEquals("A1", first.getRow(3).getCell(2).getStringCellValue());
            Sheet second = book.getSheet("views");
            // A sheet without title groups has its titles in row 0 and its data from row 1.
            assertEquals("view", second.getRow(0).getCell(0).getStringCellValue());
            assertEquals("V1", second.getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void aGroupOfOneColumnIsWrittenUnmerged() throws Exception {
        ExportSheetInfo members = new ExportSheetInfo("members", new String[]{"number", "name", "parent"},
                Collections.singletonList(new String[]{"A1", "Sales", ""}));
        // The second group spans only column 2. Its caption is written, but only the first group
        // is merged, so the count stays at 1.
        members.setTitleGroups(Arrays.asList(new TitleGroup("member", 0, 1), new TitleGroup("tree", 2, 2)));

        String url = ImportAndExportUtil.export("members", members);

        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet("members");
            assertEquals("tree", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals(1, sheet.getNumMergedRegions());
        }
    }
}
