// Stand-in for the host platform's type kd.bos.servicehelper.org.OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org structures, read from "bos_org_structure" (view: the structure's number such as "01";
 * org; parent): each row places an org under its parent in one view.
 */
public class OrgUnitServiceHelper {

    public static final String STRUCTURE = "bos_org_structure";

    /** The direct parent of each org in the view (orgs at the top are left out). */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> out = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return out;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(STRUCTURE, "org.id,parent.id", new QFilter[]{
                new QFilter("view.number", "=", viewNumber), new QFilter("org.id", "in", orgIds)});
        for (DynamicObject row : rows) {
            long parent = row.getLong("parent.id");
            if (parent != 0L) {
                out.put(row.getLong("org.id"), parent);
            }
        }
        return out;
    }
}
