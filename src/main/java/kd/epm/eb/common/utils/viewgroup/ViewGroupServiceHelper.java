package kd.epm.eb.common.utils.viewgroup;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;

/**
 * View groups (eb_dimensionview_group) and the views in them (eb_dimensionview.viewgroup).
 */
public final class ViewGroupServiceHelper {

    private static final ViewGroupServiceHelper INSTANCE = new ViewGroupServiceHelper();

    private ViewGroupServiceHelper() {
    }

    public static ViewGroupServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The view groups the view is in. */
    public Set<Long> getViewGroupIdByViewId(Long viewId) {
        Set<Long> ids = new LinkedHashSet<>();
        // Ids that fail IDUtils.isNotNull are left out. The linked set keeps query order and drops
        // duplicates.
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "viewgroup", new QFilter[]{new QFilter("id", "=", viewId)})) {
            Long group = IDUtils.toLong(row.get("viewgroup"));
            if (IDUtils.isNotNull(group)) {
                ids.add(group);
            }
        }
        return ids;
    }

    /** The views of the groups the view is in (the view itself among them). */
    public Set<Long> getViewsByViewId(Long viewId) {
        // Copied into a linked set, which keeps the helper's order and drops duplicates.
        return new LinkedHashSet<>(MemberServiceHelper.getViewGroupViewsByViewId(viewId));
    }
}
