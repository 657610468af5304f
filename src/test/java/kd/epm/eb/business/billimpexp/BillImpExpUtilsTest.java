/*
 * Builds entity metadata in memory and checks the Excel import template derived from it.
 * getColConfig turns the entity type into a column group, updateColIndex assigns column positions
 * using a fresh Count, and buildXFileWithHead writes the header rows into a workbook. The steps
 * must run in this order, because the workbook is laid out from the indexes assigned in the second
 * step. The first test reads row 0 for entity titles, row 2 for field keys and row 3 for field
 * titles and their cell comments. The second checks how column groups change rows 2 and 3.
 */
package kd.epm.eb.business.billimpexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.epm.eb.common.applybill.Count;

class BillImpExpUtilsTest {

    /**
     * Sets the name and an optional title, adds the property to the type, and returns it with its
     * own type so callers can chain setters such as setMustInput or setNumberProp; a null title
     * leaves the display name null, as for the primary key.
     */
    private static <T extends DynamicProperty> T prop(DynamicObjectType type, T prop, String name, String title) {
        prop.setName(name);
        prop.setDisplayName(title == null ? null : new LocaleString(title));
        type.addProperty(prop);
        return prop;
    }

    /**
     * Reads the first count cells of a row as strings and records null for a missing cell, so
     * tests can assert both text and absence.
     */
    private static List<String> cells(Row row, int count) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add(row.getCell(i) == null ? null : row.getCell(i).getStringCellValue());
        }
        return values;
    }

    @Test
    void importTemplateHasAColumnPerFieldAndTwoPerBaseDataField() {
        MainEntityType bill = new MainEntityType("eb_test_impbill");
        bill.setDisplayName(new LocaleString("Test bill"));
        // The primary key gets no title and is expected to produce no column: row 2 starts with
        // billno.
        prop(bill, new PKFieldProp(), "id", null);
        prop(bill, new TextProp(), "billno", "Bill No").setMustInput(true);
        // A base-data field with both a number and a display property is expected to yield two
        // columns, org.number and org.name.
        BasedataProp org = prop(bill, new BasedataProp(), "org", "Org");
        org.setNumberProp("number");
        org.setDisplayProp("name");
        org.setBaseEntityId("bos_org");
        prop(bill, new DecimalProp(), "amount", "Amount");
        DynamicObjectType lines = new DynamicObjectType("entryentity");
        lines.setDisplayName(new LocaleString("Lines"));
        prop(lines, new IntegerProp(), "seq", "Seq");
        prop(lines, new TextProp(), "remark", "Remark");
        // The entry is added as an EntryProp, so its fields are laid out after the header's
        // columns.
        bill.addProperty(new EntryProp("entryentity", lines));

        BillColGroup group = BillImpExpUtils.getColConfig("eb_test_impbill", bill, true);
        BillImpExpUtils.updateColIndex(group, new Count());
        Workbook book = BillImpExpUtils.buildXFileWithHead(group);

        Sheet sheet = book.getSheetAt(0);
        // Row 0 holds title#key labels: the bill's label at column 0 and the entry's at column 4,
        // after billno, org.number, org.name and amount at 0 to 3.
        assertEquals("Test bill#eb_test_impbill", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Lines#entryentity", sheet.getRow(0).getCell(4).getStringCellValue());
        // The expected keys stop at remark, with no seq column; five columns fill 0 to 4, so cell
        // 5 of row 2 must be absent.
        assertEquals(java.util.Arrays.asList("billno", "org.number", "org.name", "amount", "remark"), cells(sheet.getRow(2), 5));
        assertEquals("Bill No", sheet.getRow(3).getCell(0).getStringCellValue());
        // A base-data title joins the field title and a fixed label for the number or the name
        // part with a dot.
        assertEquals("Org.编码", sheet.getRow(3).getCell(1).getStringCellValue());
        assertEquals("Org.名称", sheet.getRow(3).getCell(2).getStringCellValue());
        assertNull(sheet.getRow(2).getCell(5));
        // billno was marked must-input, and its title cell carries a comment; the org.name title
        // cell has none.
        assertNotNull(sheet.getRow(3).getCell(0).getCellComment());
        assertNull(sheet.getRow(3).getCell(2).getCellComment());
        // The header's end index and the entry's begin index are both 4, the column where the
        // entry starts.
        assertEquals(4, group.getEndIndex());
        assertEquals(4, group.getChildEntrys().get("entryentity").getBeginIndex());
    }

    @Test
    void aColumnGroupOfOneColumnOrAtTheLastColumnStillGivesATemplate() {
        MainEntityType bill = new MainEntityType("eb_test_impgroup");
        bill.setDisplayName(new LocaleString("Group bill"));
        prop(bill, new PKFieldProp(), "id", null);
        prop(bill, new TextProp(), "billno", "Bill No");
        prop(bill, new DecimalProp(), "amount", "Amount");
        prop(bill, new TextProp(), "remark", "Remark");
        BillColGroup group = BillImpExpUtils.getColConfig("eb_test_impgroup", bill, true);
        // Each group maps a key to a title, and each base column names the group it belongs to;
        // the show flag turns the group row on.
        group.getColGroupInfo().put("g1", "Money");
        group.getColGroupInfo().put("g2", "Notes");
        group.getBaseCols().get("amount").setColGroupKey("g1");
        group.getBaseCols().get("remark").setColGroupKey("g2");
        group.setShowEntryColGroup(true);
        BillImpExpUtils.updateColIndex(group, new Count());

        Sheet sheet = BillImpExpUtils.buildXFileWithHead(group).getSheetAt(0);

        // With groups shown, row 2 gives the group title for grouped columns and keeps the key for
        // the ungrouped billno, and row 3 then holds the keys; each group here has one column and
        // Notes sits at the last column.
        assertEquals(java.util.Arrays.asList("billno", "Money", "Notes"), cells(sheet.getRow(2), 3));
        assertEquals(java.util.Arrays.asList("billno", "amount", "remark"), cells(sheet.getRow(3), 3));
    }
}
