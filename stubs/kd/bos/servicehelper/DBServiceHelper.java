// Stand-in for the host platform's type kd.bos.servicehelper.DBServiceHelper: global ids.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    protected DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    /** A new text id (a global id written out). */
    public static String genStringId() {
        return Long.toString(DB.genGlobalLongId(), 36).toUpperCase();
    }

    /** count new text ids for rows of the given table. */
    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
