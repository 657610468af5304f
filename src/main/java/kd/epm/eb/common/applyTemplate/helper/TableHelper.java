package kd.epm.eb.common.applyTemplate.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Upkeep of the tables an apply template creates for its ranges.
 */
public class TableHelper {

    private TableHelper() {
    }

    /** Drops the table when it exists; a blank or malformed name does nothing. */
    public static void dropTable(String tableName) {
        // The name is concatenated into the SQL; only 1 to 63 letters, digits or underscores, not
        // starting with a digit, get through.
        if (tableName == null || !tableName.matches("[A-Za-z_][A-Za-z0-9_]{0,62}")) {
            return;
        }
        DB.execute(DBRoute.of("epm"), "drop table if exists " + tableName);
    }
}
