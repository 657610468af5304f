// Stand-in for the host platform's type kd.bos.ais.core.db.PortalFunctionCache.
package kd.bos.ais.core.db;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Apps of the portal, read from "bos_devportal_bizapp" (id, visible). */
public class PortalFunctionCache {

    /** The ids of the apps the portal shows. */
    public static Set<String> getCanShowAppPkidOfDBCenter() {
        Set<String> out = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("visible", "=", Boolean.TRUE)})) {
            out.add(row.getString("id"));
        }
        return out;
    }
}
