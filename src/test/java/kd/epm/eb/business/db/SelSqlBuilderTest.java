/*
 * Runs SQL built by SelSqlBuilder, UpdateSqlBuilder and DelSqlBuilder against a scratch table on
 * the epm route. Because the table is refilled before each test, the expected ids can be worked
 * out by hand: fids 1 to 4, numbers A01, A02, B01, B02, ages 10 to 40, and notes x, x, y, y. ids()
 * runs a built select with its bound parameters and returns the first column.
 */
package kd.epm.eb.business.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.pojo.SqlObj;

/** The SQL the builders produce runs on the database and selects, updates and deletes the right rows. */
class SelSqlBuilderTest {

    private static final String TABLE = "t_eb_sqlbuilder_test";

    @BeforeEach
    void createTable() {
        // The table is created if missing and then emptied, so every test starts from the same
        // four rows whatever earlier runs left behind.
        DB.execute(DBRoute.of("epm"), "create table if not exists " + TABLE
                + " (fid bigint, fnumber varchar(50), fage int, fnote varchar(50))");
        DB.execute(DBRoute.of("epm"), "delete from " + TABLE);
        String insert = "insert into " + TABLE + " (fid, fnumber, fage, fnote) values (?,?,?,?)";
        DB.execute(DBRoute.of("epm"), insert, new Object[]{1L, "A01", 10, "x"});
        DB.execute(DBRoute.of("epm"), insert, new Object[]{2L, "A02", 20, "x"});
        DB.execute(DBRoute.of("epm"), insert, new Object[]{3L, "B01", 30, "y"});
        DB.execute(DBRoute.of("epm"), insert, new Object[]{4L, "B02", 40, "y"});
    }

    private static List<Long> ids(SqlObj sql) {
        // Appends an order by fid so the lists compare in a fixed order. Column 1 is fid because
        // select() adds it first.
        return DB.query(DBRoute.of("epm"), sql.getSql() + " order by fid", sql.getParams(), (ResultSet rs) -> {
            List<Long> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getLong(1));
            }
            return out;
        });
    }

    private static SelSqlBuilder select() {
        SelSqlBuilder builder = new SelSqlBuilder(TABLE);
        builder.addFieldKeys("fid", "fnumber");
        return builder;
    }

    @Test
    void filtersSelectTheMatchingRows() {
        SelSqlBuilder builder = select();
        builder.addInFilter("fid", Arrays.asList(1L, 2L, 3L));
        // Worked case: the in-list leaves 1, 2 and 3, age >= 20 (true keeps the bound) leaves 2
        // and 3, and A% leaves only 2.
        builder.addMoreFilter("fage", 20, true);
        builder.addLikeFilter("fnumber", "A%");
        assertEquals(Collections.singletonList(2L), ids(builder.buildSql()));

        // an array of values, a one-element list and a strict bound
        SelSqlBuilder arrayIn = select();
        arrayIn.addInFilter("fid", new Long[]{4L, 1L, 3L});
        // False makes the bound strict, so age 40 drops fid 4, and the in-list order 4, 1, 3 does
        // not affect the result.
        arrayIn.addLessFilter("fage", 40, false);
        assertEquals(Arrays.asList(1L, 3L), ids(arrayIn.buildSql()));
        SelSqlBuilder single = select();
        single.addInFilter("fnumber", Collections.singletonList("B02"));
        assertEquals(Collections.singletonList(4L), ids(single.buildSql()));

        // an empty in-list matches nothing; a null value is no filter at all
        SelSqlBuilder empty = select();
        // The empty in-list matches no row, even though fnote = 'x' alone would match fids 1 and
        // 2.
        empty.addInFilter("fid", Collections.emptyList());
        empty.addEqualsFilter("fnote", "x");
        assertEquals(Collections.emptyList(), ids(empty.buildSql()));
        SelSqlBuilder none = select();
        // A null value adds no condition, so all four rows come back.
        none.addEqualsFilter("fnote", null);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(none.buildSql()));
    }

    @Test
    void updateBindsSetValuesBeforeFiltersAndDeleteRemovesOnlyFilteredRows() {
        UpdateSqlBuilder update = new UpdateSqlBuilder(TABLE);
        update.addUpdate("fnote", "z");
        update.addUpdate("fage", null);
        // Rows 3 and 4 both have note y, so two rows get note z and a null age. The test name says
        // the set values are bound before the filter values.
        update.addInFilter("fid", Arrays.asList(3L, 4L));
        update.addEqualsFilter("fnote", "y");
        SqlObj sql = update.buildSql();
        assertEquals(2, DB.update(DBRoute.of("epm"), sql.getSql(), sql.getParams()));

        SelSqlBuilder changed = select();
        changed.addEqualsFilter("fnote", "z");
        assertEquals(Arrays.asList(3L, 4L), ids(changed.buildSql()));
        Integer nullAges = DB.query(DBRoute.of("epm"), "select count(*) from " + TABLE + " where fage is null",
                (ResultSet rs) -> rs.next() ? rs.getInt(1) : -1);
        assertEquals(2, nullAges.intValue());

        // Only rows with note z, fids 3 and 4, are deleted, leaving 1 and 2.
        DelSqlBuilder delete = new DelSqlBuilder(TABLE);
        delete.addEqualsFilter("fnote", "z");
        SqlObj del = delete.buildSql();
        DB.execute(DBRoute.of("epm"), del.getSql(), del.getParams());
        assertEquals(Arrays.asList(1L, 2L), ids(select().buildSql()));
    }
}
