/*
 * Checks how ApplyTemplateHelper creates and extends the physical entry table of an apply
 * template, and how ApplyTemplateUtils reads the column references in a formula. The first test
 * creates a table from three template fields, inserts a row with buildInsertSql and reads it back
 * with getEntityData. It then adds a column and rebuilds the table as a business table. Columns
 * and row counts are checked straight against the epm route, so each step relies on the table
 * state the step before it left. The second test parses a formula and looks up which column
 * references a key.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;

class ApplyTemplateHelperTest {

    /**
     * Route of the database that holds the generated tables. Both the direct column checks and the
     * raw insert use it.
     */
    private static final DBRoute EPM = DBRoute.of("epm");

    /**
     * A column whose title equals its key. Only key, title and field type are set.
     */
    private static BaseColumn column(String key, FieldTypeEnum type) {
        BaseColumn c = new BaseColumn();
        c.setKey(key);
        c.setTitle(key);
        c.setFieldtype(type);
        return c;
    }

    /**
     * Column names as the database reports them, without going through the helper under test.
     */
    private static List<String> columnsOf(String table) {
        return DB.getColumnNames(EPM, table);
    }

    @Test
    void entryTablesGetTheFixedColumnsAndOneColumnPerTemplateField() {
        List<BaseColumn> fields = Arrays.asList(column("h_amount", FieldTypeEnum.NumberField),
                column("h_note", FieldTypeEnum.TextField), column("h_org", FieldTypeEnum.BaseDataField));
        String table = ApplyTemplateHelper.createBillEntityTable(fields, "tpl8670001", false);

        // The table name is t_eb_rows followed by the template number. Each field gets its key
        // with an f prefix as its column name, so h_amount becomes fh_amount.
        assertEquals("t_eb_rowstpl8670001", table);
        List<String> cols = columnsOf(table);
        assertTrue(cols.containsAll(Arrays.asList("fentryid", "ftemplateid", "frowindex", "fh_amount", "fh_note", "fh_org")), cols.toString());
        // With the business flag false, the plan-tab key column must be absent.
        assertFalse(cols.contains("fbizplantabkey"));
        Timestamp now = new Timestamp(1700000000000L);
        // The nine values follow the insert statement's column order. First come six fixed values
        // (id 7, three strings, two timestamps), then one value per field in list order: 12.5 for
        // h_amount, note for h_note and 3 for h_org.
        DB.execute(EPM, ApplyTemplateUtils.buildInsertSql(table, fields),
                new Object[]{7L, "bt", "BN1", "1", now, now, new BigDecimal("12.5"), "note", 3L});
        Object[] row = ApplyTemplateUtils.getEntityData(table, 7L, fields).get(0);
        assertEquals("BN1", row[2]);
        // The value may come back as any Date subtype, so only the millisecond values are
        // compared.
        assertEquals(now.getTime(), ((java.util.Date) row[4]).getTime());
        // compareTo ignores scale, so 12.5 still matches if the column hands back 12.50.
        assertEquals(0, new BigDecimal("12.5").compareTo(new BigDecimal(row[6].toString())));
        assertEquals("note", row[7]);

        ApplyTemplateHelper.addColumnsToEntryTable(Collections.singletonList(column("h_qty", FieldTypeEnum.IntField)), table);
        assertTrue(columnsOf(table).contains("fh_qty"));
        // Adding a column whose key already exists (fh_amount) must throw KDBizException.
        assertThrows(KDBizException.class, () -> ApplyTemplateHelper.addColumnsToEntryTable(
                Collections.singletonList(column("h_amount", FieldTypeEnum.NumberField)), table));
        // Adding a column to a table that does not exist must throw as well.
        assertThrows(KDBizException.class, () -> ApplyTemplateHelper.addColumnsToEntryTable(
                Collections.singletonList(column("h_x", FieldTypeEnum.IntField)), "t_eb_rowsmissing"));

        // building the table again starts it empty; business tables carry the plan-tab key
        String biz = ApplyTemplateHelper.createBillEntityTable(Collections.singletonList(column("h_amount", FieldTypeEnum.NumberField)),
                "tpl8670001", true);
        assertTrue(columnsOf(biz).contains("fbizplantabkey"));
        // The count must be 0. The fallback -1 would only appear if the query returned no row at
        // all.
        assertEquals(0L, (long) DB.query(EPM, "select count(*) from " + biz, rs -> rs.next() ? rs.getLong(1) : -1L));
        // An empty field list with an empty template number is rejected.
        assertThrows(KDBizException.class, () -> ApplyTemplateHelper.createBillEntityTable(Collections.<BaseColumn>emptyList(), "", false));
    }

    @Test
    void formulasNameTheColumnsTheyReference() {
        NumberColumn total = new NumberColumn();
        total.setKey("h_total");
        total.setTitle("Total");
        total.setType(ColumnEnum.NumberC);
        total.setCategory("h");
        total.setFormula("[\"h_amount\"]*[h_rate]");
        List<BaseColumn> columns = Arrays.asList(total);

        // Quoted and unquoted bracket references are both returned, in the order they appear, with
        // the brackets and quotes stripped.
        assertEquals(Arrays.asList("h_amount", "h_rate"), ApplyTemplateUtils.getExprs(total.getFormula()));
        // h_rate appears in the formula of the column titled Total in category h, so that title is
        // returned.
        assertEquals("Total", ApplyTemplateUtils.validateKeyIsRefrence("h_rate", columns, "h"));
        // Category b holds no column that refers to h_rate, so the result is null.
        assertNull(ApplyTemplateUtils.validateKeyIsRefrence("h_rate", columns, "b"));
        // h_other is not named in any formula, so the result is null.
        assertNull(ApplyTemplateUtils.validateKeyIsRefrence("h_other", columns, "h"));
    }
}
