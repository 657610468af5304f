package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Database routes of the budgeting module.
 */
public class BgBaseConstant {
    /** the budgeting module's own database */
    public static final DBRoute epm = DBRoute.of("epm");
    /** the consolidation module's database */
    public static final DBRoute bcm = DBRoute.of("bcm");

    /**
     * The private constructor means the class only carries static routes and is never
     * instantiated.
     */
    private BgBaseConstant() {
    }
}
