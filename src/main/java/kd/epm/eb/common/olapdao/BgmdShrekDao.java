package kd.epm.eb.common.olapdao;

import java.util.Collection;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * Direct cell operations on a cube.
 */
public final class BgmdShrekDao {

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    private BgmdShrekDao() {
    }

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /** Clears the cube's cells within the range (dimension to members); gives how many were cleared. */
    public int delete(Model model, String cube, Map<String, ? extends Collection<String>> range) {
        return OlapServiceHelper.deleteData(cube, range);
    }
}
