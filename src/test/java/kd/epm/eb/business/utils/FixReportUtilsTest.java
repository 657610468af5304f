/*
 * Checks `FixReportUtils.getFloatColSection`, which reads a fixed-report area sheet in which cells
 * are tagged by user objects with a dimension number and a member number. The area's column
 * dimensions decide which tags count. One `Member` array is built per tagged column, in the order
 * of the column dimensions. A null area gives null and an empty dimension list gives an empty
 * list.
 */
package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;

/** The column sections of a fixed report area are read column by column from the cells tagged with a column dimension. */
class FixReportUtilsTest {

    /**
     * Tags a cell the way the area reader expects: the "dimnumber" user object names the dimension
     * and "number" names the member.
     */
    private static void tag(Sheet sheet, int row, int col, String dim, String number) {
        ECell cell = sheet.getECell(row, col);
        cell.setUserObject("dimnumber", dim);
        cell.setUserObject("number", number);
    }

    @Test
    void floatColumnSectionsFollowTaggedCells() {
        Sheet sheet = new Sheet("TRM4");
        // Columns 1 and 2 each carry an Account tag in row 0 and a Metric tag in row 1, so each
        // yields a two-member section.
        tag(sheet, 0, 1, "Account", "A1");
        tag(sheet, 1, 1, "Metric", "Money");
        tag(sheet, 0, 2, "Account", "A2");
        tag(sheet, 1, 2, "Metric", "Qty");
        // Entity is not one of the column dimensions, so this tag gives no section of its own and
        // column 0 is left out.
        tag(sheet, 2, 0, "Entity", "E1");
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaSheet(sheet);
        area.setColdims(new ArrayList<>(Arrays.asList("Account", "Metric")));

        FixReportUtils utils = new FixReportUtils();
        List<Member[]> sections = utils.getFloatColSection(9_860_001L, area, Collections.emptyMap(), true, null, null);
        assertEquals(2, sections.size());
        // Within a section, index 0 holds the Account member and index 1 the Metric member,
        // following the order of `setColdims`, not the row order alone.
        assertEquals("A1", sections.get(0)[0].getNumber());
        assertEquals("Account", sections.get(0)[0].getDimension().getNumber());
        assertEquals("Money", sections.get(0)[1].getNumber());
        assertEquals("Metric", sections.get(0)[1].getDimension().getNumber());
        assertEquals("A2", sections.get(1)[0].getNumber());
        assertEquals("Qty", sections.get(1)[1].getNumber());

        // The model id is only passed through; the expectations for null and empty input do not
        // depend on it.
        assertNull(utils.getFloatColSection(9_860_001L, null, null, true, null, null));
        area.setColdims(new ArrayList<>());
        assertTrue(utils.getFloatColSection(9_860_001L, area, null, true, null, null).isEmpty());
    }
}
