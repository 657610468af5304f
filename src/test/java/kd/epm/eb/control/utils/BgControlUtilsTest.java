/*
 * Checks how control-record tables, named "t_eb_cr" plus the business-model id, are created and
 * widened. The first test saves a model with user-defined dimensions Prj1 and Prj2, mapped to dim3
 * and dim4, and an Entity dimension. It creates the table for a dimension set of Prj1 and Entity,
 * then adds Prj2 while a row exists and expects that row's new column to hold the id of Prj2's
 * member Prj2None. The second test starts from a bare two-column table, expects each column check
 * to add its own columns, and expects a repeated check not to restore a dropped fstatus.
 */
package kd.epm.eb.control.utils;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;

/** The control-record table of a business model is created with a column per controlled user dimension, and widened later keeping its rows. */
class BgControlUtilsTest {

    private static final long MODEL = 12101L;
    private static final long BIZ_MODEL = 12102L;
    /**
     * The table name for business model 12102 is "t_eb_cr12102".
     */
    private static final String TABLE = "t_eb_cr" + BIZ_MODEL;

    private static DynamicObject dimSet(String... dims) {
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("eb_bgcontroldimset");
        for (String dim : dims) {
            set.getDynamicObjectCollection("entryentity").addNew().set("dimensionnumber", dim);
        }
        return set;
    }

    @Test
    void recordTablesFollowTheControlledDimensions() {
        save("epm_model", "id", MODEL, "number", "CTRL");
        // fieldmapped "dim3" shows up as column fuserdefinedid3, and "dim4" below as
        // fuserdefinedid4.
        save("epm_dimension", "model", MODEL, "number", "Prj1", "name", "Prj1", "fieldmapped", "dim3",
                "membermodel", "epm_userdefinedmembertree");
        long prj2 = save("epm_dimension", "model", MODEL, "number", "Prj2", "name", "Prj2", "fieldmapped", "dim4",
                "membermodel", "epm_userdefinedmembertree").getLong("id");
        // The id of this member is expected to fill the new Prj2 column of rows already in the
        // table.
        save("epm_userdefinedmembertree", "model", MODEL, "dimension", prj2, "number", "Prj2None", "name", "none");
        save("epm_dimension", "model", MODEL, "number", "Entity", "name", "Entity", "membermodel", "epm_entitymembertree");

        // Only dimensions in the set get a column: Prj1 gives fuserdefinedid3, Prj2 is not in the
        // set, and Entity adds no fuserdefinedid column. The empty list means no dimension is
        // newly added.
        BgControlUtils.checkBgControlRecord(MODEL, BIZ_MODEL, dimSet("Prj1", "Entity"), Collections.emptyList());
        Set<String> columns = SqlBatchUtils.getColumns(TABLE);
        assertTrue(columns.contains("fuserdefinedid3"), columns.toString());
        assertFalse(columns.contains("fuserdefinedid4"));
        assertTrue(columns.contains("frefentryid") && columns.contains("famount"), columns.toString());
        assertTrue(SqlBatchUtils.hasTable("t_eb_bgcontrolindex"));

        // A row with only fid and fbizid exists before the table is widened.
        DB.execute(BgBaseConstant.epm, "insert into " + TABLE + " (fid, fbizid) values (?, ?)", new Object[]{12111L, "B-1"});
        // Prj2 is passed as a newly added dimension, so its column fuserdefinedid4 is created and
        // the existing row is filled in.
        BgControlUtils.checkBgControlRecord(MODEL, BIZ_MODEL, dimSet("Prj1", "Prj2"),
                Collections.singletonList(ModelCacheContext.getOrCreate(MODEL).getDimension("Prj2")));
        Long none = ModelCacheContext.getOrCreate(MODEL).getMemberByAnyView("Prj2", "Prj2None").getId();
        Long stored = DB.query(BgBaseConstant.epm, "select fuserdefinedid4 from " + TABLE + " where fid = ?", new Object[]{12111L},
                (ResultSet rs) -> rs.next() ? rs.getLong(1) : null);
        assertEquals(none, stored);
    }

    @Test
    void olderRecordTablesGetTheNewerColumnsOnce() {
        String table = "t_eb_cr12103";
        // A table with only fid and fbizid, before the entry and occupation columns existed.
        DB.execute(BgBaseConstant.epm, "create table " + table + " (fid bigint not null, fbizid nvarchar(80))");
        BgControlRecordUtils.checkExistEntryByRecord(table);
        BgControlRecordUtils.checkExistOccPeriodByRecord(table);
        // Exactly four columns: each check adds only its own column.
        assertEquals(Set.of("fid", "fbizid", "fentryid", "foccperiodid"), SqlBatchUtils.getColumns(table));
        // The occupation-type check adds three columns at once: focctype, fstatus and frefentryid.
        BgControlRecordUtils.checkExistOccTypeByRecord(table);
        assertTrue(SqlBatchUtils.getColumns(table).containsAll(Set.of("focctype", "fstatus", "frefentryid")));
        DB.execute(BgBaseConstant.epm, "alter table " + table + " drop column fstatus");
        // After fstatus is dropped by hand, running the check again does not add it back.
        BgControlRecordUtils.checkExistOccTypeByRecord(table);
        assertFalse(SqlBatchUtils.hasColumn(table, "fstatus"));
    }
}
