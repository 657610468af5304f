/*
 * Passes id requests on to the database's global id generator, for one id, a batch of ids, or one
 * id as decimal text.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;

/**
 * New global ids, from the database's id generator.
 */
public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
