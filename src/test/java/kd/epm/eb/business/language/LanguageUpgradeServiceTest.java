/*
 * Checks that upgrading the language data of one model fills its blank dimension names from the
 * zh_CN localized row, and leaves non-blank names and other models' rows alone. Rows are written
 * and read with raw SQL on the "epm" route, so the test depends on the columns of t_eb_dimension
 * and t_eb_dimension_l.
 */
package kd.epm.eb.business.language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class LanguageUpgradeServiceTest {

    private static final DBRoute EPM = DBRoute.of("epm");

    private static void dimension(long id, long model, String name, String zhName) {
        DB.execute(EPM, "insert into t_eb_dimension (fid, fmodelid, fname) values (?, ?, ?)", new Object[]{id, model, name});
        // The localized row takes id + 1 as its own key. The test ids are ten apart, so 8_470_010
        // gets 8_470_011 and no key is reused.
        DB.execute(EPM, "insert into t_eb_dimension_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)",
                new Object[]{id + 1, id, zhName});
    }

    private static String name(long id) {
        return DB.query(EPM, "select fname from t_eb_dimension where fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void emptyNamesOfTheModelAreFilledFromTheChineseText() {
        long model = 8_470_001L;
        dimension(8_470_010L, model, "", "部门");
        // A name of a single space is treated as blank too: it is expected to become 项目.
        dimension(8_470_020L, model, " ", "项目");
        dimension(8_470_030L, model, "Kept", "保留");
        // Blank as well, but under model + 1, which is not passed to upgrade, so it must stay "".
        dimension(8_470_040L, model + 1, "", "其他模型");

        LanguageUpgradeService.get().upgrade(Collections.singleton(model));

        assertEquals("部门", name(8_470_010L));
        assertEquals("项目", name(8_470_020L));
        assertEquals("Kept", name(8_470_030L));
        assertEquals("", name(8_470_040L));
    }
}
