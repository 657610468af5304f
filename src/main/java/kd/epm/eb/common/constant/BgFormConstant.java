package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Constants shared by the budget forms.
 */
public class BgFormConstant {
    /** database route of the budget form tables */
    public static final DBRoute DBROUTE = DBRoute.of("epm");

    /**
     * DBROUTE names the same "epm" route as BgBaseConstant.epm.
     */
    private BgFormConstant() {
    }
}
