/*
 * Reads dimension views with QueryServiceHelper and shapes them two ways: all views of a model
 * grouped by dimension id, and the ids of the views sharing a view group with one given view. Both
 * methods keep no state and query on every call, so one instance serves all callers. Neither
 * returns null; a missing input id gives an empty collection.
 */
package kd.epm.eb.olap.service.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.view.bean.DimensionView;

/**
 * Dimension views and the view groups they belong to (eb_dimensionview, eb_dimensionview_group).
 */
public class ViewGroupManager {

    /**
     * Entity read by both methods; group data is reached through its viewgroup and
     * viewgroup.parent fields rather than by querying the group entity.
     */
    private static final String VIEW = "eb_dimensionview";

    /**
     * Holds no state, so the one shared instance is handed out by getInstance.
     */
    private static final ViewGroupManager INSTANCE = new ViewGroupManager();

    public static ViewGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * The views of a model, by dimension id.
     */
    public Map<Long, List<DimensionView>> getViewByModelId(Long modelId) {
        // Callers get a modifiable map; a null model id returns it empty without querying.
        Map<Long, List<DimensionView>> result = new HashMap<>(16);
        if (modelId == null) {
            return result;
        }
        // Only these fields are selected, and each row becomes one DimensionView.
        DynamicObjectCollection rows = QueryServiceHelper.query(VIEW, "id,number,name,model,dimension,viewgroup",
                new QFilter[]{new QFilter("model", "=", modelId)});
        for (DynamicObject row : rows) {
            DimensionView view = new DimensionView();
            view.setId(row.getLong("id"));
            view.setNumber(row.getString("number"));
            view.setName(row.getString("name"));
            view.setModelId(row.getLong("model"));
            view.setDimensionId(row.getLong("dimension"));
            view.setViewGroupId(row.getLong("viewgroup"));
            // Views are grouped by dimension id in row order: rows for dimensions 5, 7, 5 give
            // {5=[first, third], 7=[second]}.
            List<DimensionView> list = result.get(view.getDimensionId());
            if (list == null) {
                list = new ArrayList<>(4);
                result.put(view.getDimensionId(), list);
            }
            list.add(view);
        }
        return result;
    }

    /**
     * Every view of the view group the given view belongs to (a sub-group counts as its parent
     * group), the view itself included.
     */
    public Set<Long> getViewsByViewId(Long viewId) {
        // Keeps insertion order and drops duplicates, so the given view stays first even though
        // the group query returns it again.
        Set<Long> views = new LinkedHashSet<>(8);
        if (IDUtils.isEmptyLong(viewId)) {
            return views;
        }
        // Past the empty-id check, the view itself is always in the result, even if no row for it
        // is found.
        views.add(viewId);
        DynamicObject view = QueryServiceHelper.queryOne(VIEW, "id,viewgroup,viewgroup.parent",
                new QFilter[]{new QFilter("id", "=", viewId)});
        if (view == null) {
            return views;
        }
        // A view in a sub-group is lifted to the parent group: with viewgroup 20 whose parent is
        // 10, group becomes 10; a view directly in 10 has no parent and keeps 10.
        long parent = view.getLong("viewgroup.parent");
        long group = IDUtils.isNotEmptyLong(parent) ? parent : view.getLong("viewgroup");
        // A view with no group at all yields only itself.
        if (IDUtils.isEmptyLong(group)) {
            return views;
        }
        // Matches views in the group itself and in its direct sub-groups; views two group levels
        // below are not reached by this filter.
        QFilter filter = new QFilter("viewgroup", "=", group).or(new QFilter("viewgroup.parent", "=", group));
        for (DynamicObject row : QueryServiceHelper.query(VIEW, "id", new QFilter[]{filter})) {
            views.add(row.getLong("id"));
        }
        return views;
    }
}
